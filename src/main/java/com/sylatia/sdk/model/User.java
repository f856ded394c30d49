/*
 * The fields are package-private, so only classes in com.sylatia.sdk.model can read or set them.
 */
package com.sylatia.sdk.model;

/**
 * The companion app's user, as FetchUserFromProvider reads it. access is true while the user's
 * subscription is active.
 */
public class User {
    String userId;
    String familyId;
    boolean access;
}
