/*
 * Exercises PurchaseDialog through PurchaseActivity, one screen per test. The screens are the
 * trial offer and its success screen, the running countdown, the one-time expired screen, the
 * subscribe offer with its price, the thank-you for subscribers, the hand-off to the companion
 * app, and an inactive project that shows nothing. Each test reads texts and visibilities from the
 * dialog, clicks by view id and checks which events reach the server.
 */
package com.sylatia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.sylatia.commonlib.CommonServiceBroker;
import com.sylatia.commonlib.ParticleView;
import com.sylatia.commonlib.PersistenceManager;
import com.sylatia.sdk.model.SDKServiceBroker;

import org.junit.Test;

import java.time.Duration;
import java.util.List;

public class PurchaseDialogTest extends SdkTestBase {

    /**
     * performClick runs the listener at once; the idle then runs anything the listener posted to
     * the main looper, so the assertions see the result.
     */
    private void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tappingTheTrialOfferStartsTheTrial() {
        init(Sylatia.ONE_DAY_GAME_TRIAL);
        Dialog dialog = openDialog(Sylatia.ThemeColor.PINK);
        assertEquals("Unlock all of Space Game", text(dialog, R.id.purchase_title_tv));
        assertEquals("TRY 1 HOUR FOR FREE", text(dialog, R.id.act_btn));
        RecyclerView images = dialog.findViewById(R.id.game_image_rc);
        assertEquals(3, images.getAdapter().getItemCount());
        // The first image loads asynchronously, so the test waits for its drawable instead of
        // asserting at once.
        await(() -> ((ImageView) images.getChildAt(0).findViewById(R.id.game_image_iv)).getDrawable() != null);
        // ThemeColor.PINK tints the close button with pink_primary.
        assertEquals(app.getColor(R.color.pink_primary), ImageViewCompat.getImageTintList(
                dialog.findViewById(R.id.close_btn)).getDefaultColor());
        assertFalse(Sylatia.isInGameTrial());

        click(dialog, R.id.act_btn);

        assertTrue(Sylatia.isInGameTrial());
        assertFalse(Sylatia.isInGameTrialExpired());
        // Only an upper bound: time has passed since the trial started, so the remaining time is
        // at most one hour.
        assertTrue(Sylatia.getTrialTimeLeft() <= Sylatia.ONE_HOUR_GAME_TRIAL);
        assertTrue(dialog.findViewById(R.id.success_confetti_lav) instanceof ParticleView);
        assertEquals("Your free trial has started. Enjoy the full game for 60 minutes.",
                text(dialog, R.id.success_trial_benefits_tv));
        awaitEvent(CommonServiceBroker.EVENT_SDK_INGAME_TRIAL_STARTED_SUCCESS);

        // Returning to the game must fire pluginStateChanged exactly once, the dialog-closed case.
        int before = stateChanges;
        click(dialog, R.id.success_return_game_btn);
        assertFalse(dialog.isShowing());
        assertTrue(purchaseActivity.get().isFinishing());
        assertEquals(before + 1, stateChanges);
        awaitEvent(CommonServiceBroker.EVENT_SDK_INGAME_TRIAL_STARTED_BACK_TO_GAME);
    }

