/*
 * Drives every playlist screen of the app through its real views under Robolectric, once per
 * screen name, and checks what the playback, cache and other host services do in response. Each
 * run builds a TestServer for the screen before the activity is set up, and a Host whose services
 * the helpers query, so the activity and the assertions see the same AudioService and
 * AudioCacheService. Rows are found by laying the RecyclerView out by hand. Context-menu jobs run
 * by building a row's context menu and passing the matching item to onContextItemSelected. After
 * most clicks a test waits on host.settle with a condition, so its asserts run only once the
 * expected state is reached.
 */
package com.mivorio.dev627090.app673933;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileDescriptor;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/**
 * Runs every job of each playlist screen the way a listener does: through the screen's views,
 * menus and context menus, with the services the host runs.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    /**
     * The runner builds one test instance per entry and passes its single value to the
     * constructor; the "{0}" name labels each run with the screen name. Each value must be the
     * simple name of an Activity subclass in this test's package, since open() loads the class by
     * that name: a missing class fails with ClassNotFoundException and a non-activity with
     * ClassCastException.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {"Audio199643"},
                {"Audio199646"},
                {"Audio199649"},
                {"Audio199652"},
                {"Audio199655"},
                {"Audio199656"},
                {"Audio199658"},
                {"Audio199660"},
                {"Audio199662"},
                {"Audio199666"},
                {"Audio199671"},
                {"Audio199673"},
                {"Audio199675"},
                {"Audio199677"},
                {"Audio199679"},
                {"Audio199681"},
                {"Audio199687"},
                {"Audio199689"},
                {"Audio199691"},
                {"Audio199693"},
                {"Audio199694"},
                {"Audio199695"},
                {"Audio199697"},
                {"Audio199703"},
                {"Audio199705"},
                {"Audio199706"},
                {"Audio199708"},
                {"Audio199710"},
                {"Audio199647"},
                {"Audio199669"},
                {"Audio199699"},
        });
    }

    /** Screens whose track info of a file shows no tags */
    private static final java.util.Set<String> SHOW_NO_TAGS = new java.util.HashSet<>(Arrays.asList("Audio199666", "Audio199681", "Audio199687", "Audio199689", "Audio199691", "Audio199695", "Audio199703", "Audio199706", "Audio199708", "Audio199710"));

    /**
     * The screen under test also names its string-array resource, its playlist paths on the test
     * server and its live row's title.
     */
    private final String screen;
    private TestServer server;
    /**
     * The host lives for the whole test while activities come and go, so the service state checked
     * after a reopen is the one set before it.
     */
    private Host host;
    /**
     * Replaced on every reopen; the activity field must be reassigned with it, because every
     * helper reads views from activity.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public ScreenJobsTest(String screen) {
        this.screen = screen;
    }

    /**
     * The server is set up for the screen before the activity is created, so it is already in
     * place for the screen's first load. The wait ends only once the adapter has rows and row 0
     * has a bound view, which every test relies on.
     */
    @Before
    public void open() throws Exception {
        server = new TestServer().screen(screen);
        host = new Host();
        controller = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class)).setup();
        activity = controller.get();
        host.settle(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() > 0 && row(0) != null);
    }

    /**
     * JUnit runs this after every test, failing ones too, so each screen's run starts with a new
     * server.
     */
    @After
    public void close() {
        server.close();
    }

    private RecyclerView recycler() {
        return activity.findViewById(R.id.recycler);
    }

    /**
     * Measures the list at exactly 480 by 2000 pixels and lays it out, because RecyclerView binds
     * view holders only during layout; without this step findViewHolderForAdapterPosition finds
     * nothing. A position with no bound holder, such as a row below the 2000-pixel height, gives
     * null, and callers that use the result directly then throw NullPointerException.
     */
    private View row(int position) {
        RecyclerView recycler = recycler();
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        return holder != null ? holder.itemView : null;
    }

    private AudioService audio() {
        return host.service(AudioService.class);
    }

    private String text(int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    /**
     * Has the row's view fill a fresh ContextMenuBuilder through its context-menu creation, then
     * matches items by their visible title; contentEquals is needed because a title is a
     * CharSequence. It throws AssertionError when no item has that title, so a call whose result
     * is ignored still checks that the menu offers the item.
     */
    private MenuItem contextItem(int position, int titleId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (activity.getString(titleId).contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no context menu item " + activity.getString(titleId));
    }

    @Test
    public void listShowsTheTracksWithTheRemotePlaylistExpanded() {
        RecyclerView.Adapter<?> adapter = recycler().getAdapter();
        // The expected titles come from the screen's own string array, found by the name screen +
        // "_track_titles", so each screen needs that resource and the row count must equal its
        // length.
        String[] titles = activity.getResources().getStringArray(activity.getResources().getIdentifier(screen + "_track_titles", "array", activity.getPackageName()));
        assertEquals(titles.length, adapter.getItemCount());
        assertEquals(titles[0], ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        // The last row is titled screen + " Live"; later tests reach that row through lastRow().
        assertEquals(screen + " Live", ((TextView) row(titles.length - 1).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        row(0).performClick();
        host.settle(() -> audio().isPlaying());
        assertEquals(audio().getCurrentItem().title, text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        // A 60000 ms duration sets the seek bar maximum to 60000 and formats as 1:00.
        assertEquals(60000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("1:00", text(R.id.time_total));

        activity.findViewById(R.id.pause).performClick();
        host.settle(() -> audio().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        activity.findViewById(R.id.play).performClick();
        host.settle(() -> audio().isPlaying());

        activity.findViewById(R.id.next).performClick();
        host.settle(() -> audio().isPlaying() && audio().getPlaylist().getCurrentIndex() == 1);
        assertEquals(audio().getPlaylist().getItem(1).title, text(R.id.track_title));

        activity.findViewById(R.id.prev).performClick();
        host.settle(() -> audio().isPlaying() && audio().getPlaylist().getCurrentIndex() == 0);

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it, asking for
        // 30000 ms. The position is only required to be at least that much because playback goes
        // on after the seek, and 30000 ms shows as 0:30 in the first four characters.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.settle();
        assertTrue(audio().getPosition() >= 30000);
        assertEquals("0:30", text(R.id.time_current).substring(0, 4));

        // a pause while the next track is still preparing holds once it is prepared
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 1000));
        // The provider set just above gives every later source a 60000 ms duration and a 1000 ms
        // preparation delay. Pause is therefore clicked while the next track is still preparing,
        // with no settle in between.
        activity.findViewById(R.id.next).performClick();
        activity.findViewById(R.id.pause).performClick();
        host.settle();
        // Advancing the main looper by one second covers the 1000 ms preparation delay, so the
        // track finishes preparing and the earlier pause must then hold it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.settle();
        assertTrue(audio().isPaused() && audio().hasTrack());

        // Stop is an options-menu item rather than a button; after it the play button shows again.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle(() -> audio().isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void reopeningTheScreenWhileItPlaysShowsTheTrackPlaying() {
        row(0).performClick();
        host.settle(() -> audio().isPlaying());
        // Only the activity is torn down while the host's service keeps playing, so the new
        // activity of the same class has to show the playback it finds.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(activity.getClass()).setup();
        activity = controller.get();
        host.settle(() -> activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals(audio().getCurrentItem().title, text(R.id.track_title));
        assertTrue(audio().isPlaying());
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        row(1).performClick();
        host.settle(() -> audio().isPlaying());
        shadowOf(activity).clickMenuItem(R.id.share);
        // getNextStartedActivity returns the intent the activity started, so the share must start
        // an ACTION_SEND intent itself, with the now-playing text in EXTRA_TEXT.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(activity.getString(R.string.listening_to, audio().getNowPlayingText()), sent.getStringExtra(Intent.EXTRA_TEXT));

        activity.onContextItemSelected(contextItem(0, R.string.audio_context_menu_share));
        sent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(sent);
        // Formatting listening_to with an empty argument leaves only its fixed text, so this check
        // holds whichever track row 0 is, provided the argument ends the string.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.listening_to, "")));
    }

    @Test
    public void shuffleAndRepeatChangeModeIndicatorAndKeepIt() {
        row(0).performClick();
        host.settle(() -> audio().isPlaying());
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        // The filter before any change stands for an inactive indicator; each later state is
        // compared against it rather than against a known color.
        ColorFilter inactive = shuffle.getColorFilter();

        shuffle.performClick();
        host.settle();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        assertNotEquals(inactive, shuffle.getColorFilter());
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

        // Two clicks on the repeat indicator step the mode from OFF to ONE_TRACK and then to
        // ALL_TRACKS.
        repeat.performClick();
        host.settle();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
        assertNotEquals(inactive, repeat.getColorFilter());
        repeat.performClick();
        host.settle();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        host.settle();
        assertEquals(Playlist.RepeatMode.OFF, audio().getRepeatMode());
        // These two menu clicks are settled together; the last modes set are repeat ONE_TRACK and
        // shuffle SEQUENTIAL, which the reopened screen must show.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        host.settle();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getShuffleMode());

        // the modes are stored: the screen opened again shows them
        reopen();
        assertEquals(inactive, ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertNotEquals(inactive, ((ImageView) activity.findViewById(R.id.indicator_repeat)).getColorFilter());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
    }

    /**
     * The old activity's teardown is settled before the next one is built, then the wait for rows
     * matches open(). The new activity replaces the field that every helper reads.
     */
    private void reopen() {
        controller.pause().stop().destroy();
        host.settle();
        controller = Robolectric.buildActivity(activity.getClass()).setup();
        activity = controller.get();
        host.settle(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() > 0 && row(0) != null);
    }

    @Test
    public void refreshExpandsTheRemotePlaylistAgainAndTheNextStartLoadsTheSavedOne() {
        // Requests are counted for both the .m3u and the .pls path because a screen may fetch
        // either format; only their sum is compared.
        int fetched = server.requests("/playlists/" + screen + ".m3u") + server.requests("/playlists/" + screen + ".pls");
        server.screen(screen.replace("Audio", "Renamed"));
        // Both new playlist bodies list two streams, and the list is expected to grow by exactly
        // one row.
        server.page("/playlists/" + screen + ".m3u", "audio/x-mpegurl", "#EXTINF:-1,Second Live\nhttp://localhost:38089/streams/a\n#EXTINF:-1,Third Live\nhttp://localhost:38089/streams/b\n");
        server.page("/playlists/" + screen + ".pls", "audio/x-scpls", "[playlist]\nFile1=http://localhost:38089/streams/a\nTitle1=Second Live\nFile2=http://localhost:38089/streams/b\nTitle2=Third Live\n");
        int count = recycler().getAdapter().getItemCount();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.settle(() -> recycler().getAdapter().getItemCount() == count + 1);
        // The refresh made exactly one more playlist request.
        assertEquals(fetched + 1, server.requests("/playlists/" + screen + ".m3u") + server.requests("/playlists/" + screen + ".pls"));

        reopen();
        // After reopening, the row count still reflects the refreshed playlist and the request
        // count is unchanged, so the reopened screen loaded the saved playlist without fetching.
        assertEquals(count + 1, recycler().getAdapter().getItemCount());
        assertEquals(fetched + 1, server.requests("/playlists/" + screen + ".m3u") + server.requests("/playlists/" + screen + ".pls"));
    }

    /**
     * This gives -1 on an empty list; open() waits for rows, so that does not arise here.
     */
    private int lastRow() {
        return recycler().getAdapter().getItemCount() - 1;
    }

    /**
     * Searches the service's playlist and uses the index found as the adapter position, which
     * holds only while the list shows the playlist in the same order. It throws AssertionError
     * when the screen has no track of that type, which fails the test for that screen.
     */
    private int firstRowOf(AudioItem.TrackType type) {
        Playlist playlist = audio().getPlaylist();
        for (int i = 0; i < playlist.size(); i++) {
            if (playlist.getItem(i).type == type) {
                return i;
            }
        }
        throw new AssertionError("no " + type + " track");
    }

    @Test
    public void contextMenuSetsTheTrackAsRingtoneNotificationOrAlarm() {
        // External storage is mounted and the write permission granted first, so these cases run
        // with storage available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The three arrays are parallel: index i pairs a menu title with its RingtoneManager type
        // and with the label that the confirmation toast names.
        int[] titles = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] labels = {R.string.ringtone, R.string.notification_sound, R.string.alarm_sound};
        for (int i = 0; i < types.length; i++) {
            activity.onContextItemSelected(contextItem(0, titles[i]));
            String done = activity.getString(R.string.ringtone_set, audio().getPlaylist().getItem(0).title, activity.getString(labels[i]));
            host.settle(() -> done.equals(ShadowToast.getTextOfLatestToast()));
            // Only the prefix is compared, so any entry under MediaStore's external audio
            // collection passes.
            assertTrue(RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]).toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
        }

        activity.onContextItemSelected(contextItem(lastRow(), R.string.audio_context_menu_ringtone));
        // The toast is read with no settle, so the refusal for the live row must be shown during
        // the menu call itself.
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());

        // a remote track that was never downloaded is not on the device
        activity.onContextItemSelected(contextItem(firstRowOf(AudioItem.TrackType.REMOTE), R.string.audio_context_menu_alarm_sound));
        host.settle(() -> activity.getString(R.string.unable_to_set_missing_file, activity.getString(R.string.alarm_sound)).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Opens the track info of a row and waits for the info dialog, or for the progress dialog to
     * go without one.
     *
     * @return the info dialog's content, or null when none is shown.
     */
    private View trackInfo(int position) {
        // Waits until Robolectric's record holds no dialog under id 3; the dialog read next is
        // whichever one ShadowDialog saw last.
        activity.onContextItemSelected(contextItem(position, R.string.audio_context_menu_track_info));
        // Robolectric's removeDialog forgets the dialog without dismissing it
        host.settle(() -> shadowOf(activity).getDialogById(3) == null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog counts as the info dialog only while it is showing and has a
        // title_text view; its scrollview is returned so text(View, int) can read the fields
        // inside it.
        return dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? dialog.findViewById(R.id.scrollview) : null;
    }

    /**
     * Gives null when the view is not VISIBLE, so assertEquals(null, ...) checks that a field is
     * hidden rather than empty.
     */
    private static String text(View view, int id) {
        TextView text = view.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? String.valueOf(text.getText()) : null;
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
        AudioItem item = audio().getPlaylist().getItem(firstRowOf(AudioItem.TrackType.ASSET));
        // The asset's start offset identifies it: the transform turns any descriptor into "asset@"
        // plus its start, so the source built here from an empty FileDescriptor and that offset
        // has the same key as a source opened on the asset.
        long offset = activity.getAssets().openFd(audio().getPlaylist().folder + "/" + item.uri).getStartOffset();
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        DataSource tags = DataSource.toDataSource(new FileDescriptor(), offset, 0);
        // Values registered for that source answer extractMetadata calls for the matching keys.
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Title");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged Artist");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tagged Album");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        View info = trackInfo(firstRowOf(AudioItem.TrackType.ASSET));
        // some screens title the dialog with the tag, others with the playlist's title, or both
        String title = text(info, R.id.title_text);
        assertTrue(title, title.equals("Tagged Title") || title.startsWith(item.title));

        // turned while the info loads, the screen shows its progress dialog again before the
        // playlist is loaded; Robolectric keeps shown dialogs to itself, so the state names it
        activity.onContextItemSelected(contextItem(firstRowOf(AudioItem.TrackType.ASSET), R.string.audio_context_menu_track_info));
        Bundle state = new Bundle();
        // The saved state gets a savedDialogs bundle naming dialog 3, in the form Activity
        // restores managed dialogs from, so the rebuilt activity goes through its dialog-restore
        // path.
        controller.saveInstanceState(state).pause().stop().destroy();
        Bundle dialogs = new Bundle();
        dialogs.putIntArray("android:savedDialogIds", new int[]{3});
        dialogs.putBundle("android:dialog_3", new Bundle());
        state.putBundle("android:savedDialogs", dialogs);
        // The lifecycle is driven step by step instead of with setup(), so that create and
        // restoreInstanceState receive the saved bundle.
        controller = Robolectric.buildActivity(activity.getClass()).create(state).start().restoreInstanceState(state).postCreate(state).resume().visible();
        activity = controller.get();
        host.settle();
        // info still refers to the first dialog's content, captured before the restart, and the
        // checks below read it.
        if (SHOW_NO_TAGS.contains(screen)) {
            // the screen's tag listener shows a title and no tags
            assertEquals(null, text(info, R.id.artist_text));
            return;
        }
        assertEquals("Tagged Artist", text(info, R.id.artist_text));
        assertEquals("Tagged Album", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
    }

    @Test
    public void trackInfoShowsTheShoutcastStatusOfAStream() {
        View info = trackInfo(lastRow());
        assertTrue(text(info, R.id.title_text).contains("Song of the Hour"));
        String status = text(info, R.id.shoutcast_text);
        // The expected texts are formatted from the app's own string resources, so only the
        // numbers are fixed here.
        assertTrue(status.contains(activity.getString(R.string.metadata_status_online)));
        assertTrue(status.contains(activity.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(status.contains(activity.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void trackInfoOfAnUnreachableStreamOrAMissingAssetShowsThePlainTitle() {
        // With this page serving plain HTML, the stream's dialog must fall back to the plain title
        // and hide the status text.
        server.page("/7.html", "text/html", "nothing here");
        AudioItem stream = audio().getPlaylist().getItem(lastRow());
        View info = trackInfo(lastRow());
        assertEquals(stream.title, text(info, R.id.title_text));
        assertEquals(null, text(info, R.id.shoutcast_text));
        ShadowDialog.getLatestDialog().dismiss();
        // Robolectric prepares a dialog only when it creates it, where Android prepares it at
        // every show
        activity.removeDialog(2);

        AudioItem asset = audio().getPlaylist().getItem(firstRowOf(AudioItem.TrackType.ASSET));
        // The uri is changed on the item the playlist returns, pointing the asset row at a file
        // name that the checks below treat as missing.
        asset.uri = "missing.ogg";
        info = trackInfo(firstRowOf(AudioItem.TrackType.ASSET));
        // A null result means no info dialog came up, which is accepted too; when one does, it
        // must show only the title.
        if (info != null) {
            assertEquals(asset.title, text(info, R.id.title_text));
            assertEquals(null, text(info, R.id.artist_text));
        }
    }

    @Test
    public void trackInfoOfAnUnreadableRemoteFileShowsThePlainTitleOrSaysItFailed() {
        int row = firstRowOf(AudioItem.TrackType.REMOTE);
        AudioItem item = audio().getPlaylist().getItem(row);
        // The exception is keyed by a data source made from the URI with empty headers, so it is
        // thrown for a source opened that way.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item.uri, new java.util.HashMap<>()), new IllegalArgumentException("unreadable"));
        View info = trackInfo(row);
        // Either outcome passes: a dialog showing only the title or, with no dialog, some toast.
        if (info != null) {
            assertTrue(text(info, R.id.title_text).startsWith(item.title));
            assertEquals(null, text(info, R.id.artist_text));
        } else {
            assertNotNull(ShadowToast.getTextOfLatestToast());
        }
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /**
     * Mounts storage, starts the chosen context-menu job on the first remote row and waits until
     * the cache holds its URI, which it returns. titleId picks the job, download or prefetch.
     */
    private String download(int titleId) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int row = firstRowOf(AudioItem.TrackType.REMOTE);
        String uri = audio().getPlaylist().getItem(row).uri;
        activity.onContextItemSelected(contextItem(row, titleId));
        host.settle(() -> cache().isCached(uri));
        return uri;
    }

    @Test
    public void downloadStoresTheFileAndTheTrackShowsAsDownloaded() {
        String uri = download(R.string.audio_context_menu_download);
        assertTrue(new File(cache().getFilePath(uri)).exists());
        // The whole 4096-byte length must be written, not only a file created.
        assertEquals(4096, new File(cache().getFilePath(uri)).length());
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getStatus(uri));
        // The result is unused: contextItem throws unless the downloaded track's menu now offers
        // delete.
        contextItem(firstRowOf(AudioItem.TrackType.REMOTE), R.string.audio_context_menu_delete_download);
    }

    @Test
    public void prefetchDownloadsAndPlaysTheDownloadedFile() {
        String uri = download(R.string.audio_context_menu_prefetch);
        host.settle(() -> audio().isPlaying());
        assertEquals(uri, audio().getCurrentItem().uri);
        // Playback must read from the cached file's path, not from the remote URI.
        assertEquals(DataSource.toDataSource(cache().getFilePath(uri)), shadowOf(audio().player.mediaPlayer).getDataSource());
    }

    @Test
    public void deleteRemovesTheFileAndTheTrackIsReadyAgain() {
        String uri = download(R.string.audio_context_menu_download);
        String path = cache().getFilePath(uri);
        activity.onContextItemSelected(contextItem(firstRowOf(AudioItem.TrackType.REMOTE), R.string.audio_context_menu_delete_download));
        host.settle(() -> !cache().isCached(uri));
        assertFalse(new File(path).exists());
        assertEquals(CacheItem.CacheState.READY, cache().getStatus(uri));
        // After the delete the row's menu must offer download again; contextItem throws otherwise.
        contextItem(firstRowOf(AudioItem.TrackType.REMOTE), R.string.audio_context_menu_download);
    }

    @Test
    public void cancelStopsARunningDownload() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A 200 * 1024 = 204800-byte body is served for the remote track, so the download is still
        // DOWNLOADING when cancel is chosen.
        server.page("/files/" + screen + "/song.ogg", "audio/ogg", new byte[200 * 1024], 50);
        int row = firstRowOf(AudioItem.TrackType.REMOTE);
        String uri = audio().getPlaylist().getItem(row).uri;
        activity.onContextItemSelected(contextItem(row, R.string.audio_context_menu_download));
        host.settle(() -> cache().getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
        activity.onContextItemSelected(contextItem(row, R.string.audio_context_menu_cancel_download));
        host.settle(() -> cache().getStatus(uri) == CacheItem.CacheState.CANCELLED);
        // A cancelled download leaves neither a cache entry nor a file at the cache path.
        assertFalse(cache().isCached(uri));
        assertFalse(new File(cache().getFilePath(uri)).exists());
    }
}
