/*
 * Gson model of a project status response. getIsActive reports false when the isActive field is
 * absent or null.
 */
package com.sylatia.sdk.model;

import com.google.gson.annotations.SerializedName;

public class ProjectStatus {

    @SerializedName("status")
    String mStatus;

    @SerializedName("isActive")
    Boolean mIsActive;

    @SerializedName("trialDuration")
    long mTrial;

    boolean getIsActive(){
        if (mIsActive == null){
            return false;
        } else {
            return mIsActive.booleanValue();
        }
    }
}