    @Test
    public void trialScreenCountsDown() throws Exception {
        init(Sylatia.ONE_DAY_GAME_TRIAL);
        Dialog offer = openDialog(Sylatia.ThemeColor.GREEN);
        click(offer, R.id.act_btn);
        click(offer, R.id.success_return_game_btn);

        // Opened again after the trial has started, the dialog shows the countdown instead of the
        // offer.
        Dialog dialog = openDialog(Sylatia.ThemeColor.GREEN);

        assertEquals(View.VISIBLE, dialog.findViewById(R.id.countdown_include).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.trial_expired_graphic).getVisibility());
        // Some time has passed since the 60-minute trial started, so the hours read 00 and the
        // minutes 59.
        assertEquals("00", text(dialog, R.id.countdown_hours));
        assertEquals("59", text(dialog, R.id.countdown_minutes));
        assertEquals("60 minutes", Sylatia.getTrialTrialLeftFormatted());
        String seconds = text(dialog, R.id.countdown_seconds);
        Thread.sleep(1100);
        // Both a real sleep and a second of looper time, so the shown seconds move on whichever
        // clock the countdown reads, and its tick gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The int arguments widen to the double overload, so a delta of 1 accepts any reading
        // within one of seconds minus 1: after 42 it accepts 40, 41 or 42.
        assertEquals(Integer.parseInt(seconds) - 1, Integer.parseInt(text(dialog, R.id.countdown_seconds)), 1);
    }

    @Test
    public void expiredScreenShowsOnceThenThePurchaseScreen() throws Exception {
        // Stored before init, so init loads an activated one-hour trial, duration 3600000 ms,
        // which the next assertion confirms as expired.
        PersistenceManager.getInstance().putString(SDKServiceBroker.ENDING_TRIAL_TIME,
                "{\"duration\":3600000,\"trialActivated\":true,\"startTime\":0,\"endTime\":3600000}");
        init(Sylatia.ONE_DAY_GAME_TRIAL);
        assertTrue(Sylatia.isInGameTrialExpired());
        Dialog dialog = openDialog(Sylatia.ThemeColor.GOLD);
        assertEquals("Your trial has expired", text(dialog, R.id.success_header_tv));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.trial_expired_graphic).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.countdown_include).getVisibility());
        assertEquals("Keep every benefit for $4.99 a month.", text(dialog, R.id.success_trial_benefits_tv));

        // After a restart the expired screen is not shown again, and the dialog falls back to the
        // subscribe offer.
        restart();
        init(Sylatia.ONE_DAY_GAME_TRIAL);
        dialog = openDialog(Sylatia.ThemeColor.GOLD);

        assertEquals("SUBSCRIBE", text(dialog, R.id.act_btn));
    }

    @Test
    public void withoutTrialTheSubscribeOfferShowsThePrice() {
        // NO_GAME_TRIAL disables the trial, so the offer subscribes at once and names the price.
        init(Sylatia.NO_GAME_TRIAL);
        assertFalse(Sylatia.inGameTrialAllowed());
        Dialog dialog = openDialog(Sylatia.ThemeColor.BLUE);

        assertEquals("SUBSCRIBE", text(dialog, R.id.act_btn));
        assertEquals("Join today for $4.99 a month", text(dialog, R.id.additional_benefits_tv));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.success_try_other_games).getVisibility());
    }

    @Test
    public void subscribedUserIsThanked() {
        // A provider user with access true makes the dialog thank the user instead of selling, and
        // hides the try-other-games link.
        provider.setUser("user-7", "family-3", true);
        init(Sylatia.ONE_DAY_GAME_TRIAL);
        Dialog dialog = openDialog(Sylatia.ThemeColor.GOLD);

        assertEquals("Your subscription is active", text(dialog, R.id.purchase_title_tv));
        assertEquals("PLAY MORE GAMES", text(dialog, R.id.act_btn));
        assertEquals("You have every benefit in this game", text(dialog, R.id.benefits_tv));
        assertEquals(View.GONE, dialog.findViewById(R.id.success_try_other_games).getVisibility());
    }

    @Test
    public void subscribeHandsOffToTheCompanionApp() {
        init(Sylatia.NO_GAME_TRIAL);
        click(openDialog(Sylatia.ThemeColor.BLUE), R.id.act_btn);

        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        // The clipboard holds the SDK key, the package id, false and the action, separated by
        // commas: signup here, discover once the app is installed.
        assertEquals(SDK_KEY + "," + PACKAGE_ID + ",false,signup",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=" + COMPANION, store.getDataString());
        // The companion app is absent, so the Play Store page opens and MasterAppMonitorService
        // starts waiting for the install.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MasterAppMonitorService.class.getName(), service.getComponent().getClassName());
        assertEquals(PACKAGE_ID, service.getStringExtra("SOURCE_PACKAGE_ID"));
        awaitEvent(CommonServiceBroker.EVENT_SDK_REDIRECT_TO_GOOGLE_PLAY_STORE);

        installCompanionApp();
        Dialog dialog = openDialog(Sylatia.ThemeColor.BLUE);
        // With the app installed, try-other-games launches it directly and closes the dialog.
        click(dialog, R.id.success_try_other_games);

        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().endsWith(",discover"));
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(COMPANION, launch.getComponent().getPackageName());
        assertTrue(launch.getBooleanExtra("MASTER_APP_OPENED_WITHIN_GAME", false));
        assertEquals(SDK_KEY, launch.getStringExtra("SOURCE_APPLICATION_SDK_KEY"));
        assertFalse(dialog.isShowing());
        awaitEvent(CommonServiceBroker.EVENT_SDK_REDIRECT_TO_SYLATIA_APP);
    }

    @Test
    public void closeAndWhatIsItAreLogged() {
        init(Sylatia.ONE_DAY_GAME_TRIAL);
        Dialog dialog = openDialog(Sylatia.ThemeColor.GOLD);

        click(dialog, R.id.about_sylatia_tv);
        click(dialog, R.id.close_btn);

        assertTrue(purchaseActivity.get().isFinishing());
        // Waits for the last event, then checks the earlier two; NetworkBroker's single worker
        // thread sends requests in the order they reach it.
        awaitEvent(CommonServiceBroker.EVENT_SDK_POPUP_CLOSE);
        assertTrue(events().containsAll(List.of(CommonServiceBroker.EVENT_SDK_POPUP_OPEN,
                CommonServiceBroker.EVENT_SDK_WHAT_IS_SYLATIA)));
    }

    @Test
    public void inactiveProjectShowsNothing() {
        init(Sylatia.ONE_DAY_GAME_TRIAL, "com.example.retiredgame", "RETIRED-KEY-1");
        assertFalse(SDKServiceBroker.getInstance().isProjectActive());

        // An inactive project makes showPurchaseDialog start no PurchaseActivity at all.
        Sylatia.showPurchaseDialog(game, "Retired Game", "com.example.retiredgame", "RETIRED-KEY-1", 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
