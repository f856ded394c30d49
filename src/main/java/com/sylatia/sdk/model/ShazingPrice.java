/*
 * Formatted price text; with no setter, getPrice stays null until deserialization fills it.
 */
package com.sylatia.sdk.model;

/**
 * The /price answer: the subscription's price, formatted for the user's language and country.
 */
public class ShazingPrice {
    private String price;

    public String getPrice() {
        return price;
    }
}
