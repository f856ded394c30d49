// STAND-IN for the companion app's user provider (named in the README); not part of the SDK.
package com.sylatia.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * STAND-IN for the companion app's user ContentProvider, registered under Robolectric by the tests
 * and the example. It answers no user ("no subscription") unless setUser has been called.
 */
public class UserProviderStandIn extends ContentProvider {
    private Object[] user;

    public void setUser(String userId, String familyId, boolean access) {
        user = new Object[] {userId, familyId, access ? 1 : 0};
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"user_id", "family_id", "access"});
        if (user != null) {
            cursor.addRow(user);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
