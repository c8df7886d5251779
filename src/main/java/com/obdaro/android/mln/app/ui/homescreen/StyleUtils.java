/*
 * Inserts an item into a stream list at a slot, or appends it when the slot is at or past the end.
 */
package com.obdaro.android.mln.app.ui.homescreen;

import com.ixrotor.android.mln.streams.adapter.StreamData;

import java.util.List;

public class StyleUtils {

  /**
   * Inserting shifts the item at position and all later ones up by one.
   */
  public static void insertOrAppendStreamData(List<StreamData> container, StreamData candidate, int position) {
    int size = container.size();
    if (position < size) {
      container.add(position, candidate);
    } else {
      container.add(candidate);
    }
  }
}
