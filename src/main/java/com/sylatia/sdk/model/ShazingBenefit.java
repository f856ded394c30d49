package com.sylatia.sdk.model;

import b7.c_2;

public class ShazingBenefit {
  @c_2("app_id")

  private String appId;
  @c_2("icon_url")
  private String iconUrl;

  /**
   * Placeholders pass an empty app id and a drawable resource id as the icon string.
   */
  public ShazingBenefit(String appId, String iconUrl) {
    this.appId = appId;
    this.iconUrl = iconUrl;
  }

  public String getAppId() {
    return appId;
  }

  public String getIconUrl() {
    return iconUrl;
  }
}
