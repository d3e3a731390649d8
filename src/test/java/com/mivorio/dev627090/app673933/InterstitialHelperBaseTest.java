/*
 * Tests InterstitialHelperBase through Helper, a subclass whose state and ad outcome are fixed by
 * its constructor. Every showAd call and every run of the pending action is recorded in a shared
 * log, so their order can be asserted as a string. A second test sends a paused-state broadcast to
 * the static receiver and checks that only the first pause after awaitingItem is set fills
 * currentItem.
 */
package com.mivorio.dev627090.app673933;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {

    /**
     * Shared by every Helper in a test; show() clears it first, while the ad callbacks used below
     * append to it without clearing.
     */
    private final List<String> log = new ArrayList<>();

    /** An ad network whose ads show when asked, or fail to */
    private class Helper extends InterstitialHelperBase {
        final int timing;
        final boolean shows;

        Helper(int timing, boolean shows) {
            this.timing = timing;
            this.shows = shows;
        }

        @Override
        protected int getState() {
            // Returns the ActionTiming value, so timing decides when show runs the pending action.
            return timing;
        }

        @Override
        protected boolean isReady(Activity activity) {
            // isReady, isAdLoaded and showAd all follow shows, so the ad is either fully available
            // or fails to show.
            return shows;
        }

        @Override
        protected boolean isAdLoaded() {
            return shows;
        }

        @Override
        protected boolean showAd(Activity activity) {
            log.add("ad");
            return shows;
        }

        String show() {
            log.clear();
            // Passes a null activity, which the Helper's overrides never read.
            show(null, () -> log.add("action"));
            // The log is joined in call order, for example "action,ad" when the action ran before
            // the ad.
            return String.join(",", log);
        }
    }

    @Test
    public void thePendingActionRunsAtItsTiming() {
        // BEFORE_SHOW runs the action before showAd and AFTER_SHOW runs it right after. ON_FINISH
        // with an ad that fails to show runs it straight after the failed showAd.
        assertEquals("action,ad", new Helper(ActionTiming.BEFORE_SHOW, true).show());
        assertEquals("ad,action", new Helper(ActionTiming.AFTER_SHOW, true).show());
        assertEquals("ad,action", new Helper(ActionTiming.ON_FINISH, false).show());

        Helper onFinish = new Helper(ActionTiming.ON_FINISH, true);
        // When the ad does show, ON_FINISH holds the action back until a callback arrives.
        assertEquals("ad", onFinish.show());
        // A failure does not release an ON_FINISH action; only onAdFinished does.
        onFinish.onAdFailed();
        assertEquals("ad", String.join(",", log));
        onFinish.onAdFinished();
        assertEquals("ad,action", String.join(",", log));

        Helper onFailure = new Helper(ActionTiming.ON_FINISH_OR_FAILURE, true);
        assertEquals("ad", onFailure.show());
        // ON_FINISH_OR_FAILURE releases the action on a failure as well.
        onFailure.onAdFailed();
        assertEquals("ad,action", String.join(",", log));
    }

    @Test
    public void theReceiverCapturesTheItemOfTheNextPause() {
        // The receiver is static, so it is registered once on the application and unregistered at
        // the end.
        InterstitialHelperBase.registerReceiver(RuntimeEnvironment.getApplication());
        AudioItem item = new AudioItem("Bell", "bell.ogg", "", AudioItem.TrackType.ASSET);
        InterstitialHelperBase.currentItem = null;
        // Setting awaitingItem arms the receiver for the next pause.
        InterstitialHelperBase.awaitingItem = true;
        Intent paused = new Intent("com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED");
        paused.addCategory(Intent.CATEGORY_DEFAULT);
        paused.putExtra("com.mivorio.dev627090.app673933.extra.STATE", "Paused");
        paused.putExtra("com.mivorio.dev627090.app673933.extra.CURRENT_ITEM", item);
        RuntimeEnvironment.getApplication().sendBroadcast(paused);
        // Runs the main looper so the broadcast is delivered before the assertion.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("Bell", InterstitialHelperBase.currentItem.title);

        InterstitialHelperBase.currentItem = null;
        RuntimeEnvironment.getApplication().sendBroadcast(paused);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // A second, identical pause leaves currentItem null, so one arming captures only one item.
        assertNull(InterstitialHelperBase.currentItem);
        InterstitialHelperBase.unregisterReceiver(RuntimeEnvironment.getApplication());
    }
}
