/*
 * Holds the text of a prompt as read from JSON by Gson. A field stays null when its key is absent.
 */
package com.obdaro.android.mln.articles.paywall.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PromptResources {

  @SerializedName("title")
  @Expose
  private String title;

  @SerializedName("description")
  @Expose
  private String description;

  @SerializedName("action")
  @Expose
  private String action;

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  public String getAction() {
    return action;
  }
}
