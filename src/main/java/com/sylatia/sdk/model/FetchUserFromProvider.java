/*
 * Queries the companion app's user URI and turns the first row into a User, or returns null.
 */
package com.sylatia.sdk.model;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

/**
 * Reads the signed-in user from the companion app's ContentProvider: one row with the columns
 * user_id, family_id and access (1 while subscribed).
 */
public class FetchUserFromProvider {
    public static final String AUTHORITY = "com.multiscription.app.user";
    private static final Uri USER_URI = Uri.parse("content://" + AUTHORITY + "/user");

    /**
     * Null when the companion app, its provider or its user is absent.
     */
    public static User getUser(Application application) {
        // try-with-resources closes the cursor, and skips the close when query returned null.
        try (Cursor cursor = application.getContentResolver().query(USER_URI, null, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            User user = new User();
            // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing.
            user.userId = cursor.getString(cursor.getColumnIndexOrThrow("user_id"));
            user.familyId = cursor.getString(cursor.getColumnIndexOrThrow("family_id"));
            // Only exactly 1 grants access; 0, 2 or -1 all read as false.
            user.access = cursor.getInt(cursor.getColumnIndexOrThrow("access")) == 1;
            return user;
        }
    }
}
