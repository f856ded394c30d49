/*
 * Gson model holding one game image URL, read from the JSON field "img" and returned by its
 * getter.
 */
package com.sylatia.sdk.model;

import com.google.gson.annotations.SerializedName;

public class GameImage {

    @SerializedName("img")
    private String gameImageUrl;

    public GameImage(String imageUrl){
        this.gameImageUrl = imageUrl;
    }

    public String getGameImageUrl(){
        return this.gameImageUrl;
    }
}
