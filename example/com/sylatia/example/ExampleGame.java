/*
 * Minimal host activity. On create it stores the server URL from its launch intent and switches
 * the SDK to the CUSTOM environment. It then initialises the SDK with the one-day trial setting
 * and weekly benefit notices, and opens the purchase dialog from the ready callback.
 */
package com.sylatia.example;

import android.app.Activity;
import android.os.Bundle;

import com.sylatia.commonlib.PersistenceManager;
import com.sylatia.sdk.PluginCallback;
import com.sylatia.sdk.Sylatia;

/**
 * The shortest host game: it points the SDK at the server named in its intent, starts the SDK and
 * shows the purchase dialog once the SDK is ready.
 */
public class ExampleGame extends Activity {
    public static final String SERVER_URL = "SERVER_URL";
    private static final String PACKAGE_ID = "com.example.spacegame";
    private static final String SDK_KEY = "SPACE-KEY-1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PersistenceManager.getInstance().setContext(getApplication());
        // Stored before init, so any request NetworkBroker makes during init already builds its
        // base URL from this value.
        PersistenceManager.getInstance().putString(PersistenceManager.CUSTOM_ENV_URL_KEY,
                getIntent().getStringExtra(SERVER_URL));
        Sylatia.setEnvironment("CUSTOM");
        Sylatia.init(getApplication(), this, Sylatia.ONE_DAY_GAME_TRIAL,
                Sylatia.BENEFIT_NOTIFICATION_FREQUENCY_EVERY_WEEK, "1.0", SDK_KEY, PACKAGE_ID,
                new PluginCallback() {
                    @Override
                    public void pluginReady() {
                        // Uses the same PACKAGE_ID and SDK_KEY that were passed to init; the
                        // dialog opens on every ready callback.
                        Sylatia.showPurchaseDialog(ExampleGame.this, "Space Game", PACKAGE_ID, SDK_KEY,
                                Sylatia.ThemeColor.BLUE);
                    }

                    @Override
                    public void pluginStateChanged() {
                    }
                });
    }
}
