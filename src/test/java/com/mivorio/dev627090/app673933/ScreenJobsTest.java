package com.mivorio.dev627090.app673933;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.graphics.ColorFilter;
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
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collection;

/**
 * Runs every job of each playlist screen the way a listener does: through the screen's views,
 * menus and context menus, with the services the host runs.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {"Audio199643"},
        });
    }

    private final String screen;
    private TestServer server;
    private Host host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public ScreenJobsTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void open() throws Exception {
        server = new TestServer().screen(screen);
        host = new Host();
        controller = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class)).setup();
        activity = controller.get();
        host.settle(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() > 0 && row(0) != null);
    }

    @After
    public void close() {
        server.close();
    }

    private RecyclerView recycler() {
        return activity.findViewById(R.id.recycler);
    }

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
        String[] titles = activity.getResources().getStringArray(activity.getResources().getIdentifier(screen + "_track_titles", "array", activity.getPackageName()));
        assertEquals(titles.length, adapter.getItemCount());
        assertEquals(titles[0], ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals(screen + " Live", ((TextView) row(titles.length - 1).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        row(0).performClick();
        host.settle(() -> audio().isPlaying());
        assertEquals(audio().getCurrentItem().title, text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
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
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.settle();
        assertTrue(audio().getPosition() >= 30000);
        assertEquals("0:30", text(R.id.time_current).substring(0, 4));

        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle(() -> audio().isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        row(1).performClick();
        host.settle(() -> audio().isPlaying());
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(activity.getString(R.string.listening_to, audio().getNowPlayingText()), sent.getStringExtra(Intent.EXTRA_TEXT));

        activity.onContextItemSelected(contextItem(0, R.string.audio_context_menu_share));
        sent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(sent);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.listening_to, "")));
    }

    @Test
    public void shuffleAndRepeatChangeModeIndicatorAndKeepIt() {
        row(0).performClick();
        host.settle(() -> audio().isPlaying());
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        ColorFilter inactive = shuffle.getColorFilter();

        shuffle.performClick();
        host.settle();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        assertNotEquals(inactive, shuffle.getColorFilter());
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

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

    private void reopen() {
        controller.pause().stop().destroy();
        host.settle();
        controller = Robolectric.buildActivity(activity.getClass()).setup();
        activity = controller.get();
        host.settle(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() > 0 && row(0) != null);
    }

    @Test
    public void refreshExpandsTheRemotePlaylistAgainAndTheNextStartLoadsTheSavedOne() {
        int fetched = server.requests("/playlists/" + screen + ".m3u") + server.requests("/playlists/" + screen + ".pls");
        server.screen(screen.replace("Audio", "Renamed"));
        server.page("/playlists/" + screen + ".m3u", "audio/x-mpegurl", "#EXTINF:-1,Second Live\nhttp://localhost:38089/streams/a\n#EXTINF:-1,Third Live\nhttp://localhost:38089/streams/b\n");
        server.page("/playlists/" + screen + ".pls", "audio/x-scpls", "[playlist]\nFile1=http://localhost:38089/streams/a\nTitle1=Second Live\nFile2=http://localhost:38089/streams/b\nTitle2=Third Live\n");
        int count = recycler().getAdapter().getItemCount();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.settle(() -> recycler().getAdapter().getItemCount() == count + 1);
        assertEquals(fetched + 1, server.requests("/playlists/" + screen + ".m3u") + server.requests("/playlists/" + screen + ".pls"));

        reopen();
        assertEquals(count + 1, recycler().getAdapter().getItemCount());
        assertEquals(fetched + 1, server.requests("/playlists/" + screen + ".m3u") + server.requests("/playlists/" + screen + ".pls"));
    }
}
