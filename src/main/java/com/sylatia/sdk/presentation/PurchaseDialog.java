/*
 * Full-screen dialog that shows one of three screens: an offer screen with an image carousel, a
 * trial status screen with a live countdown or an expiry notice, and a trial-started celebration
 * screen. onCreate increments a persisted open counter, reads a persisted congrats flag and the
 * trial and subscription state from the SDK broker, and hands the chosen layout to initLayout.
 * initLayout inflates it, builds the shared top bar and runs the matching init method. Buttons on
 * every screen route to onClick, which records analytics events and then switches layout,
 * dismisses the dialog or hands off to a companion app through openMasterApp. Two Handlers drive
 * the countdown refresh and the carousel auto-paging.
 */
package com.sylatia.sdk.presentation;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;

import com.bumptech.glide.Glide;
import com.sylatia.commonlib.ParticleView;
import com.sylatia.commonlib.CommonServiceBroker;
import com.sylatia.commonlib.PersistenceManager;
import com.sylatia.sdk.MasterAppMonitorService;
import com.sylatia.sdk.R;
import com.sylatia.sdk.Sylatia;
import com.sylatia.sdk.model.SDKServiceBroker;
import com.sylatia.sdk.model.TrialPeriod;

import java.util.Locale;

public class PurchaseDialog extends Dialog implements View.OnClickListener{

    private final String appName;
    private final String packageId;
    private final String sdkKey;

    /**
     * Read once when the dialog is constructed. Later calls in this class that test trial state go
     * through this reference, apart from initTrialActiveLayout, which asks the broker again.
     */
    private final TrialPeriod trialPeriod = SDKServiceBroker.getInstance().getTrialPeriod();
    private final Sylatia.ThemeColor themeColor;
    /**
     * Colour resource for the confetti. It is only valid after setThemeColor runs in onCreate,
     * which happens before any layout is built.
     */
    private int themeColorResource;

    private RecyclerView gameImageRecyclerView;
    /**
     * Next carousel page to scroll to. setupAutoScrolling wraps it back to zero after page 3.
     */
    private int currentVisiblePageIndex = 0;
    /**
     * Shared by the auto-scroll runnable and the scroll listener, so that a user drag can cancel
     * pending pages with removeCallbacksAndMessages(null).
     */
    private final Handler autoPageHandler = new Handler();

    private final String OPENED_COUNT = "OPENED_COUNT";
    /**
     * Value of the persisted open counter for this showing. It is appended to some event names so
     * events can be split by how many times the dialog has been opened.
     */
    private int timesOpened = 0;

    /**
     * Starts from the persisted SHOW_CONGRATS_SCREEN flag in onCreate. It is set true the first
     * time the success screen is laid out, which also stops the confetti origin from being reset.
     */
    private boolean showingCongratsScreen = false;

    public PurchaseDialog(Context context, String appName, String packageId, String sdkKey,
                           Sylatia.ThemeColor themeColor) {
        super(context, R.style.PurchaseDialog);
        this.appName = appName;
        this.packageId = packageId;
        this.sdkKey = sdkKey;
        this.themeColor = themeColor;
    }

    /**
     * Maps the theme to its primary colour, used for the top bar tints and the carousel dots. Any
     * theme not listed falls through to gold.
     */
    private int getPrimaryColorResource() {
        switch (themeColor) {
            case GREEN:
                return R.color.green_primary;
            case PINK:
                return R.color.pink_primary;
            case BLUE:
                return R.color.blue_primary;
            case GOLD:
                return R.color.gold_primary;
        }
        return R.color.gold_primary;
    }

    /**
     * Secondary counterpart of getPrimaryColorResource, passed to the dot indicator. It uses the
     * same gold fallback.
     */
    private int getSecondaryColorResource() {
        switch (themeColor) {
            case GREEN:
                return R.color.green_secondary;
            case PINK:
                return R.color.pink_secondary;
            case BLUE:
                return R.color.blue_secondary;
            case GOLD:
                return R.color.gold_secondary;
        }
        return R.color.gold_secondary;
    }

