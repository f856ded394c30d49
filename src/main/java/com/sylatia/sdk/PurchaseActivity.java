/*
 * Hosts the purchase dialog in an activity started by Sylatia.showPurchaseDialog. onCreate reads
 * the app name, package id, SDK key and theme index from the intent extras, picks a style from the
 * theme, and shows a PurchaseDialog. Dismissing the dialog notifies the plugin callback and
 * finishes the activity, so the activity lasts only as long as the dialog. While it has focus, the
 * window keeps the system bars hidden.
 */
package com.sylatia.sdk;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.sylatia.sdk.presentation.PurchaseDialog;

public class PurchaseActivity extends AppCompatActivity {

    /**
     * These are the intent extra keys. Sylatia.showPurchaseDialog writes them and this activity
     * reads them back.
     */
    public static final String APP_NAME = "sylatia.appName";
    public static final String PACKAGE_ID = "sylatia.packageId";
    public static final String SDK_KEY = "sylatia.sdkKey";
    public static final String THEME_COLOR = "sylatia.themeColor";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        final Intent intent = getIntent();
        final String appName = intent.getStringExtra(APP_NAME);
        final String packageId = intent.getStringExtra(PACKAGE_ID);
        final String sdkKey = intent.getStringExtra(SDK_KEY);
        // A missing theme extra falls back to GOLD's ordinal. A present value must be 0 to 3,
        // because values()[index] throws for an index such as 4.
        final int themeColorValue = intent.getIntExtra(THEME_COLOR, Sylatia.ThemeColor.GOLD.ordinal());
        final Sylatia.ThemeColor themeColor = Sylatia.ThemeColor.values()[themeColorValue];

        switch(themeColor) {
            case BLUE:
                setTheme(R.style.AppTheme_Blue);
                break;
            case PINK:
                setTheme(R.style.AppTheme_Pink);
                break;
            case GREEN:
                setTheme(R.style.AppTheme_Green);
                break;
            // GOLD has no case of its own and is styled here, along with any other constant.
            default:
                setTheme(R.style.AppTheme_Gold);
        }

        final Dialog dialog = new PurchaseDialog(this, appName, packageId, sdkKey, themeColor);
        // Notify the plugin and close the activity once the dialog goes away
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // pluginCallback stays null until Sylatia.init has run, so a dismiss before init
                // must not dereference it.
                if (Sylatia.pluginCallback != null) {
                    Sylatia.pluginCallback.pluginStateChanged();
                }

                // Without finish, the activity would stay open after the dialog closes.
                finish();
            }
        });
        dialog.show();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The flags are reapplied each time focus returns, because the bars can reappear while the
        // window is unfocused. Sticky immersive mode lets a swipe reveal the bars briefly before
        // they hide again.
        if(hasFocus){
            getWindow().getDecorView().setSystemUiVisibility(
                            // hide bottom navigation bar
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            // hide top nav bar
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
