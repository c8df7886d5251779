/*
 * Shows an app-open native ad full screen over a background and lets the user dismiss it by
 * dragging the ad area up or down, or act on it by tapping. onActivityCreated takes the pending ad
 * from AdModule, clears it there, loads its image, records an impression and wires the buttons;
 * with no ad, the fragment removes itself. SwipeTouch turns drags on the scrollable area into
 * translation and reports start, cancel or dismiss back to this fragment as a
 * SwipeDismissListener, while a GestureDetector forwards confirmed taps on the image. Dismissal
 * animates the ad out and fades the background, then asks the host activity, held only weakly, to
 * close the ad. A looping hint animation runs until dismissal or until the view is destroyed.
 */
package com.obdaro.android.mln.app.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.data.ads.AppOpenNativeAd;
import com.obdaro.android.mln.app.data.ads.NativeAdListener;
import com.obdaro.android.mln.app.injection.AdModule;
import com.obdaro.android.mln.app.ui.ads.SwipeDismissListener;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.google.common.base.Optional;
import com.ixrotor.android.mln.views.utils.AppThemeTinter;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;

import timber.log.Timber;

public class NativedAppOpenAdDialogFragment extends Fragment
		implements SwipeDismissListener, View.OnClickListener {

	/**
	 * Milliseconds for the snap-back, fade-out and background fade; onDismissedWithSwipe also uses
	 * it as a multiplier that turns velocity in px/ms into travel distance.
	 */
	public static final int DEFAULT_ANIM_DURATION = 250;
	/**
	 * The score in pixels a release must exceed to dismiss: the absolute drag distance plus 50
	 * times the absolute release velocity.
	 */
	public static final int TOTAL_TRAVEL_TO_DISMISS = 400;
	private static final String CALL_TO_ACTION_ARG = NativedAppOpenAdDialogFragment
			.class
			.getSimpleName() + ".CALL_TO_ACTION_ARG";
	private static final String IMAGE_URL_ARG = NativedAppOpenAdDialogFragment
			.class
			.getSimpleName() + ".IMAGE_URL_ARG";
	AdModule adModule;

	AppOpenNativeAd appOpenNativeAd;
	ImageView creativeImageView;
	private Button ctaButton;
	private Button skipButton;
	private View scrollableArea = null;
	View backgroundView = null;
	ImageView gestureArrowHintView = null;
	private TextView gestureTextHintView;
	AnimatorSet passiveAnimation;
	/**
	 * Starts as a reference to null so get() can be called before onActivityCreated without a null
	 * check on the field; the weak reference leaves the host activity collectable.
	 */
	WeakReference<NativeAdListener> adListener = new WeakReference<>(null);
	private GestureDetector gestureDetector;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		backgroundView = inflater.inflate(
				R.layout.app_open_dialog_fragment,
				container,
				false);
		View foregroundView = backgroundView.findViewById(R.id.adlayout);
		scrollableArea = (RelativeLayout) backgroundView.findViewById(R.id.scrollable_area);
		gestureArrowHintView = (ImageView) backgroundView.findViewById(R.id.arrow);
		gestureTextHintView = (TextView) backgroundView.findViewById(R.id.gestureHint);

		creativeImageView = (ImageView) foregroundView.findViewById(R.id.adImage);
		ctaButton = (Button) foregroundView.findViewById(R.id.ctaButton);
		skipButton = (Button) foregroundView.findViewById(R.id.skipButton);
		AppThemeTinter tinter = MobileLocalNews.getAppThemeTinter();
		foregroundView.findViewById(R.id.header_text)
				.setBackgroundColor(tinter.getColor());
		ctaButton.setTextColor(tinter.getColor());

		gestureDetector = new GestureDetector(
				container.getContext(),
				new TargetViewSingleTapGestureListener(creativeImageView, this));
		// Touches go to the scrollable area rather than the image, so both the drag handling and
		// the tap detection see the whole gesture.
		scrollableArea.setOnTouchListener(new SwipeTouch(this, gestureDetector));

		float degrees = 8;
		// 8 dp converted to pixels: how far the arrow hint jumps up.
		float offset = degrees * getResources().getDisplayMetrics().density;

		// Fractions are frames out of 80 across the 4000 ms cycle, so each frame is 50 ms; for
		// example, getFrame(2, 80) = 0.025, which is 100 ms. The arrow jumps up at frames 2, 6 and
		// 12 and is back at rest by frame 17 (850 ms).
		Keyframe k1 = Keyframe.ofFloat(getFrame(0, 80), 0);
		Keyframe k2 = Keyframe.ofFloat(getFrame(2, 80), -offset);
		Keyframe k3 = Keyframe.ofFloat(getFrame(4, 80), 0);
		Keyframe k4 = Keyframe.ofFloat(getFrame(6, 80), -offset);
		Keyframe k5 = Keyframe.ofFloat(getFrame(8, 80), 0);
		Keyframe k6 = Keyframe.ofFloat(getFrame(10, 80), 0);
		Keyframe k7 = Keyframe.ofFloat(getFrame(12, 80), -offset);
		Keyframe k8 = Keyframe.ofFloat(getFrame(17, 80), 0);
		PropertyValuesHolder propertyValuesHolder = PropertyValuesHolder.ofKeyframe(
				"translationY",
				k1,
				k2,
				k3,
				k4,
				k5,
				k6,
				k7,
				k8);

		final ObjectAnimator valueAnimator = ObjectAnimator.ofPropertyValuesHolder(
				gestureArrowHintView,
				propertyValuesHolder);
		valueAnimator.setRepeatCount(ObjectAnimator.INFINITE);
		valueAnimator.setDuration(4000);


		// The text hint grows to 1.3 times its size between frames 10 and 12 and shrinks back by
		// frame 17, pulsing with the arrow's third jump; frame 80 holds it at normal size for the
		// rest of the cycle.
		Keyframe s1 = Keyframe.ofFloat(getFrame(0, 80), 1.0f);
		Keyframe s2 = Keyframe.ofFloat(getFrame(10, 80), 1.0f);
		Keyframe s3 = Keyframe.ofFloat(getFrame(12, 80), 1.3f);
		Keyframe s4 = Keyframe.ofFloat(getFrame(17, 80), 1.0f);
		Keyframe s5 = Keyframe.ofFloat(getFrame(80, 80), 1.0f);

		PropertyValuesHolder syValuesHolder = PropertyValuesHolder.ofKeyframe(
				"scaleY",
				s1, s2, s3, s4, s5);
		PropertyValuesHolder sxValuesHolder = PropertyValuesHolder.ofKeyframe(
				"scaleX",
				s1, s2, s3, s4, s5);
		final ObjectAnimator textAnimator = ObjectAnimator.ofPropertyValuesHolder(
				gestureTextHintView,
				sxValuesHolder,
				syValuesHolder);
		textAnimator.setRepeatCount(ObjectAnimator.INFINITE);
		textAnimator.setDuration(4000);

		// Both animators repeat forever, so this set runs until onDestroyView cancels it or a
		// dismissal ends it.
		passiveAnimation = new AnimatorSet();
		passiveAnimation.playTogether(
				valueAnimator,
				textAnimator);
		passiveAnimation.start();
		return backgroundView;
	}

	@Override
	public void onDestroyView() {
		// Cancelling stops the endlessly repeating animators from running on views that are going
		// away.
		if (passiveAnimation != null) {
			passiveAnimation.cancel();
		}
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adModule = MobileLocalNews.getAdModule();
		Activity activity = getActivity();
		// If the host does not implement NativeAdListener, only an error is logged: no listener is
		// stored, no image is loaded and the buttons get no click listeners.
		if (activity instanceof NativeAdListener) {
			adListener = new WeakReference<NativeAdListener>((NativeAdListener) activity);
			Optional<AppOpenNativeAd> appOpenNativeAdOpt = adModule
					.getAppOpenNativeAd();
			if (appOpenNativeAdOpt.isPresent()) {
				appOpenNativeAd = appOpenNativeAdOpt.get();
				// Cleared in the module so the same ad is not taken and shown a second time.
				adModule.setAppOpenNativeAd(null);
				Picasso.with().load(appOpenNativeAd.getImageUrl()).into(creativeImageView);
				appOpenNativeAd.recordImpression(activity);
				((NativeAdListener) activity).adShown();
				ctaButton.setText(appOpenNativeAd.getCallToAction());
				ctaButton.setOnClickListener(this);
				skipButton.setOnClickListener(this);
			} else {
				// With no pending ad, the fragment removes itself instead of showing an empty
				// screen.
				getFragmentManager().beginTransaction().remove(this).commit();
			}
		} else {
			Timber.e("Host context must implement NativeAdListener interface");
		}
	}

	@Override
	public void onClick(View v) {
		NativeAdListener nativeAdListener = adListener.get();
		// Clicks are ignored until an ad is bound, and once the host is no longer reachable.
		if (nativeAdListener == null || appOpenNativeAd == null) {
			return;
		}
		// The image and the CTA button both count as the call to action; anything else that
		// reaches here, which is the skip button, takes the swipe dismissal with velocity 0, which
		// leaves the view in place and only fades it and its parent before asking to close.
		if (v.getId() == ctaButton.getId() || creativeImageView.getId() == v.getId()) {
			Context context = v.getContext();
			appOpenNativeAd.handleClick(context, "CallToAction");
			nativeAdListener.adCloseRequested();
		} else {
			onDismissedWithSwipe(scrollableArea, 0.0f);
		}

		return;
	}

	@Override
	public void onAdClicked(View v) {
		// Confirmed taps on the image are routed through onClick so they share the call-to-action
		// path.
		onClick(v);
	}

	private float getFrame(int frame, final int n) {
		return ((float) frame) / n;
	}

	@Override
	public void onStartSwipe() {
		// Animator pause and resume exist only from KitKat; on older devices the hints keep
		// animating while faded out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			passiveAnimation.pause();
		}
		gestureArrowHintView.animate().alpha(0).setDuration(150);
		gestureTextHintView.animate().alpha(0).setDuration(150);
	}

	@Override
	public void onCancleSwipe() {
		// Snaps the dragged area back to its resting position, then restarts the hints and fades
		// them back in.
		scrollableArea.animate().translationY(0).setDuration(DEFAULT_ANIM_DURATION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			passiveAnimation.resume();
		}
		gestureArrowHintView.animate().alpha(1).setDuration(150);
		gestureTextHintView.animate().alpha(1).setDuration(150);
	}

	@Override
	public void onDismissedWithSwipe(View v, float velocity) {
		Timber.d("up current: %f,  velocity: %f", v.getY(), 100 * velocity);
		// Travel is velocity times 250; for example, a release at -2 px/ms moves the view up by
		// 500 px while it fades.
		v.animate().translationYBy(DEFAULT_ANIM_DURATION * velocity).alpha(0).setDuration(
				DEFAULT_ANIM_DURATION);

		// The dragged view's parent fades too, and the host is asked to close only when that fade
		// ends, so the ad stays on screen until the animation finishes.
		final View bg = (View) v.getParent();
		bg.animate().alpha(0).setDuration(DEFAULT_ANIM_DURATION).setListener(
				new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {}

					@Override
					public void onAnimationEnd(Animator animation) {
						NativeAdListener nativeAdListener = adListener.get();
						if (nativeAdListener != null) {
							nativeAdListener.adCloseRequested();
						}
					}

					@Override
					public void onAnimationCancel(Animator animation) {}

					@Override
					public void onAnimationRepeat(Animator animation) {}
				});

		if (passiveAnimation != null) {
			// end() stops the looping hint animators at once instead of leaving them running
			// behind the fading views.
			passiveAnimation.end();
		}
	}

	/**
	 * Static, holding the listener only weakly, so the touch listener attached to the view keeps
	 * no strong reference to the fragment.
	 */
	private static class SwipeTouch implements View.OnTouchListener {
		public static final int VELOCITY_COEFFICIENT = 50;
		float lastY;
		float accumulatedY;
		WeakReference<SwipeDismissListener> listener;
		VelocityTracker tracker;
		float velocityY;
		float origY;
		private final GestureDetector gestureDetector;

		SwipeTouch(SwipeDismissListener listener, GestureDetector gestureDetector) {
			this.gestureDetector = gestureDetector;
			this.listener = new WeakReference<SwipeDismissListener>(listener);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The tap detector sees every event first; only events it does not report as handled
			// drive the drag.
			boolean gestureResult = gestureDetector.onTouchEvent(event);
			if (!gestureResult) {
				final int action = event.getAction();
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						onActionDown(v, event);
						break;
					case MotionEvent.ACTION_UP:
						onActionUp(v, event);
						break;
					case MotionEvent.ACTION_MOVE:
						onActionMove(v, event);
						break;
				}
			}
            /*
             * Return true to indicate that we handled the touch event.
             * we need to do this regardless of whether we were dealing with a
             * click, fling or scroll.
             */
			return true;
		}

		private void onActionMove(View v, MotionEvent event) {
			tracker.addMovement(event);
			// Event coordinates are relative to the view, which moves as it is translated; adding
			// the current translation gives a position that does not shift with the drag, so dy is
			// the finger's actual movement.
			float eventY = event.getY() + v.getTranslationY();
			float dy = eventY - lastY;
			accumulatedY += dy;
			v.setTranslationY(accumulatedY);
			// A units value of 1 gives velocity in pixels per millisecond, the unit the dismissal
			// math expects.
			tracker.computeCurrentVelocity(1);
			velocityY = tracker.getYVelocity();
			lastY = eventY;
		}

		private void onActionDown(View v, MotionEvent event) {
			origY = event.getY();
			lastY = event.getY();
			accumulatedY = 0;
			velocityY = 0;

			// One tracker serves each gesture: obtained here on the first down and reused after
			// clear() if one is still held.
			if (tracker == null) {
				tracker = VelocityTracker.obtain();
			} else {
				tracker.clear();
			}
			//try to snag a good velocity driver
			tracker.addMovement(event);
			SwipeDismissListener swipeDismissListener = listener.get();
			if (swipeDismissListener != null) {
				swipeDismissListener.onStartSwipe();
			}
		}

		private void onActionUp(View v, MotionEvent event) {
			// For example, a -300 px drag released at -2.5 px/ms scores 300 + 125 = 425, which is
			// over 400, so it dismisses; a -300 px drag released at 1 px/ms scores 350 and snaps
			// back.
			if (Math.abs(accumulatedY) + Math.abs(
					velocityY * VELOCITY_COEFFICIENT) > TOTAL_TRAVEL_TO_DISMISS) {
				final SwipeDismissListener swipeDismissListener = listener.get();
				if (swipeDismissListener != null) {

					// Speed is floored at 1.5 px/ms, so even a slow release travels at least 375
					// px; the sign follows the drag direction, so an upward drag released at -0.4
					// px/ms becomes -1.5.
					float start =
							Math.max(
									Math.abs(velocityY),
									1.5f);
					start = (accumulatedY < 0) ? -start : start;
					swipeDismissListener.onDismissedWithSwipe(
							v,
							start);
				} else {
					// With the listener gone, the view is hidden at once and no close request is
					// made.
					v.animate().alpha(0).setDuration(0);
				}
			} else {
				final SwipeDismissListener swipeDismissListener = listener.get();
				if (swipeDismissListener != null) {
					swipeDismissListener.onCancleSwipe();
				}
			}
			// Recycled after every up and nulled, so the next down obtains a fresh tracker.
			tracker.recycle();
			tracker = null;
		}

	}


	/**
	 * Turns confirmed single taps that land on the ad image into onAdClicked calls, holding both
	 * the image and the listener weakly.
	 */
	private class TargetViewSingleTapGestureListener extends GestureDetector.SimpleOnGestureListener {

		private final WeakReference<View> clickableView;
		private final WeakReference<SwipeDismissListener> swipeDismissListener;

		public TargetViewSingleTapGestureListener(
				View clickableView,
				SwipeDismissListener swipeDismissListener) {
			this.clickableView = new WeakReference<View>(clickableView);
			this.swipeDismissListener = new WeakReference<SwipeDismissListener>(
					swipeDismissListener);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			View v = clickableView.get();
			if (v != null) {
				// The bounds are the image's position within its own parent, compared against the
				// tap coordinates reported for the touched scrollable area.
				Rect rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
				if (rect.contains((int) e.getX(), (int) e.getY())) {
					SwipeDismissListener swipeDismissListener = this.swipeDismissListener.get();
					if (swipeDismissListener != null) {
						swipeDismissListener.onAdClicked(v);
					}
				}
			}
			// Always reports the tap as consumed, even when it falls outside the image.
			return true;
		}
	}


}
