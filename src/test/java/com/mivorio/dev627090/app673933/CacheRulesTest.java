/*
 * Tests AudioCacheService through a shared Host. One test starts downloads from a local test
 * server and waits for the cache's ERROR broadcasts. The other switches the cache between two map
 * files and checks that an item's state survives the switch. Host.settle delivers started intents
 * and runs the main looper, so the service's work finishes before each assertion.
 */
package com.mivorio.dev627090.app673933;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {

    private final Host host = new Host();
    /**
     * Comes from the Host, so it is the same instance that bound and started intents reach.
     */
    private final AudioCacheService cache = host.service(AudioCacheService.class);

    @Test
    public void aWebPageOrAServerErrorEndsTheDownloadInError() throws Exception {
        // Robolectric's external storage is marked as mounted before any download starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        List<String> errors = new ArrayList<>();
        // Each ERROR broadcast adds its FILE extra, so the size of the list counts the failed
        // downloads.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.mivorio.dev627090.app673933.extra.FILE"));
            }
        }, new IntentFilter("com.mivorio.dev627090.app673933.AudioCache.broadcast.ERROR"), Context.RECEIVER_NOT_EXPORTED);
        try (TestServer server = new TestServer()) {
            // An HTML page served under an .ogg name: the download must end in ERROR and leave
            // nothing cached.
            server.page("/page.ogg", "text/html; charset=utf-8", "<html>sign in first</html>");
            cache.startDownload("http://localhost:38089/page.ogg", false, false);
            // Waits for the first error broadcast instead of sleeping for a fixed time.
            host.settle(() -> errors.size() == 1);
            assertEquals(CacheItem.CacheState.ERROR, cache.getStatus("http://localhost:38089/page.ogg"));
            assertFalse(cache.isCached("http://localhost:38089/page.ogg"));

            // A path the server has no page for is the server-error case, and it must also end in
            // ERROR.
            cache.startDownload("http://localhost:38089/missing.ogg", false, false);
            host.settle(() -> errors.size() == 2);
            assertEquals(CacheItem.CacheState.ERROR, cache.getStatus("http://localhost:38089/missing.ogg"));
        }
    }

    @Test
    public void theMapIsSavedAndLoadedAgainWhenAnotherMapIsAskedFor() {
        cache.playItem("first.dat");
        host.settle();
        // Marks the item as downloaded in the first map.
        cache.setDownloaded("http://host/a.ogg", true);
        cache.setStatus("http://host/a.ogg", CacheItem.CacheState.DOWNLOADED);

        cache.playItem("second.dat");
        host.settle();
        // The second map starts without the item, which shows the two maps are kept apart.
        assertFalse(cache.hasItem("http://host/a.ogg"));

        cache.playItem("first.dat");
        host.settle();
        // Switching back reloads the saved first map together with the item's state and cached
        // flag.
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus("http://host/a.ogg"));
        assertEquals(true, cache.isCached("http://host/a.ogg"));
    }
}
