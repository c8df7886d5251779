/*
 * Root of the paywall resource JSON as Gson parses it: support contact strings plus nested login
 * and prompt objects, each read through a getter. A nested object is null when its key is absent.
 */
package com.obdaro.android.mln.articles.paywall.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PaywallResources {
  @SerializedName("support_email_subject")
  @Expose
  private String emailSubject;

  @SerializedName("support_email")
  @Expose
  private String supportEmail;

  @SerializedName("support_phone")
  @Expose
  private String supportPhone;

  @SerializedName("login")
  @Expose
  private LoginResources login;

  @SerializedName("prompt")
  @Expose
  private PromptResources prompt;


  public PromptResources getPromptResources() {
    return prompt;
  }

  public LoginResources getLoginResources() {
    return login;
  }

  /**
   * Backed by the support_email_subject key; the getter follows the field name, not the key.
   */
  public String getEmailSubject() {
    return emailSubject;
  }

  public String getSupportEmail() {
    return supportEmail;
  }

  public String getSupportPhone() {
    return supportPhone;
  }
}
