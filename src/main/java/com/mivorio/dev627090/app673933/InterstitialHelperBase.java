package com.mivorio.dev627090.app673933;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Base class for all interstitial ad helpers.  Sub-classes report their state so that a pending
 * action is run at the right point of the ad's lifecycle.
 */
@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public abstract class InterstitialHelperBase
{
    /**
     * Static field storing the application context.  This makes the context available to
     * subclasses.
     */
    static Context appContext;

    /**
     * Boolean flag for the audio playback state
     */
    static boolean isAudioPlaying;

    /**
     * Boolean flag, when true the broadcast receiver captures the item of the next paused state
     */
    static boolean awaitingItem;

    /**
     * Object used to capture details of the currently broadcast audio item.  This value is written
     * by the broadcast receiver
     */
    static AudioItem currentItem;

    /**
     * Private field used to track any registered {@link AudioServiceReceiver} object
     */
    private static AudioServiceReceiver audioReceiver;

    /**
     * If true then this helper is active (default).
     */
    boolean enabled = true;

    /**
     * Private field used to store the action that must be executed at the point chosen by
     * {@link #getState()}
     */
    private Runnable pendingAction;

    /**
     * Static method called to register the audio broadcast receiver, if not registered yet.
     *
     * @param context A valid context, cannot be null
     */
    static void registerReceiver(final Context context) {
        // The null check keeps the receiver registered at most once, however many helpers call
        // this method.
        if (InterstitialHelperBase.audioReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            InterstitialHelperBase.audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(InterstitialHelperBase.audioReceiver, filter);
        }
    }

    /**
     * Static method, call to unregister the audio broadcast receiver.
     *
     * @param context A valid context, cannot be null
     */
    static void unregisterReceiver(final Context context) {
        if (InterstitialHelperBase.audioReceiver != null) {
            try {
                // Android throws IllegalArgumentException when the receiver is not registered with
                // this context. The field is cleared either way, so a later registerReceiver call
                // registers a new receiver.
                context.unregisterReceiver(InterstitialHelperBase.audioReceiver);
            } catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }

            InterstitialHelperBase.audioReceiver = null;
        }
    }

    /**
     * Sub-classes must override this method to return their current running state
     *
     * @return Sub-classes should return a value matching one of {@link ActionTiming}
     */
    protected abstract int getState();

    /**
     * Sub-classes should override this method to inform the base class if an ad is ready to show.
     *
     * @return Boolean true if an ad is ready or false otherwise.
     */
    protected abstract boolean isReady(Activity activity);

    /**
     * Attempt to display an interstitial ad.  Sub-classes should override {@link #showAd} to handle
     * logic for a specific network.
     *
     * @param activity The activity displaying the ad, must be visible on screen
     * @param action The action to run, at a point depending on {@link #getState()}
     * @return Boolean true if an ad is displayed, false if the action has been taken immediately.
     */
    public final boolean show(Activity activity, final Runnable action) {
        // The action is stored first because runPendingAction only reads this field.
        this.pendingAction = action;
        final int state = getState();

        // With BEFORE_SHOW the action runs before the ad is shown. runPendingAction clears it, so
        // the later branch cannot run it a second time.
        if (state == ActionTiming.BEFORE_SHOW) {
            runPendingAction();
            AdManager.onInterstitialComplete();
        }

        boolean shown = showAd(activity);
        // The state is read again rather than reusing the earlier value, so any state change made
        // inside showAd counts. With ON_FINISH or ON_FINISH_OR_FAILURE and a shown ad, the action
        // waits for onAdFinished or onAdFailed.
        if (!shown || getState() == ActionTiming.AFTER_SHOW) {
            runPendingAction();
            AdManager.onInterstitialComplete();
        }

        return shown;
    }

    /**
     * Sub-classes should override this method to inform the base class if an ad has been loaded and
     * is ready to show.
     *
     * @return Boolean true if an ad is loaded or false if no ad has been loaded
     */
    protected abstract boolean isAdLoaded();

    /**
     * Sub-classes should override this method to display an interstitial ad.
     *
     * @param activity The activity for the displaying the ad, must be visible on screen
     * @return Boolean true if an ad is displayed, false if the pending action must be taken
     * immediately.
     */
    protected abstract boolean showAd(Activity activity);

    /**
     * Optional hook for sub-classes, empty by default
     *
     * @param activity Current foreground activity
     */
    protected void onPreShow(final Activity activity) {
    }

    /**
     * Protected method called when an ad is dismissed
     */
    protected final void onAdFinished() {
        final int state = getState();

        if (state == ActionTiming.ON_FINISH || state == ActionTiming.ON_FINISH_OR_FAILURE) {
            runPendingAction();
        }

        AdManager.onInterstitialComplete();
    }

    /**
     * Protected method to be called when an ad fails to load
     */
    protected final void onAdFailed() {
        // With plain ON_FINISH a failure leaves the action pending, and the next show call
        // replaces it.
        if (getState() == ActionTiming.ON_FINISH_OR_FAILURE) {
            runPendingAction();
        }

        AdManager.onInterstitialComplete();
    }

    /**
     * Method called to run any pending action.  If no action is pending then nothing is executed.
     * Calling this method clears any pending action
     */
    private void runPendingAction() {
        // The field is cleared only after run returns. If the action throws, it stays pending.
        if (this.pendingAction != null) {
            this.pendingAction.run();
            this.pendingAction = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @SuppressWarnings("deprecation")
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reject null or incoming intents not related to audio.
            if (intent != null && "com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                // Extract the state
                String stateName = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.STATE");
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the extra is missing.
                if (stateName == null) {
                    return;
                }
                AudioService.PlaybackState state;
                try {
                    state = AudioService.PlaybackState.valueOf(stateName);
                } catch (IllegalArgumentException e) {
                    return;
                }

                // Capture the current item when playback is paused
                switch (state) {
                    case Paused:
                        // Only the first Paused broadcast after awaitingItem is set captures the
                        // item. Later pauses leave currentItem unchanged until the flag is set
                        // again.
                        if (InterstitialHelperBase.awaitingItem) {
                            InterstitialHelperBase.currentItem = intent.getParcelableExtra("com.mivorio.dev627090.app673933.extra.CURRENT_ITEM");
                            InterstitialHelperBase.awaitingItem = false;
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }
}
