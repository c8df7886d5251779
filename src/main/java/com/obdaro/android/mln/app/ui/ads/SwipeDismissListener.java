package com.obdaro.android.mln.app.ui.ads;

import android.view.View;

/**
 * Listens to successive swipe events.
 */
public interface SwipeDismissListener {
  /**
   * Swipe started - likely in the middle of a drag and cannot be stopped.
   */
  void onStartSwipe();

  /**
   * Swipe gesture ended without triggering a swipe action.
   */
  void onCancleSwipe();

  /**
   * The swipe was considered a swipe to dismiss.
   *
   * @param v The view that was dismissed with a swipe
   * @param percent The height is width of the view (about +/-1) */
  void onDismissedWithSwipe(View v, float percent);

  /**
   * The view being swiped was clicked.  This may or may not have been part of a drag.
   */
  void onAdClicked(View view);
}
