/*
 * Checks Playlist's navigation and shuffling, the reading of remote playlists, and the playlist
 * manager service. playlist(n) builds n asset items under one name. The expander test reads files
 * served by a local TestServer. The manager test starts Audio199643_PlaylistManager through a Host
 * and collects the STATUS extra of each PLAYLIST_NOT_LOADED broadcast, so each assertion reads the
 * status of the next load that was not fresh.
 */
package com.mivorio.dev627090.app673933;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    /**
     * Items get titles t0 to t(n-1) and uris u0 to u(n-1), so two lists of the same size have the
     * same order.
     */
    private static Playlist playlist(int size) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            items.add(new AudioItem("t" + i, "u" + i, "", AudioItem.TrackType.ASSET));
        }
        return new Playlist("Screen/list", items);
    }

    @Test
    public void advanceFollowsTheRepeatMode() {
        Playlist playlist = playlist(2);
        playlist.setCurrentIndex(1);
        // Before a repeat mode is set, completing the last track does not advance, and the index
        // stays at 1.
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from the last index, 1, to 0, and previous wraps back from 0 to 1.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the current track when it completes, leaving the index at 1.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        // A manual advance ignores ONE_TRACK and moves on, but it does not wrap past the last
        // track; previous stops at index 0 in the same way.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertTrue(playlist.previous());
        assertFalse(playlist.previous());
    }

    @Test
    public void shufflePlaysEveryTrackOnceInItsOwnOrder() {
        Playlist playlist = playlist(20);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Comparing against a fresh list of 20 checks that the shuffle changed the order.
        playlist.shuffle();
        assertFalse(playlist.hasSameOrder(playlist(20)));
        // played marks each index reached, and a repeated index fails at once; with 20 successful
        // advances, every track is reached exactly once.
        boolean[] played = new boolean[20];
        int count = 0;
        while (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            assertFalse(played[playlist.getCurrentIndex()]);
            played[playlist.getCurrentIndex()] = true;
            count++;
        }
        assertEquals(20, count);
    }

    @Test
    public void expanderReadsM3uAndPlsAndFailsOnAnUnreachablePlaylist() throws Exception {
        try (TestServer server = new TestServer().screen("Rules")) {
            // The expected title "Rules Live", rather than the "Given" passed in, shows that a
            // title in the file takes precedence; M3U and PLS must give the same single entry.
            List<AudioItem> m3u = Playlist.PlaylistExpander.readRemotePlaylist("http://localhost:38089/playlists/Rules.m3u", "Given", "d");
            List<AudioItem> pls = Playlist.PlaylistExpander.readRemotePlaylist("http://localhost:38089/playlists/Rules.pls", "Given", "d");
            // A stream URL with a query string must keep its ?sid=1 part intact.
            server.page("/playlists/query.m3u", "audio/x-mpegurl", "#EXTM3U\nhttp://localhost:38089/streams/Rules?sid=1\n");
            assertEquals("http://localhost:38089/streams/Rules?sid=1", Playlist.PlaylistExpander.readRemotePlaylist("http://localhost:38089/playlists/query.m3u", "Given", "d").get(0).uri);
            for (List<AudioItem> streams : Arrays.asList(m3u, pls)) {
                assertEquals(1, streams.size());
                assertEquals("Rules Live", streams.get(0).title);
                assertEquals("http://localhost:38089/streams/Rules", streams.get(0).uri);
                // Entries read from a remote playlist are typed as live streams.
                assertTrue(streams.get(0).type.isLiveStream());
            }
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Rules/list", "Rules");
            // The arrays are parallel, one entry per index: a local asset, and a remote playlist
            // the server does not have.
            expander.expand(new String[]{"a.ogg", "http://localhost:38089/playlists/missing.m3u"}, new String[]{"A", "B"}, new String[]{"", ""}, new String[]{"ASSET", "PLAYLIST"});
            // One unreadable playlist makes build return null for the whole list, even though the
            // asset entry was fine.
            assertNull(expander.build());
        }
    }

    @Test
    public void managerReportsAMissingStaleOrUnreadablePlaylistFileAsNotLoaded() throws Exception {
        Host host = new Host();
        List<String> statuses = new ArrayList<>();
        RuntimeEnvironment.getApplication().registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                statuses.add(intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS"));
            }
        }, new android.content.IntentFilter("com.mivorio.dev627090.app673933.Audio199643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"));

        // 86400000 ms is one day; with no file saved yet, the load still reports NOT_FOUND.
        load(host, 86400000L);
        host.settle(() -> statuses.size() == 1);
        assertEquals("NOT_FOUND", statuses.get(0));

        // titles past the reader's first 8 KB, in characters of more than one byte
        Playlist saved = playlist(2);
        // A euro sign takes three bytes in UTF-8, so 3000 of them come to 9000 bytes, past 8192.
        saved.getItem(0).title = "\u20ac".repeat(3000);
        // Saves under the file name the manager is given, then waits 20 ms so the file is older
        // than the 10 ms maximum age and the load reports STALE.
        new Playlist.PlaylistLoader(saved).save(RuntimeEnvironment.getApplication(), "Audio199643_playlist.json");
        Thread.sleep(20);
        load(host, 10L);
        host.settle(() -> statuses.size() == 2);
        assertEquals("STALE", statuses.get(1));

        // Reading the same file back directly shows that a stale file still loads whole, long
        // title included.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(RuntimeEnvironment.getApplication(), "Audio199643_playlist.json");
        Playlist loaded = loader.getPlaylist(RuntimeEnvironment.getApplication());
        assertEquals(2, loaded.size());
        assertEquals(saved.getItem(0).title, loaded.getItem(0).title);

        try (java.io.FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("Audio199643_playlist.json", 0)) {
            // A lone brace is not valid JSON, so the next load reports ERROR_LOADING rather than
            // NOT_FOUND.
            out.write('{');
        }
        load(host, 86400000L);
        host.settle(() -> statuses.size() == 3);
        assertEquals("ERROR_LOADING", statuses.get(2));
    }

    private static void load(Host host, long maxAge) {
        // An explicit intent with the LOAD action, so Host.start delivers it to the manager class.
        Intent intent = new Intent("com.mivorio.dev627090.app673933.Audio199643.PlaylistManager.action.LOAD", null, RuntimeEnvironment.getApplication(), Audio199643_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199643_playlist.json");
        // Passed as a long; a file older than this many milliseconds loads as STALE.
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        RuntimeEnvironment.getApplication().startService(intent);
    }
}
