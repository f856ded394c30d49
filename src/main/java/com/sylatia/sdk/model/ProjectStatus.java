package com.sylatia.sdk.model;

import serialization.JsonName;

public class ProjectStatus {

    @JsonName("status")
    String mStatus;

    @JsonName("isActive")
    Boolean mIsActive;

    @JsonName("trialDuration")
    long mTrial;

    /**
     * A missing "isActive" leaves the field null, which counts as inactive.
     */
    boolean getIsActive(){
        if (mIsActive == null){
            return false;
        } else {
            return mIsActive.booleanValue();
        }
    }
}
