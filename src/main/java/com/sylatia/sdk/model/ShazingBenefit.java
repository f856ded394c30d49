/*
 * Holds one benefit entry, an app id and an icon URL, which Gson fills from the JSON keys app_id
 * and icon_url.
 */
package com.sylatia.sdk.model;

import com.google.gson.annotations.SerializedName;

public class ShazingBenefit {
  @SerializedName("app_id")

  private String appId;
  @SerializedName("icon_url")
  private String iconUrl;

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
