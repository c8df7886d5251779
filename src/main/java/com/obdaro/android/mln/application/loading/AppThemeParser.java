/*
 * Picks the app's tint colour and inversion. Only in test-mode builds does it read a JSON setting
 * holding a colour string and an inverted flag. Otherwise, or when that setting is absent, empty
 * or parses to null, it falls back to the given default colour and flag.
 */
package com.obdaro.android.mln.application.loading;

import android.graphics.Color;
import android.support.annotation.ColorInt;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.tools.data.DataUtils;
import com.obdaro.mlndata.SettingRetriever;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gson.annotations.Expose;
import com.ixrotor.android.mln.views.utils.AppThemeTinter;

public class AppThemeParser {
  public static AppThemeTinter fromSettings(SettingRetriever settings, @ColorInt int defaultColor, boolean inverted) {

    AppThemeTinter tinter = null;

    if (BuildConfig.TEST_MODE) {

      Optional<String> jsonOpt = settings.getSettingForKey("IN_APP_UI_TINT_COLOR");
      final String tintString = jsonOpt.orNull();
      if (!Strings.isNullOrEmpty(tintString)) {
        // Neither malformed JSON from Gson nor an unrecognised colour string from Color.parseColor
        // is caught here; both propagate to the caller.
        ThemeData data = DataUtils.gson().fromJson(tintString, ThemeData.class);
        if (data != null) {
          tinter = new AppThemeTinter(Color.parseColor(data.color), data.inverted);
        }
      }
    }
    if (tinter == null) {
      tinter = new AppThemeTinter(defaultColor, inverted);
    }

    return tinter;
  }

  /**
   * Gson target for the setting's JSON, shaped like {"color":"#FF0000","inverted":true}.
   */
  private static class ThemeData {
    @Expose
    String color;
    @Expose
    boolean inverted;
  }
}