    /**
     * Fills the three countdown fields and reschedules itself until the trial expires. Whether the
     * fields mean hours/minutes/seconds or days/hours/minutes is decided once, from the time left
     * at the moment this is called.
     */
    private void initCountdownTimer() {
        final Handler countdownHandler = new Handler();
        final TextView hoursTv = findViewById(R.id.countdown_hours);
        final TextView minutesTv = findViewById(R.id.countdown_minutes);
        final TextView secondsTv = findViewById(R.id.countdown_seconds);

        TextView labelHoursTv = findViewById(R.id.label_hours);
        TextView labelMinutesTv = findViewById(R.id.label_minutes);
        TextView labelSecondsTv = findViewById(R.id.label_seconds);

        final boolean showDays;
        // With more than a day left, the labels are relabelled one unit larger, so the same three
        // text views can show days, hours and minutes.
        if (trialPeriod.getTrialTimeLeft() > TrialPeriod.ONE_DAY) {
            labelHoursTv.setText(R.string.label_days);
            labelMinutesTv.setText(R.string.label_hours);
            labelSecondsTv.setText(R.string.label_minutes);
            showDays = true;
        } else {
            showDays = false;
        }

        countdownHandler.post(new Runnable() {
            @Override
            public void run() {
                long timeLeft = trialPeriod.getTrialTimeLeft();

                String numHours;
                String numMinutes;
                String numSeconds;

                if (!showDays) {
                    numHours = Long.toString(timeLeft / TrialPeriod.ONE_HOUR);
                    numMinutes = Long.toString(timeLeft % TrialPeriod.ONE_HOUR / TrialPeriod.ONE_MINUTE);
                    numSeconds = Long.toString(timeLeft / 1000 % 60);
                } else {
                    //with days shown, the three fields hold days, hours and minutes
                    numHours = Long.toString(timeLeft / TrialPeriod.ONE_DAY);
                    numMinutes = Long.toString(timeLeft % TrialPeriod.ONE_DAY  / TrialPeriod.ONE_HOUR);
                    numSeconds = Long.toString(timeLeft % TrialPeriod.ONE_HOUR  / TrialPeriod.ONE_MINUTE);
                }

                // Left-pads each number to two digits. For example, "7" becomes "00".substring(1)
                // + "7" = "07", while "12" becomes "" + "12".
                String zeros = "00";

                String hoursText = zeros.substring(numHours.length()) + numHours;
                hoursTv.setText(getContext().getString(R.string.countdown_hours, hoursText));

                String minutesText = zeros.substring(numMinutes.length()) + numMinutes;
                minutesTv.setText(getContext().getString(R.string.countdown_minutes, minutesText));

                String secondsText = zeros.substring(numSeconds.length()) + numSeconds;
                secondsTv.setText(getContext().getString(R.string.countdown_seconds, secondsText));

                // On expiry, the countdown stops rescheduling and the screen is rebuilt through
                // initLayout, so it shows the expired variant or the offer screen, depending on
                // the persisted flag.
                if (trialPeriod.hasExpired()) {
                    initLayout(R.layout.layout_trial_active);
                } else {
                    // Minutes are the finest unit shown in day mode, so a 30-second refresh is
                    // enough. Otherwise the seconds field needs a one-second tick.
                    if (showDays) {
                        countdownHandler.postDelayed(this, 30*1000);
                    } else {
                        countdownHandler.postDelayed(this, 1000);
                    }
                }
            }
        });
    }

