/*
 * Holds the login screen texts and an assist mode as Gson parses them from JSON keys such as
 * error_title and assist_mode. There are only getters, so values come from deserialization alone,
 * and any key missing from the JSON stays null.
 */
package com.obdaro.android.mln.articles.paywall.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoginResources {

  @SerializedName("error_title")
  @Expose
  private String errorTitle;

  @SerializedName("error_description")
  @Expose
  private String errorDescription;

  @SerializedName("id_hint")
  @Expose
  private String idHint;

  @SerializedName("secret_hint")
  @Expose
  private String secretHint;

  @SerializedName("action")
  @Expose
  private String action;

  @SerializedName("assist")
  @Expose
  private String assist;

  /**
   * Boxed Integer, so a missing assist_mode gives null, and unboxing it without a check throws.
   */
  @SerializedName("assist_mode")
  @Expose
  private Integer assistMode;

  public String getErrorTitle() {
    return errorTitle;
  }

  public String getErrorDescription() {
    return errorDescription;
  }

  public String getIdHint() {
    return idHint;
  }

  public String getSecretHint() {
    return secretHint;
  }

  public String getAction() {
    return action;
  }

  public String getAssist() {
    return assist;
  }

  public Integer getAssistMode() {
    return assistMode;
  }

}
