/*
 * Maps a style name to one of four layout types and builds the matching SelectorStyle.
 */
package com.obdaro.android.mln.app.ui.homescreen;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public enum SelectorStyleType
{
  TILES, POWER_STRIP, THE_HIGHLIGHTER, FEATURED_STORIES;

  @NonNull
  public static SelectorStyleType parseStyle(@Nullable String parseName)
  {
    SelectorStyleType styles;
    if (parseName == null) {
      styles = SelectorStyleType.TILES;
    } else {
      switch (parseName.toLowerCase()) {
        case "power_strip": {styles = POWER_STRIP;break;}
        case "the_highlighter": {styles = THE_HIGHLIGHTER;break;}
        case "featured_stories": {styles = FEATURED_STORIES;break;}
        case "tiles":
        default: {
          styles = SelectorStyleType.TILES;break;
        }
      }
    }
    return styles;
  }

  @NonNull
  public static SelectorStyle createStyleForType(
    @NonNull SelectorStyleType styleType,
    boolean useWideScreenLayout
  ) {
    SelectorStyle style;
    switch (styleType) {
      case TILES: {
        style = new TilesStyle(useWideScreenLayout);
        break;
      }
      case POWER_STRIP: {
        style = new PowerStripStyle();
        break;
      }
      case THE_HIGHLIGHTER: {
        style = new HighlighterStyle(useWideScreenLayout);
        break;
      }
      case FEATURED_STORIES: {
        style = new FeaturedStyle(useWideScreenLayout);
        break;
      }
      default: {
        throw new IllegalArgumentException("SelectorStyleType not supported: " + styleType);
      }
    }
    return style;
  }
}
