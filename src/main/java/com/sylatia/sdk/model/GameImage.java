package com.sylatia.sdk.model;

import serialization.JsonName;

public class GameImage {

    /**
     * The JSON key "img" maps to this field.
     */
    @JsonName("img")
    private String gameImageUrl;

    public GameImage(String imageUrl){
        this.gameImageUrl = imageUrl;
    }

    public String getGameImageUrl(){
        return this.gameImageUrl;
    }
}