    /**
     * Single entry point for switching screens. setContentView replaces every view, so the top bar
     * and click listeners must be set up again after each call.
     */
    private void initLayout(int layout) {
        setContentView(layout);
        initTopBar();

        //initialize the screen for the given layout
        if (layout == R.layout.layout_purchase_dialog)  {
            initTrialPurchaseLayout();
        } else if (layout == R.layout.layout_trial_active) {
            // When SHOW_TRIAL_EXPIRED_SCREEN is false, the trial status screen is replaced by the
            // offer screen. The content is reinflated and the top bar rebuilt, because the views
            // found so far belong to the discarded layout.
            if (PersistenceManager.getInstance().getBoolean("SHOW_TRIAL_EXPIRED_SCREEN", true)) {
                initTrialActiveLayout();
            } else {
                setContentView(R.layout.layout_purchase_dialog);
                initTopBar();
                initTrialPurchaseLayout();
            }
        } else if (layout == R.layout.layout_trial_success) {
            initSuccessLayout();
        }
    }

    /// Shown when user had just sucessfully sign up for a trial
    private void initSuccessLayout() {
        TextView returnToGameBtn = findViewById(R.id.success_return_game_btn);
        TextView tryOtherGamesBtn = findViewById(R.id.success_try_other_games);
        TextView headerTv = findViewById(R.id.success_header_tv);
        TextView trialBenefitsTv = findViewById(R.id.success_trial_benefits_tv);
        TextView aboutSylatiaTv = findViewById(R.id.about_sylatia_tv);
        // Confetti is tinted with themeColorResource, which relies on onCreate having called
        // setThemeColor first.
        ParticleView confettiLav = findViewById(R.id.success_confetti_lav);

        confettiLav.setColor(getContext().getResources().getColor(
                themeColorResource));

        returnToGameBtn.setOnClickListener(this);
        tryOtherGamesBtn.setOnClickListener(this);

        // The remaining trial time is formatted by the broker and inserted into the benefits text.
        final String trialTimeLeft = SDKServiceBroker.getInstance().getTrialLeftFormatted();
        trialBenefitsTv.setText(getContext().getResources().getString(
                R.string.success_trial_benefits, trialTimeLeft));

        aboutSylatiaTv.setMovementMethod(LinkMovementMethod.getInstance());
        aboutSylatiaTv.setOnClickListener(this);

        pulseAnimation(returnToGameBtn);

        // Rocks the congrats image between -2 and +2 degrees around its centre, reversing each
        // second without end.
        Animation rotateAnimation = new RotateAnimation(-2.0f, 2.f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setRepeatMode(Animation.REVERSE);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setDuration(1000);

        ImageView congratsImageIv = findViewById(R.id.congrats_image);
        congratsImageIv.startAnimation(rotateAnimation);

        // Window coordinates of the congrats image are only meaningful after layout, so the
        // confetti origin is computed in the first global-layout pass. The listener then removes
        // itself so it runs once.
        returnToGameBtn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int[] location = new int[2];
                congratsImageIv.getLocationInWindow(location);
                if (!showingCongratsScreen) {
                    //prevent the particle view from changing it's origin mid-animation. Instead, set the origin
                    //based on the view's location in the window the first time the screen is shown
                    confettiLav.setOrigin(new PointF(location[0]+congratsImageIv.getWidth()/2f,
                            location[1]+congratsImageIv.getHeight()/2f));

                    showingCongratsScreen = true;
                    // Persisting the flag makes later openings land on this screen again, until
                    // the return-to-game button clears it in onClick.
                    PersistenceManager.getInstance().putBoolean("SHOW_CONGRATS_SCREEN", true);
                }
                returnToGameBtn.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Shared header for all three layouts. Each layout must contain the title, close and logo
     * views, since they are looked up by id after every setContentView.
     */
    private void initTopBar() {
        TextView topbarHeaderTv = findViewById(R.id.purchase_title_tv);
        ImageView closeBtn = findViewById(R.id.close_btn);
        ImageView logoIv = findViewById(R.id.logo_iv);

        String header;
        // Subscribers get a generic header. Other users get a header that includes the app name.
        if (SDKServiceBroker.getInstance().hasActiveSubscription()) {
            header = getContext().getString(R.string.top_bar_header_with_subscription);
        } else {
            header = getContext().getString(R.string.top_bar_header, appName);
        }
        topbarHeaderTv.setText(header);
        // Requests immersive full-screen mode, hiding the navigation bar, through this view.
        topbarHeaderTv.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        int primaryColorFont = getPrimaryColorResource();

        ImageViewCompat.setImageTintList(closeBtn, ColorStateList.valueOf(
                getContext().getResources().getColor(primaryColorFont)));
        ImageViewCompat.setImageTintList(logoIv, ColorStateList.valueOf(
                getContext().getResources().getColor(primaryColorFont)));

        closeBtn.setOnClickListener(this);
    }

    /// Shown when the trial period is active, or has expired
    private void initTrialActiveLayout() {
        initTopBar();

        TextView activatedBtn = findViewById(R.id.success_subscribe_btn);
        TextView tryOtherGamesBtn = findViewById(R.id.success_try_other_games);
        TextView aboutSylatiaTv = findViewById(R.id.about_sylatia_tv);
        aboutSylatiaTv.setMovementMethod(LinkMovementMethod.getInstance());
        aboutSylatiaTv.setOnClickListener(this);

        // If the broker cannot supply price info, any exception falls back to a fixed price
        // string, so the text can still be built.
        TextView trialBenefitsTv = findViewById(R.id.success_trial_benefits_tv);
        String price;
        try {
            price = SDKServiceBroker.getInstance().getShazingInfo().getPrice();
        } catch (Exception e) {
            price = "4.99 USD";
        }

        activatedBtn.setOnClickListener(this);
        tryOtherGamesBtn.setOnClickListener(this);

        pulseAnimation(activatedBtn);
        trialBenefitsTv.setText(getContext().getString(R.string.trial_activated_join_now, price));

        // A running trial shows the countdown graphic and starts the timer. An expired trial hides
        // the countdown and swaps in the expiry texts.
        if (!SDKServiceBroker.getInstance().getTrialPeriod().hasExpired()) {
            findViewById(R.id.trial_expired_graphic).setVisibility(View.GONE);
            findViewById(R.id.countdown_include).setVisibility(View.VISIBLE);
            initCountdownTimer();
        } else {   //View for expired trial
            // Persisted so the rest of the SDK can tell that the expiry screen has been displayed.
            PersistenceManager.getInstance().putBoolean("HAS_SHOWN_TRIAL_EXPIRED_SCREEN", true);
            findViewById(R.id.trial_expired_graphic).setVisibility(View.VISIBLE);
            findViewById(R.id.countdown_include).setVisibility(View.GONE);
            TextView headerTv = findViewById(R.id.success_header_tv);
            TextView additionalBenefitsTv = findViewById(R.id.success_trial_additional_benefits_tv);
            headerTv.setText(getContext().getString(R.string.trial_expired));
            additionalBenefitsTv.setText(getContext().getString(R.string.trial_expired_subscribe_now));
            trialBenefitsTv.setText(getContext().getString(R.string.trial_expired_keep_benefits, price));
        }
    }

    /// Shown when the app starts, or the trial has expired
    private void initTrialPurchaseLayout() {
        gameImageRecyclerView = findViewById(R.id.game_image_rc);
        GameImageAdapter adapter = new GameImageAdapter(
                Glide.with(getContext().getApplicationContext()),
                SDKServiceBroker.getInstance().getGameImageList());
        gameImageRecyclerView.setAdapter(adapter);
        gameImageRecyclerView.setHasFixedSize(true);

        // PagerSnapHelper makes the carousel settle on one image at a time, which the page-by-page
        // auto-scroll relies on.
        PagerSnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(gameImageRecyclerView);
        gameImageRecyclerView.addItemDecoration(new DotIndicatorDecoration(getContext(),
                getPrimaryColorResource(), getSecondaryColorResource()));

        gameImageRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Once the user starts dragging, every pending auto-scroll post is cancelled.
                // Nothing in this listener restarts it.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    autoPageHandler.removeCallbacksAndMessages(null);
                }
            }
        });

        TextView aboutSylatiaTv = findViewById(R.id.about_sylatia_tv);
        aboutSylatiaTv.setMovementMethod(LinkMovementMethod.getInstance());
        aboutSylatiaTv.setOnClickListener(this);

        TextView actBtn = findViewById(R.id.act_btn);
        actBtn.setOnClickListener(this);
        TextView tryOtherGamesBtn = findViewById(R.id.success_try_other_games);
        tryOtherGamesBtn.setOnClickListener(this);
        // Hidden by default and made visible only in the plain subscribe branch below.
        tryOtherGamesBtn.setVisibility(View.GONE);

        TextView benefitsTv = findViewById(R.id.benefits_tv);
        TextView additionalBenefitsTv = findViewById(R.id.additional_benefits_tv);

        pulseAnimation(actBtn);

        // Three cases: an active subscription shows play-more text; an allowed in-game trial (with
        // the expiry-screen flag still set) shows trial text; everything else shows a subscribe
        // offer.
        if (SDKServiceBroker.getInstance().hasActiveSubscription()) {
            actBtn.setText(getContext().getString(R.string.play_more_games));
            benefitsTv.setText(getContext().getString(R.string.has_subscription_text_title));
            additionalBenefitsTv.setText(
                    getContext().getString(R.string.has_subscription_text_description));
        } else if (SDKServiceBroker.getInstance().inGameTrialAllowed() &&
                PersistenceManager.getInstance().getBoolean("SHOW_TRIAL_EXPIRED_SCREEN", true)){
            if (!trialPeriod.isTrialActivated()) {
                // The label is upper-cased with Locale.US, so the result does not depend on the
                // device locale's casing rules.
                final String actBtnString = getContext().getString(
                        R.string.try_x_for_free, trialPeriod.getTimeLeftFormatted(getContext(), true))
                        .toUpperCase(Locale.US);
                actBtn.setText(actBtnString);

                benefitsTv.setText(getContext().getString(R.string.trial_free_benefits));
                additionalBenefitsTv.setVisibility(View.VISIBLE);
            } else {    //trial is already activated
                actBtn.setText(getContext().getString(R.string.act_btn));
                additionalBenefitsTv.setVisibility(View.GONE);

                // Price stays empty if getShazingInfo or getPrice throws. In that case the catch
                // block picks the fallback strings.
                String price = "";
                try {
                    price = SDKServiceBroker.getInstance().getShazingInfo().getPrice();
                    if(trialPeriod.hasExpired()) {
                        benefitsTv.setText(getContext().getString(R.string.expired_trial_benefits, price));
                    } else {
                        final String benefitsString = getContext().getString(
                                R.string.trial_activated_x_left, trialPeriod.getTimeLeftFormatted(getContext(), false));
                        benefitsTv.setText(benefitsString);
                        benefitsTv.setTextSize(26);
                        additionalBenefitsTv.setText(
                                getContext().getString(R.string.trial_activated_x_left_additional_benefits, price));
                        additionalBenefitsTv.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {

                    if (trialPeriod.hasExpired()) {
                        benefitsTv.setText(getContext().getString(R.string.failed_expired_trial_benefits));
                    } else {
                        benefitsTv.setText(getContext().getString(
                                R.string.failed_trial_activated_x_left, trialPeriod.getTimeLeftFormatted(getContext(), false)));
                        benefitsTv.setTextSize(26);
                        additionalBenefitsTv.setText(getContext().getString(
                                R.string.trial_activated_x_left_additional_benefits, price));
                        additionalBenefitsTv.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            actBtn.setText(getContext().getString(R.string.subscribe));
            tryOtherGamesBtn.setVisibility(View.VISIBLE);
            final String benefitsString = getContext().getString(
                    R.string.join_today, SDKServiceBroker.getInstance().getLocalizedSubscriptionPrice());
            additionalBenefitsTv.setText(benefitsString);

            benefitsTv.setText(getContext().getString(R.string.expand_your_game));
        }

        setupAutoScrolling();
    }

    private void openMasterApp() {
        openMasterApp(false);
    }

    /**
     * Hands off to the companion app. The clipboard receives
     * "sdkKey,packageId,hasSubscription,mode", for example "k,pkg,false,signup", where mode is
     * "discover" when discover is true. If the app is installed, it is launched with the same
     * identifiers as extras. If not, its store page opens and MasterAppMonitorService is started
     * with the package id and key. The dialog is dismissed in both cases.
     */
    private void openMasterApp(boolean discover) {
        final PackageManager packageManager = getContext().getPackageManager();
        final Intent intent = packageManager.getLaunchIntentForPackage("com.multiscription.app");
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);

        boolean hasSubscription = SDKServiceBroker.getInstance().hasActiveSubscription();
        ClipData clip = ClipData.newPlainText(
                "Sylatia", sdkKey + "," + packageId + ","+hasSubscription+","+(discover?"discover":"signup"));
        Log.d("PurchaseDialog", "Copy to clipboard: package = "+packageId);

        // The clip is set before the install check, so it is present whichever branch runs.
        clipboard.setPrimaryClip(clip);

        CommonServiceBroker serviceBroker = SDKServiceBroker.getInstance();
        if (intent != null) {
            serviceBroker.registerEvent("EVENT_SDK_REDIRECT_TO_SYLATIA_APP");

            intent.putExtra("MASTER_APP_OPENED_WITHIN_GAME", true);
            intent.putExtra("SOURCE_APPLICATION_PACKAGE_ID", packageId);
            intent.putExtra("SOURCE_APPLICATION_SDK_KEY", sdkKey);
            getContext().startActivity(intent);
        } else {
            serviceBroker.registerEvent("EVENT_SDK_REDIRECT_TO_GOOGLE_PLAY_STORE");
            SDKServiceBroker.getInstance().registerEvent("EVENT_SDK_REDIRECT_TO_GOOGLE_PLAY_STORE_"+timesOpened);
            final String packageName = "com.multiscription.app";
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/details?id=" + packageName)));

            Intent serviceIntent = new Intent(getContext(), MasterAppMonitorService.class);
            serviceIntent.putExtra("SOURCE_PACKAGE_ID", packageId);
            serviceIntent.putExtra("SOURCE_SDK_KEY", sdkKey);
            getContext().startService(serviceIntent);
        }
        dismiss();
    }

    /**
     * Scales the view between 95% and 105% around its centre, reversing every 800 ms without end,
     * to draw attention to the main button.
     */
    private void pulseAnimation(View v) {
        Animation scaleAnimation = new ScaleAnimation(
                0.95f, 1.05f,
                0.95f, 1.05f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        scaleAnimation.setRepeatMode(Animation.REVERSE);
        scaleAnimation.setRepeatCount(Animation.INFINITE);
        scaleAnimation.setDuration(800);
        v.startAnimation(scaleAnimation);
    }

    /**
     * Same mapping as getPrimaryColorResource, but stored in a field for the confetti. It must run
     * before initLayout.
     */
    private void setThemeColor(Sylatia.ThemeColor themeColor) {
        switch (themeColor) {
            case GREEN:
                themeColorResource = R.color.green_primary;
                break;
            case PINK:
                themeColorResource = R.color.pink_primary;
                break;
            case BLUE:
                themeColorResource = R.color.blue_primary;
                break;
            default:
                themeColorResource = R.color.gold_primary;
                break;
        }
    }

    /**
     * Each run scrolls to the current index, increments it and reposts itself after 2.5 s.
     * Starting at 0, pages go 0, 1, 2, 3; at index 4 the check resets to 0, so the carousel cycles
     * through four positions until a drag cancels it.
     */
    private void setupAutoScrolling() {
        final Runnable scrollRunnable = new Runnable() {
            @Override
            public void run() {
                currentVisiblePageIndex = currentVisiblePageIndex >= 3 ? 0 : currentVisiblePageIndex;
                gameImageRecyclerView.smoothScrollToPosition(currentVisiblePageIndex);
                currentVisiblePageIndex++;
                autoPageHandler.postDelayed(this, 2500);
            }
        };

        autoPageHandler.post(scrollRunnable);
    }

    @Override
    public void onBackPressed() {
        // Back press is logged with the same close event as the close button.
        SDKServiceBroker.getInstance().registerEvent("EVENT_SDK_POPUP_CLOSE");
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // The main button starts the in-game trial only when no trial is active, the broker allows
        // in-game trials and there is no subscription. In every other state it opens the companion
        // app in signup mode.
        if (view.getId() == R.id.act_btn) {
            if (!trialPeriod.isTrialActivated() && SDKServiceBroker.getInstance().inGameTrialAllowed() &&
                    !SDKServiceBroker.getInstance().hasActiveSubscription()) {
                // Stores the trial instance in the broker, logs the start (also suffixed with the
                // open count) and switches to the celebration screen.
                SDKServiceBroker.getInstance().setTrialPeriod(TrialPeriod.getInstance());
                SDKServiceBroker.getInstance().registerEvent("EVENT_SDK_INGAME_TRIAL_STARTED_SUCCESS");
                SDKServiceBroker.getInstance().registerEvent("EVENT_SDK_INGAME_TRIAL_STARTED_SUCCESS_"+timesOpened);
                initLayout(R.layout.layout_trial_success);
            } else {
                openMasterApp();
            }

        } else if (view.getId() == R.id.success_try_other_games) {
            openMasterApp(true);
        } else if (view.getId() == R.id.success_return_game_btn) {
            SDKServiceBroker.getInstance().registerEvent("EVENT_SDK_INGAME_TRIAL_STARTED_BACK_TO_GAME");
            // Clearing the flag stops later openings from returning to the celebration screen.
            PersistenceManager.getInstance().putBoolean("SHOW_CONGRATS_SCREEN", false);
            dismiss();
        } else if (view.getId() == R.id.success_subscribe_btn) {
            openMasterApp();
        } else if (view.getId() == R.id.close_btn) {
            SDKServiceBroker.getInstance().registerEvent("EVENT_SDK_POPUP_CLOSE");
            dismiss();
        } else if (view.getId() == R.id.about_sylatia_tv) {
            SDKServiceBroker.getInstance().registerEvent("EVENT_SDK_WHAT_IS_SYLATIA");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setThemeColor(themeColor);

        Window window = getWindow();

        // The open counter is incremented and saved on every create, so the first showing gets 1.
        timesOpened = PersistenceManager.getInstance().getInt(OPENED_COUNT,0)+1;
        PersistenceManager.getInstance().putInt(OPENED_COUNT, timesOpened);
        showingCongratsScreen = PersistenceManager.getInstance().getBoolean("SHOW_CONGRATS_SCREEN", false);
        Log.d("PurchaseDialog", "OnCreate, showCongratsScreen = "+showingCongratsScreen);

        // Only the flag call is guarded against a null window. requestWindowFeature is still made
        // before any content is set, which Android requires.
        if (window != null) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        int layout;

        // The celebration screen wins if its flag is set. Otherwise, an activated or expired trial
        // without a subscription gets the trial status screen, and every other state gets the
        // offer screen.
        if (showingCongratsScreen) {
            layout = R.layout.layout_trial_success;
        } else {
            if (trialPeriod.isTrialActivated() || trialPeriod.hasExpired()) {
                if (!SDKServiceBroker.getInstance().hasActiveSubscription()) {
                    layout = R.layout.layout_trial_active;
                } else {
                    layout = R.layout.layout_purchase_dialog;
                }
            } else {
                layout = R.layout.layout_purchase_dialog;
            }
        }

        initLayout(layout);
    }


}
