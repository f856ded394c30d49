/*
 * Wraps one private SharedPreferences file behind a lazily created singleton, storing primitives
 * directly and objects as Gson JSON strings. setContext must be called before any read or write,
 * because every call looks up the preferences through that context. Writes use commit, so each put
 * is written synchronously before it returns.
 */
package com.sylatia.commonlib;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class PersistenceManager {
    public static String ENVIRONMENT_KEY = "KEY_ENVIRONMENT";
    public static String CUSTOM_ENV_URL_KEY = "CUSTOM_ENV_URL";
    public static String SHOW_NETWORK_LOG_KEY = "SHOW_NETWORK_LOG";
    private static PersistenceManager instance;
    private Context context;
    private SharedPreferences preferences() {
        return context.getSharedPreferences("GenericPersistenceManager", Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor editor() {
        return preferences().edit();
    }

    private Gson gson = new Gson();

    public static PersistenceManager getInstance() {
        if (instance == null) {
            instance = new PersistenceManager();
        }
        return instance;
    }

    public boolean getBoolean(String key, boolean defaultVal) {
        return preferences().getBoolean(key, defaultVal);
    }

    public int getInt(String key, int defaultVal) {
        return preferences().getInt(key, defaultVal);
    }

    public long getLong(String key, long defaultVal) {
        return preferences().getLong(key, defaultVal);
    }

    public String getString(String key, String defaultVal) {
        return preferences().getString(key, defaultVal);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void putBoolean(String key, boolean val) {
        editor().putBoolean(key, val).commit();
    }

    public void putInt(String key, int val) {
        editor().putInt(key, val).commit();
    }

    public void putLong(String key, long val) {
        editor().putLong(key, val).commit();
    }

    public void putString(String key, String val) {
        editor().putString(key, val).commit();
    }

    /**
     * A null object stores a null string, which SharedPreferences treats as removing the key, so
     * getObject then returns null.
     */
    public void putObject(String key, Object obj) {
        String val = obj == null ? null : gson.toJson(obj);
        putString(key, val);
    }

    public Object getObject(String key, Type type) {
        String jsonStr = getString(key, null);
        // Returns null when the key is absent; otherwise Gson parses the JSON into the given type,
        // and the caller casts the result.
        return (jsonStr == null)? null : ((jsonStr == "")? null : gson.fromJson(jsonStr, type));
    }

    public void setEnvironment(Environment env) {
        // Stores the matching NetworkBroker name constant; any value other than TEST or
        // PRODUCTION, null included, maps to CUSTOM_NAME.
        putString(ENVIRONMENT_KEY, ((env == Environment.TEST) ? NetworkBroker.TEST_NAME : (env == Environment.PRODUCTION) ? NetworkBroker.PRODUCTION_NAME : NetworkBroker.CUSTOM_NAME));
    }
}
