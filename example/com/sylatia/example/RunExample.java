/*
 * Each wait below alternates sleeping and idling. SdkServerStandIn answers the worker thread's
 * requests, but callbacks posted to the main looper run only when the test idles the looper.
 */
package com.sylatia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylatia.sdk.PurchaseActivity;
import com.sylatia.sdk.model.FetchUserFromProvider;
import com.sylatia.stubs.SdkServerStandIn;
import com.sylatia.stubs.UserProviderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs ExampleGame under Robolectric, its host here, with the stand-in server and user provider
 * from stubs/, opens the SDK's PurchaseActivity as Android would, and prints what its dialog shows
 * and the events the server received. Started by the README's example command; asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        SdkServerStandIn server = new SdkServerStandIn();
        // Registers UserProviderStandIn under FetchUserFromProvider.AUTHORITY, so the SDK's user
        // query reaches it.
        Robolectric.setupContentProvider(UserProviderStandIn.class, FetchUserFromProvider.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
                .setNetworkCountryIso("us");
        // setup drives the activity through create, start and resume, so onCreate has stored
        // server.url() and called init before this returns.
        ExampleGame game = Robolectric.buildActivity(ExampleGame.class,
                new Intent().putExtra(ExampleGame.SERVER_URL, server.url())).setup().get();

        Intent purchase = null;
        // Polls up to 500 times at 20 ms, about 10 s. The sleep lets NetworkBroker's worker thread
        // finish a request, idle delivers the callback it posted, and the loop ends at the first
        // activity the game starts.
        for (int i = 0; i < 500 && purchase == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            purchase = shadowOf(game).getNextStartedActivity();
        }
        // Robolectric records started activities without launching them, so the captured intent is
        // built into a PurchaseActivity here.
        Robolectric.buildActivity(PurchaseActivity.class, purchase).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("The purchase dialog shows:");
        printTexts(dialog.getWindow().getDecorView());

        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("The server received:");
        server.events.forEach(event -> System.out.println("  " + SdkServerStandIn.find(event, "eventName")));
        server.stop();
    }

    /**
     * Depth-first walk that skips any view that is not VISIBLE, together with its children, and
     * prints each non-empty TextView; buttons print too, since Button extends TextView.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
