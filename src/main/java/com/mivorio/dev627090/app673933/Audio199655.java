/*
 * Shows a playlist of audio tracks in a RecyclerView, with transport controls that drive a bound
 * playback service and a bound cache service. onStart binds both services and registers three
 * broadcast receivers, and onStop undoes all of it, so the service fields are only live between
 * those two calls. The playlist is either built straight from string-array resources or loaded,
 * expanded and saved by a separate playlist-manager service. That manager replies through
 * broadcasts, and their handlers replace currentPlaylist and hand it to the player. Shuffle and
 * repeat choices persist in shared preferences and are copied into both the local and the service
 * playlist. Long-pressing a row offers system-sound, share, download and track-info actions; some
 * of these run behind permission prompts or background tasks.
 */
package com.mivorio.dev627090.app673933;

import android.text.format.DateUtils;
import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons. It is also the adapter's
 * item-click and context-menu callback, so PlaylistAdapter calls back into onItemClick and
 * onCreateTrackContextMenu with a row position.
 */
public class Audio199655 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener
{
	/**
	 * -1 means not yet resolved. onCreate fills it once from AppInfo.getAppNameId, and the share
	 * fallbacks pass it to AppInfo.getAppName to build a message when no track title is available.
	 */
	int appId= -1;

	private static boolean enabled= true;
	/**
	 * Static, so every instance of this screen shares one navigator. isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static MivorioActivity.ParentNavigator parentNavigator= new MivorioActivity.ParentNavigator();

	/**
	 * Mirrors playback-service broadcasts into the controls. It is registered in onStart and
	 * unregistered in onStop, so it only runs while the screen is visible.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action= intent.getAction();
			// Every action is dropped unless the service holds this screen's playlist, so playback
			// of some other playlist never changes these views.
			if (!isCurrentPlaylistActive())
				return;
			if ("com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED".equals(action))
			{
				// The state travels as the enum constant's name.
				String stateString= intent.getStringExtra("com.mivorio.dev627090.app673933.extra.STATE");
				AudioService.PlaybackState state;
				try
				{
					state = AudioService.PlaybackState.valueOf(stateString);
				}
				catch (IllegalArgumentException | NullPointerException e)
				{
					// valueOf throws IllegalArgumentException for an unknown name and
					// NullPointerException when the extra is missing. Either way the broadcast is
					// silently ignored.
					return;
				}
				switch (state)
				{
				// Preparing resets the elapsed time to 0:00 and already shows the pause button,
				// before the new track reports any position.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// Paused is the only state that starts the elapsed-time flashing; every other
				// handled state stops it.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					// The title is blanked only when it is not already the "no track" placeholder,
					// so that placeholder survives a stop.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				default:
					break;
				}
				// All rows are redrawn after every state change, so the adapter can show the new
				// state on the current row.
				final RecyclerView.Adapter adapter= recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev627090.app673933.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing extra reads as 0, which moves the bar back to the start and the
					// text to 0:00.
					int seekPosition= intent.getIntExtra("com.mivorio.dev627090.app673933.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev627090.app673933.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text= intent.getStringExtra("com.mivorio.dev627090.app673933.extra.NOW_PLAYING_TEXT");
				// Missing or empty text is replaced by the "no track" string. While the service is
				// stopped, any other title is blanked, matching what the Stopped case does.
				if (text == null || text.length() == 0)
				{
					text= getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					if (audioService.getState() == AudioService.PlaybackState.Stopped)
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							text= "";
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev627090.app673933.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev627090.app673933.broadcast.ERROR".equals(action))
			{
				// An error message replaces the track title. A broadcast without the message extra
				// leaves the title as it was.
				String error= intent.getStringExtra("com.mivorio.dev627090.app673933.extra.ERROR_MESSAGE");
				if (error != null)
				{
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Both registered actions end the same way: any MESSAGE extra is shown as a long toast,
	 * whichever action carried it.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action= intent.getAction();
			if ("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev627090.app673933.SetRingtoneService.ERROR".equals(action))
			{
			}
			String message = intent.getStringExtra("com.mivorio.dev627090.app673933.SetRingtoneService.MESSAGE");
			if (message != null) {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Handles replies from the playlist-manager service. The loaded and expanded replies do not
	 * carry the playlist in the intent; it is read from the manager's static current-playlist
	 * slot.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action= intent.getAction();
			if ("com.mivorio.dev627090.app673933.Audio199655.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This is computed before currentPlaylist is replaced. It is true when the service
				// has no playlist or holds one matching the old local playlist, so the new list is
				// only pushed when it would not displace a different playlist.
				boolean hasService= (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
				// The modes come from preferences and overwrite whatever modes the loaded playlist
				// carried, so the user's last choice wins.
				final Playlist.RepeatMode repeatMode= getRepeatMode();
				final Playlist.ShuffleMode shuffleMode= getShuffleMode();
				Playlist playlist= Audio199655_PlaylistManager.getCurrentPlaylist();
				boolean nullPlaylist= (playlist == null);
				if (!nullPlaylist)
				{
					currentPlaylist= playlist;
					currentPlaylist.repeatMode= repeatMode;
					currentPlaylist.shuffleMode= shuffleMode;
					// syncPlaylist first carries the service's current track index into the new
					// list; only then is the list redrawn and the indicators repainted.
					// savePlaylist then hands the same object back to the manager's slot and asks
					// for a save.
					syncPlaylist(currentPlaylist);
					refreshList();
					updateModeIndicators();
					savePlaylist();
					if (hasService)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition= 0;
					}
					updateSeekBar();
					// A pause that was in progress before the load keeps the elapsed time flashing
					// on the new list.
					if (audioService != null && isCurrentPlaylistActive() &&
						audioService.getState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			}
			else if ("com.mivorio.dev627090.app673933.Audio199655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				//expand the playlist if it wasn't loaded
				expandPlaylist();
			}
			else if ("com.mivorio.dev627090.app673933.Audio199655.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same sequence as the loaded case but without a save. expandPlaylist already set
				// SAVE_AFTER_EXPANDING, so the manager saves on its own.
				boolean hasService= (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
				final Playlist.RepeatMode repeatMode= getRepeatMode();
				final Playlist.ShuffleMode shuffleMode= getShuffleMode();
				Playlist playlist= Audio199655_PlaylistManager.getCurrentPlaylist();
				boolean nullPlaylist= (playlist == null);
				if (!nullPlaylist)
				{
					currentPlaylist= playlist;
					currentPlaylist.repeatMode= repeatMode;
					currentPlaylist.shuffleMode= shuffleMode;
					syncPlaylist(currentPlaylist);
					refreshList();
					updateModeIndicators();
					if (hasService)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition= 0;
					}
				}
				// The refresh spinner is hidden even when no playlist arrived, so a failed expand
				// does not leave it spinning.
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev627090.app673933.Audio199655.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev627090.app673933.Audio199655.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// STATUS holds a PlaylistStatus name passed straight to valueOf. Only
				// ERROR_EXPANDING has an effect, which is hiding the spinner that expandPlaylist
				// started.
				String s= intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS");
				if (s != null)
				{
					final PlaylistStatus status= PlaylistStatus.valueOf(s);
					switch (status)
					{
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * One Toast is created lazily and reused by showToast. Each mode change therefore replaces the
	 * text of that toast instead of queueing another one.
	 */
	private Toast toast= null;

	/**
	 * The track-info fields are written by onSaveInstanceState and read back in onCreate, so an
	 * open info dialog and its text survive recreation of the activity.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * This holds the row whose info is being fetched while PROGRESS_DIALOG is showing. It is
	 * cleared when the fetch ends or is cancelled, and it is saved as a Parcelable when non-null.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * This is the uri of the last live stream whose metadata fetch returned null; isNewHtml uses
	 * it to skip refetching that stream. It is volatile and is written from the metadata task's
	 * listener.
	 */
	volatile String lastBadHtml;
	/**
	 * Vertical scroll offset of the info dialog. It is set to 0 for each newly shown dialog and
	 * re-applied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;

	private View trackInfoView;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The playlist being shown. onServiceConnected may swap it for the service's own instance when
	 * both are the same playlist, so the screen and the player then share one object.
	 */
	private Playlist currentPlaylist;

	/**
	 * When set, refreshList or onServiceConnected starts track 0 once and then clears it. onCreate
	 * sets it false.
	 */
	private boolean needsRefresh;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * This is the system-sound request awaiting a permission answer: the context-menu group id and
	 * the row. -1 in both means nothing is pending.
	 */
	private int pendingType= -1;
	private int pendingIndex= -1;

	/**
	 * Extra keys attached to intents sent to the audio service. The play button and onStart send 0
	 * as the player type.
	 */
	public static final String TRACK_INDEX_EXTRA= "com.mivorio.dev627090.app673933.extra.TRACK_INDEX";
	public static final String PLAYER_TYPE_EXTRA= "com.mivorio.dev627090.app673933.extra.PLAYER_TYPE";

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private final static int SETTINGS_ACTIVITY= 50;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private final static int TRACK_INFO_DIALOG= 2;
	private final static int PROGRESS_DIALOG= 3;

	/**
	 * These are the context-menu group ids, which select the action; the menu item id carries the
	 * row position. onCreateTrackContextMenu adds the download entries with the literals 11, 12,
	 * 13 and 19, which equal the constants below.
	 */
	private final static int CONTEXT_MENU_RINGTONE= 1;
	private final static int CONTEXT_MENU_NOTIFICATION_SOUND= 2;
	private final static int CONTEXT_MENU_ALARM_SOUND= 3;
	private final static int CONTEXT_MENU_SHARE= 4;
	private final static int CONTEXT_MENU_INFO= 6;
	private final static int CONTEXT_MENU_DOWNLOAD_AND_PLAY= 11;
	private final static int CONTEXT_MENU_DOWNLOAD= 12;
	private final static int CONTEXT_MENU_CANCEL_DOWNLOAD= 13;
	private final static int CONTEXT_MENU_PLAY= 14;
	private final static int CONTEXT_MENU_PLAY_WITH= 15;
	private final static int CONTEXT_MENU_PAUSE= 16;
	private final static int CONTEXT_MENU_STOP= 17;
	private final static int CONTEXT_MENU_RESTART= 18;
	private final static int CONTEXT_MENU_DELETE_DOWNLOAD= 19;

	/**
	 * The swatch colour from onToolbarSwatchReady, painted onto the music-controls bar.
	 */
	private int toolbarColor;
	/**
	 * ~0x20000000 is 0xDFFFFFFF, which is white with alpha 0xDF. It stays in force only if
	 * applyColors finds no toolbar theme.
	 */
	private int primaryColor= ~0x20000000;
	private int indicatorColor= ~0x20000000;
	/**
	 * Views are looked up lazily and cached. onStop drops titleView and seekBar so they are found
	 * again after a restart.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	/**
	 * serviceBinding is set when a bind is requested, so onStart does not bind a second time. Both
	 * flags are cleared in onStop after unbinding.
	 */
	private boolean serviceBound= false;
	private boolean serviceBinding= false;
	private boolean cacheBound;

	/**
	 * Switches for the context-menu actions, all on here. onCreateTrackContextMenu and
	 * onContextItemSelected both check them.
	 */
	private boolean ringtoneEnabled= true;
	private boolean notificationEnabled= true;
	private boolean alarmEnabled= true;
	private boolean shareEnabled= true;
	private boolean showShareMenu= true;

	/**
	 * Non-null exactly while registered: onStart creates and registers a receiver only when its
	 * field is null, and onStop unregisters it and sets the field back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioService audioService;
	private AudioCacheService cacheService;

	//toggled by the blink timer to flash the elapsed time while paused
	private boolean blinkOn= false;

	/**
	 * Created with the activity on the main thread. Task callbacks post dialog work through it so
	 * showDialog and removeDialog run on the UI thread.
	 */
	private final Handler handler= new Handler();

	/**
	 * The refresh menu item. It is null until the menu exists and whenever the refresh action was
	 * removed from the menu.
	 */
	private MenuItem refreshItem;

	//set when the refresh progress should be shown once the menu item exists
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the menu; it is true only for an expandable playlist, and it is
	 * saved across recreation.
	 */
	private boolean needRefreshAction;

	private int lastRotation= -1;

	/**
	 * The last text given to setTrackTitle. It is saved across recreation and compared with the
	 * "no track" placeholder.
	 */
	private String statusText;

	private boolean playlistExpandable;

	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType= PlayerType.STREAM;

	private CacheLoader cacheLoader;

	/**
	 * Each tick flips the elapsed-time view. blinkOn starts false, so the first tick hides the
	 * text and the next shows it; two ticks make one full blink. Nothing happens while the view
	 * has not been looked up.
	 */
	private BlinkTimer blinkTimer= new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkOn= !blinkOn;
			}
		}
	});

	/**
	 * Polls the service once a second while it reports playing. The next run is posted on the seek
	 * bar itself, so the loop ends on the first tick that finds the service not playing, or when
	 * the service or seek bar is null.
	 */
	private Runnable progressUpdater= new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPosition= audioService.getPosition();
					// -1 means the service has no position; the text then falls back to 0:00.
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					boolean playing= audioService.isPlaying();
					if (playing)
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Connection to the playback service. After connecting it reconciles which playlist object the
	 * player holds, then refreshes the controls.
	 */
	private ServiceConnection audioConnection= new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder keeps the service in its serviceRef field; the cast assumes the bound
			// service is an AudioService.
			audioService= (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound= true;
			updateSeekBar();
			// A service that is already paused restarts the flashing on a freshly connected
			// screen.
			if (audioService.getState() == AudioService.PlaybackState.Paused)
				startBlinking();
			if (currentPlaylist != null && audioService != null)
			{
				Playlist servicePlaylist= audioService.getPlaylist();
				// When the service holds a non-empty playlist that is the same as ours, the screen
				// adopts the service's instance so the current index and state are shared. A
				// different non-empty playlist is left alone. A null or empty one is replaced by
				// ours.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (currentPlaylist.isSamePlaylist(servicePlaylist))
					{
						currentPlaylist= servicePlaylist;
						audioService.startPosition= 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter= (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					//make sure the player has our playlist
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition= 0;
					audioService.setAutoPlay(false);
				}
				// A track 0 start that was requested before the bind completed is carried out now,
				// once.
				if (needsRefresh)
				{
					playTrack(0);
					needsRefresh= false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound= false;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Connection to the cache service. On connect it loads the cache file and starts a
	 * CacheSyncTask that reconciles cache entries with the playlist off the main thread.
	 */
	private ServiceConnection cacheConnection= new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService= (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound= true;
			cacheService.loadCache("Audio199655_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio199655.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// cacheBound is reset here as well as in onStop, so the next onStart binds again.
			cacheBound= false;
			cacheLoader= null;
		}
	};

	/**
	 * Routes the control buttons. Play and the mode indicators always act. Pause and stop need a
	 * bound service. Previous and next talk to the service only when it holds this playlist;
	 * otherwise they move the local cursor.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id= v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition= 0;
					Intent i= new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist the service is asked for index 0.
					int trackIndex= (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0;
					i.putExtra(TRACK_INDEX_EXTRA, trackIndex);
					i.putExtra(PLAYER_TYPE_EXTRA, 0);
					startService(i);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent i= new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent i= new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.prev)
			{
				// Only when the service plays this playlist does the service move. Otherwise the
				// local current index steps back, and the redraw shows the new current row.
				if (isCurrentPlaylistActive())
				{
					//if a track is playing or paused we update the service
					Intent i= new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(i);
				}
				else if (currentPlaylist != null)
				{
					//otherwise we update the current item
					currentPlaylist.previous();
					RecyclerView.Adapter adapter= recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isCurrentPlaylistActive())
				{
					Intent i= new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(i);
				}
				else if (currentPlaylist != null)
				{
					currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter= recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between its two modes, with a toast naming the new mode.
				Playlist.ShuffleMode mode= getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step.
				Playlist.RepeatMode mode= getRepeatMode();
				switch (mode)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Reads PLAYLIST_MODE from the shared preferences file, defaulting to SEQUENTIAL. A stored
	 * name that is not a constant makes valueOf throw IllegalArgumentException. The fallbacks to
	 * the playlist, the service and then SEQUENTIAL run only when prefs is null.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode= null;
		SharedPreferences prefs= null;
		prefs= getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final String modeName= prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode= Playlist.ShuffleMode.valueOf(modeName);
		}
		if (mode == null)
		{
			if (currentPlaylist != null)
				mode= currentPlaylist.shuffleMode;
			else if (audioService != null)
				mode= audioService.getShuffleMode();
			else
				mode= Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Same scheme as getShuffleMode, using the REPEAT_MODE key with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode= null;
		SharedPreferences prefs= null;
		prefs= getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final String modeName= prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode= Playlist.RepeatMode.valueOf(modeName);
		}
		if (mode == null)
		{
			if (currentPlaylist != null)
				mode= currentPlaylist.repeatMode;
			else if (audioService != null)
				mode= audioService.getRepeatMode();
			else
				mode= Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, repaints the
	 * indicator, persists the mode and optionally toasts. The menu items pass a null message, so
	 * they stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, final String msg)
	{
		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode= mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				currentPlaylist.shuffle();
		}
		Playlist servicePlaylist= null;
		if (audioService != null)
			servicePlaylist= audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode= mode;
			// The service list is shuffled again only if its order differs from the just-shuffled
			// local list. If both are the same object, or already share the order, they keep one
			// order. With no local playlist the condition is true.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist != null ? !servicePlaylist.hasSameOrder(currentPlaylist) : true))
				servicePlaylist.shuffle();
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs= getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor= prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the next getShuffleMode read, for example in
				// onPrepareOptionsMenu, sees the new value.
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * The service gets the mode through its setter, the local playlist through its field. The mode
	 * is then persisted under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, final String msg)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (currentPlaylist != null)
			currentPlaylist.repeatMode= mode;
		updateRepeatIndicator(mode);
		SharedPreferences prefs= getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor= prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	private void setTrackTitle(final String title)
	{
		// statusText is recorded even when the view cannot be found yet, so the text can still be
		// saved and restored.
		statusText= title;
		if (titleView == null)
			titleView= (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	/**
	 * The menu may not exist yet when expansion starts from onCreate. The flag makes
	 * onCreateOptionsMenu start the spinner once the refresh item exists.
	 */
	private void showRefreshProgress()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady= false;
		}
		else
		{
			startProgressWhenReady= true;
		}
	}

	private void hideRefreshProgress()
	{
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, (View)null);
		// The flag is cleared too, so a later menu rebuild does not bring the spinner back.
		startProgressWhenReady= false;
	}

	/**
	 * The playlist travels through the manager's static setter, not through the intent. The intent
	 * carries only the file name to save to.
	 */
	private void savePlaylist()
	{
		Intent i= new Intent("com.mivorio.dev627090.app673933.Audio199655.PlaylistManager.action.SAVE", null, this, Audio199655_PlaylistManager.class);
		i.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199655_playlist.json");
		Audio199655_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(i);
	}

	/**
	 * maxAge goes to the manager as MAX_AGE_MILLISECS. onCreate passes one day or 0, and onRestart
	 * passes DateUtils.DAY_IN_MILLIS. The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
	 * leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent i= new Intent("com.mivorio.dev627090.app673933.Audio199655.PlaylistManager.action.LOAD", null, this, Audio199655_PlaylistManager.class);
		i.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199655_playlist.json");
		i.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(i);
	}

	/**
	 * Seeds the manager's slot with an expander built from the cache key, the current modes and
	 * this class name. It then sends the resource ids of the four track arrays, so the manager
	 * builds the tracks itself and saves them afterwards.
	 */
	private void expandPlaylist()
	{
		Intent i= new Intent("com.mivorio.dev627090.app673933.Audio199655.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio199655_PlaylistManager.class);
		Playlist.PlaylistExpander expander= new Playlist.PlaylistExpander(this);
		expander.cacheKey= "Audio199655/playlist_673933_627090_199655";
		expander.expandMode= Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode= getShuffleMode();
		expander.repeatMode= getRepeatMode();
		expander.ownerClassName= getClass().getName();
		Audio199655_PlaylistManager.setCurrentPlaylist(expander.build());
		i.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID", R.array.Audio199655_track_files);
		i.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio199655_track_titles);
		i.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio199655_track_descriptions);
		i.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio199655_track_types);
		i.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199655_playlist.json");
		i.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		// The spinner starts after the intent is sent; the PLAYLIST_EXPANDED or ERROR broadcast
		// hides it again.
		showRefreshProgress();
	}

	/**
	 * Pushes playlist to the service while keeping the service's current track. If the service
	 * holds a different playlist, it returns without pushing anything. Callers assign
	 * currentPlaylist first, so the field and the parameter are the same object here.
	 */
	private void syncPlaylist(Playlist playlist)
	{
		if (audioService != null && playlist != null)
		{
			Playlist servicePlaylist= audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.matches((Object)currentPlaylist))
				{
					if (!servicePlaylist.isSamePlaylist(playlist))
						return;
					//carry the service's current track over to the new playlist
					int index= servicePlaylist.getCurrentIndex();
					// The service playlist's index is trusted only if its item is the track the
					// service is on. Otherwise that track is looked up in the new list, first as
					// an item and then by uri. Example: the service is on X, and X sits at row 5
					// of the new list, so the index becomes 5.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item= audioService.getCurrentItem();
						if (item != null)
						{
							index= playlist.indexOf(item);
							if (index == -1)
								index= playlist.indexOfUri(item.uri);
						}
						else
						{
							index= -1;
						}
					}
					// An index of -1 or one out of range leaves the new playlist's own current
					// index unchanged.
					if (playlist.isValidIndex(index))
						playlist.setCurrentIndex(index);
				}
				// The new playlist takes the service's playback state, so saveListState stores the
				// player's real state.
				playlist.playerState= audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.startPosition= 0;
		}
	}

	/**
	 * Creates the adapter on first use and afterwards swaps the playlist into it. It then scrolls
	 * to the row saved by saveListState.
	 */
	private void refreshList()
	{
		if (recyclerView != null)
		{
			RecyclerView.Adapter adapter= recyclerView.getAdapter();
			if (adapter == null)
			{
				adapter= new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio199655);
				recyclerView.setAdapter(adapter);
			}
			else
			{
				PlaylistAdapter listAdapter= (PlaylistAdapter)adapter;
				if (listAdapter != null)
					listAdapter.setPlaylist(currentPlaylist);
			}
			SharedPreferences p= getPreferences(Context.MODE_PRIVATE);
			if (p != null)
			{
				int index= p.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(index);
			}
			// A pending refresh starts track 0 only when the service is stopped, or paused on
			// another playlist. Either way the flag is cleared, so a busy player is never
			// interrupted later.
			if (needsRefresh && currentPlaylist != null && audioService != null)
			{
				boolean hasService= currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				boolean idle= audioService.isStopped();
				boolean pausedElsewhere= (audioService.isPaused() && !hasService);
				if (idle || pausedElsewhere)
				{
					playTrack(0);
				}
				needsRefresh= false;
			}
		}
	}

	/**
	 * The local current index moves before anything else. If the adapter has no item at pos, or
	 * the service is not bound, nothing is sent to the player, but the index has still moved.
	 */
	private void playTrack(int pos)
	{
		if (currentPlaylist != null)
			currentPlaylist.setCurrentIndex(pos);
		PlaylistAdapter adapter= (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item= (adapter != null) ? (AudioItem)adapter.getItem(pos) : null;
		Intent i;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(currentPlaylist);
			audioService.startPosition= 0;
			audioService.setAutoPlay(false);
			i= new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra(TRACK_INDEX_EXTRA, pos);
			startService(i);
			// Dropping the cached title view makes updateSeekBar fetch the now-playing text again.
			titleView= null;
			// When unbound, the same play intent is used to bind, and onServiceConnected refreshes
			// the controls later. When bound, the seek bar is refreshed now.
			if (!serviceBound)
			{
				serviceBinding= true;
				bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * True only when a bound service holds the same playlist as this screen. The receivers and the
	 * prev and next controls use it as their gate.
	 */
	private boolean isCurrentPlaylistActive()
	{
		return (audioService != null && currentPlaylist != null &&
				currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when change is true and the
	 * service holds this playlist; a false argument always shows play.
	 */
	private void updatePlayPauseButtons(boolean change)
	{
		//only show the pause button while this playlist is playing
		boolean playing= change && isCurrentPlaylistActive();
		if (playButton == null)
			playButton= (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton= (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void resetProgress()
	{
		if (seekBar == null)
			seekBar= (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		String timeZero= "0:00";
		setCurrentTimeText(timeZero);
	}

	/**
	 * The seek bar is looked up again every time, because onStop drops the cached one. It is
	 * enabled only while the service holds this playlist; otherwise it stays disabled and its
	 * listener is left untouched.
	 */
	private void updateSeekBar()
	{
		seekBar= (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			//only enable the seekbar when the service holds this playlist
			boolean playing= (audioService != null && isCurrentPlaylistActive());
			seekBar.setEnabled(playing);
			if (playing)
			{
				if (audioService.hasTrack())
				{
					int maxProgress= audioService.getDuration();
					seekBar.setMax(maxProgress);
					// titleView is null after playTrack or onStop, so the title is fetched from
					// the service only after those calls.
					if (titleView == null)
					{
						final String title= audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					int seekPosition= audioService.getPosition();
					// A -1 position or duration from the service is shown as 0:00.
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime= audioService.getDuration();
					if (totalTime != -1)
						setTotalTimeText(TimeFormatter.format(totalTime));
					else
						setTotalTimeText("0:00");
					// Starts the once-a-second progress loop when playback is running.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}
				// Only user drags are acted on. The fromUser check keeps the code's own
				// setProgress calls from looping back into seekTo. A drag while another playlist
				// plays only moves the text.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isCurrentPlaylistActive())
								{
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast(final String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
				toast= Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void showConfirmDialog(final String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener handles both buttons and tells them apart by the which argument. A
		// back-press cancel goes to cancelListener instead.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * SHUFFLE only re-tints the current drawable. SEQUENTIAL resets the icon and uses the dimmer
	 * indicator colour, so the two modes differ by colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicator= (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			switch (shuffleMode)
			{
			case SHUFFLE:
				indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and OFF use the plain repeat icon,
	 * told apart by the primary colour versus the dimmer indicator colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator= (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			switch (repeatMode)
			{
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	//stop flashing the elapsed time and leave it visible
	private void stopBlinking()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	//flash the elapsed time while the track is paused
	private void startBlinking()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * The view is found lazily and cached; onStop does not drop this one.
	 */
	private void setCurrentTimeText(final String text)
	{
		if (currentTimeView == null)
			currentTimeView= (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(final String text)
	{
		if (totalTimeView == null)
			totalTimeView= (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Cached means that the cache service maps the url to a file path and that this file exists on
	 * disk right now. Null or empty urls are never cached.
	 */
	private boolean isTrackCached(String url)
	{
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
	}

	/**
	 * Pins share to the action bar or removes it. It keeps refresh only when the playlist is
	 * expandable, and starts any spinner that was deferred until refreshItem existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater= getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareMenu)
		{
			MenuItem shareItem= menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			refreshItem= menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshProgress();
		}
		else
		{
			refreshItem= null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs each time the menu opens. It checks the shuffle and repeat submenu entries that match
	 * the stored modes, so the menu follows changes made with the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem= menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleMenu= shuffleItem.getSubMenu();
			if (shuffleMenu != null)
			{
				final Playlist.ShuffleMode mode= getShuffleMode();
				int id= (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item= shuffleMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		MenuItem repeatItem= menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatMenu= repeatItem.getSubMenu();
			if (repeatMenu != null)
			{
				final Playlist.RepeatMode mode= getRepeatMode();
				int id= R.id.repeat_mode_off;
				switch (mode)
				{
				case ALL_TRACKS:
					id= R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					id= R.id.repeat_mode_single;
					break;
				case OFF:
				default:
					id= R.id.repeat_mode_off;
					break;
				}
				MenuItem item= repeatMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * canceled is true when the item was fully handled here. The shuffle entries leave it false,
	 * so super also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean canceled= false;

		switch (item.getItemId())
		{
			case R.id.refresh:
			{
				// The scroll position is saved before expanding, so refreshList can restore it
				// when PLAYLIST_EXPANDED arrives.
				saveListState();
				expandPlaylist();
				canceled= true;
			}
			break;

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			}
			break;

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			}
			break;

			// Without a playlist the repeat entries do nothing here and fall through to super.
			case R.id.repeat_mode_off:
			{
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					canceled= true;
				}
			}
			break;

			case R.id.repeat_mode_single:
			{
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					canceled= true;
				}
			}
			break;

			case R.id.repeat_mode_all:
			{
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					canceled= true;
				}
			}
			break;

			// The share text uses the service's now-playing title plus the track's shareable uri
			// when the service has a track. Otherwise it uses the local current item's label. If
			// both give nothing, it uses the listening_to string with the app name.
			case R.id.share:
			{
				String msg= "";
				if (audioService != null && audioService.hasTrack())
				{
					final String trackTitle= audioService.getNowPlayingText();
					//make sure there's a title to share
					final String unWanted= getString(R.string.no_track);
					// The "no track" placeholder is never shared as a title. With a title of Song
					// and a shareable uri, the message is the listening_to text for Song, a space,
					// then the uri.
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(unWanted))
					{
						msg= getString(R.string.listening_to, trackTitle);
					}
					AudioItem current= audioService.getCurrentItem();
					if (current != null && current.hasShareableUri())
					{
						if (msg.length() > 0)
							msg= msg + " ";
						msg= msg + current.uri;
					}
				}
				else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
				{
					msg= buildTrackLabel(currentPlaylist.getCurrentItem());
				}
				if (msg.length() == 0)
					msg= getString(R.string.listening_to, AppInfo.getAppName(this, appId));
				Intent sendIntent= new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(sendIntent);
				canceled= true;
			}
			break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				canceled= true;
			break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent i= new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				canceled= true;
				break;
		}

		return canceled || super.onOptionsItemSelected(item);
	}

	/**
	 * The item id is the row position and the group id picks the action. A position of -1, or an
	 * unknown group, is passed to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled= true;
		int position= item.getItemId();
		if (position != -1)
		{
			switch (item.getGroupId())
			{
			case CONTEXT_MENU_INFO:
				{
					if (currentPlaylist != null)
					{
						AudioItem audioItem= currentPlaylist.getItem(position);
						if (audioItem != null)
						{
							audioItem.type.isLiveStream();
							pendingTrackInfoItem= audioItem;
							// Showing the progress dialog triggers onPrepareDialog, and that is
							// where the info fetch for pendingTrackInfoItem starts.
							showDialog(PROGRESS_DIALOG);
						}
					}
				}
				break;

			// Setting a system sound needs two grants. Writing system settings is checked here
			// first; storage permission follows inside setSystemSound.
			case CONTEXT_MENU_RINGTONE:
				{
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
							setSystemSound(CONTEXT_MENU_RINGTONE, position);
						else
							requestWriteSettings(CONTEXT_MENU_RINGTONE, position);
					}
				}
				break;

			case CONTEXT_MENU_NOTIFICATION_SOUND:
				{
					if (notificationEnabled)
					{
						if (canWriteSettings())
							setSystemSound(CONTEXT_MENU_NOTIFICATION_SOUND, position);
						else
							requestWriteSettings(CONTEXT_MENU_NOTIFICATION_SOUND, position);
					}
				}
				break;

			case CONTEXT_MENU_ALARM_SOUND:
				{
					if (alarmEnabled)
					{
						if (canWriteSettings())
							setSystemSound(CONTEXT_MENU_ALARM_SOUND, position);
						else
							requestWriteSettings(CONTEXT_MENU_ALARM_SOUND, position);
					}
				}
				break;

			case CONTEXT_MENU_SHARE:
				{
					if (shareEnabled)
					{
						Intent i= null;
						if (currentPlaylist != null)
						{
							AudioItem audioItem= currentPlaylist.getItem(position);
							if (audioItem != null)
							{
								String msg= buildTrackLabel(audioItem);
								if (msg.length() == 0)
									msg= getString(R.string.listening_to, AppInfo.getAppName(this, appId));
								i= new Intent(Intent.ACTION_SEND);
								i.setType("text/plain");
								i.putExtra(Intent.EXTRA_TEXT, msg);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (i != null)
							startActivity(i);
					}
				}
				break;

			// Live streams and non-downloadable items are skipped. The bound cache service is
			// called directly; when it is not bound, an intent starts the service with the same
			// uri and AUTOPLAY true.
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (currentPlaylist != null)
				{
					AudioItem audioItem= currentPlaylist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.startDownload(audioItem.uri, false, true);
						}
						else
						{
							Intent i= new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", audioItem.uri);
							i.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", true);
							startService(i);
						}
					}
				}
			break;

			case CONTEXT_MENU_DOWNLOAD:
				if (currentPlaylist != null)
				{
					AudioItem audioItem= currentPlaylist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.startDownload(audioItem.uri, false, false);
						}
						else
						{
							Intent i= new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", audioItem.uri);
							i.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", false);
							startService(i);
						}
					}
				}
			break;

			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				if (currentPlaylist != null && cacheService != null)
				{
					AudioItem audioItem= currentPlaylist.getItem(position);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
			break;

			// Pause and stop act only on the row that the service is currently on in this
			// playlist; any other row is ignored.
			case CONTEXT_MENU_PAUSE:
				if (audioService != null && currentPlaylist != null &&
					currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position))
				{
					audioService.startPosition= 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			break;

			case CONTEXT_MENU_STOP:
				if (audioService != null && currentPlaylist != null &&
					currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position))
				{
					audioService.startPosition= 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			break;

			// The stored progress for the row is reset to 0. If the row is the service's current
			// track, the player also seeks to 0. The rows are redrawn only if something was reset.
			case CONTEXT_MENU_RESTART:
				if (audioService != null && currentPlaylist != null)
				{
					boolean shouldPause= (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
										  currentPlaylist.isCurrentIndex(position));
					boolean shouldReposition= false;
					if (shouldPause)
					{
						audioService.startPosition= 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress(currentPlaylist.getUri(position), 0);
						shouldReposition= true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(currentPlaylist.getUri(position), 0);
						shouldReposition= true;
					}
					if (shouldReposition)
					{
						RecyclerView.Adapter adapt= recyclerView.getAdapter();
						if (adapt != null)
							adapt.notifyDataSetChanged();
					}
				}
			break;

			case CONTEXT_MENU_DELETE_DOWNLOAD:
				if (currentPlaylist != null)
				{
					AudioItem audioItem= currentPlaylist.getItem(position);
					if (audioItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteItem(audioItem.uri);
						}
						else
						{
							Intent i= new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", audioItem.uri);
							startService(i);
						}
					}
				}
			break;

			// Both play entries start the row in the built-in service through playTrack.
			case CONTEXT_MENU_PLAY:
				playTrack(position);
			break;

			case CONTEXT_MENU_PLAY_WITH:
				playTrack(position);
			break;

			default:
				return super.onContextItemSelected(item);
			}
		}
		else
		{
			handled= super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Builds title (artist, album, year) plus the uri when shareable, omitting empty parts. For
	 * example, title Intro, artist Band and album Live give "Intro (Band, Live)". With no title
	 * the uri alone is used. The result is always wrapped in the listening_to string.
	 */
	private String buildTrackLabel(AudioItem item)
	{
		String label= "";
		if (item != null)
		{
			String title= item.title;
			if (title != null && title.length() > 0)
			{
				label= title;
				String artist= item.artist;
				String album= item.album;
				String year= item.year;
				boolean hasArtist= (artist != null && artist.length() > 0);
				boolean hasAlbum= (album != null && album.length() > 0);
				boolean hasYear= (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear)
				{
					label= label + " (";
					if (hasArtist)
					{
						label= label + artist;
						if (hasAlbum)
							label= label + ", " + album;
						if (hasYear)
							label= label + ", " + year;
					}
					else if (hasAlbum)
					{
						label= label + album;
						if (hasYear)
							label= label + ", " + year;
					}
					else if (hasYear)
					{
						label= label + year;
					}
					label= label + ")";
				}
				if (item.hasShareableUri())
				{
					if (label.length() > 0)
						label= label + " ";
					label= label + item.uri;
				}
			}
			else
			{
				String url= item.uri;
				if (url != null && url.length() > 0)
					label= item.uri;
			}
		}
		return getString(R.string.listening_to, label);
	}

	/**
	 * Defaults to true when the telephony service is unavailable. It reports false only for
	 * PHONE_TYPE_NONE, which hides and refuses the ringtone action.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony= true;
		TelephonyManager manager= (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null)
		{
			int type= manager.getPhoneType();
			if (type == TelephonyManager.PHONE_TYPE_NONE)
				hasTelephony= false;
		}
		return hasTelephony;
	}

	/**
	 * Records the pending request and asks for confirmation. OK opens the system write-settings
	 * screen for this package, and its result returns in onActivityResult. Cancel, back and any
	 * other button clear the pending request.
	 */
	private void requestWriteSettings(final int type, final int position)
	{
		pendingType= type;
		pendingIndex= position;
		final DialogInterface.OnClickListener dialogListener= new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_NEGATIVE:
					pendingType= -1;
					pendingIndex= -1;
					break;

				case DialogInterface.BUTTON_POSITIVE:
					Intent intent= new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev627090.app673933"));
					startActivityForResult(intent, SETTINGS_ACTIVITY);
					break;

				default:
					pendingType= -1;
					pendingIndex= -1;
					break;
				}
			}
		};
		final DialogInterface.OnCancelListener cancelListener= new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingType= -1;
				pendingIndex= -1;
			}
		};
		final String msg= getString(R.string.write_settings_permission_request);
		showConfirmDialog(msg, dialogListener, cancelListener);
	}

	/**
	 * The second gate is storage permission. The menu type doubles as the permission request code,
	 * so onRequestPermissionsResult can tell which sound to set, while pendingIndex keeps the row.
	 */
	private void setSystemSound(int type, int position)
	{
		pendingType= type;
		pendingIndex= position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				final DialogInterface.OnClickListener dialogListener= new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingType= -1;
							pendingIndex= -1;
							break;

						case DialogInterface.BUTTON_POSITIVE:
							// pendingType still holds the type stored at the top of
							// setSystemSound, so it serves as the request code.
							ActivityCompat.requestPermissions(Audio199655.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingType);
							break;

						default:
							pendingType= -1;
							pendingIndex= -1;
							break;
						}
					}
				};
				final DialogInterface.OnCancelListener cancelListener= new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingType= -1;
						pendingIndex= -1;
					}
				};
				final String msg= getString(R.string.file_save_permission_request);
				showConfirmDialog(msg, dialogListener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else
		{
			// Both permissions are held, so the menu type maps to a RingtoneManager type and the
			// request finishes at once.
			switch (type)
			{
				case CONTEXT_MENU_RINGTONE:
					setSoundAs(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_MENU_NOTIFICATION_SOUND:
					setSoundAs(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_MENU_ALARM_SOUND:
					setSoundAs(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingType= -1;
			pendingIndex= -1;
		}
	}

	/**
	 * Throws for anything but the three RingtoneManager types. The callers here only pass those
	 * three.
	 */
	private String getSoundTypeName(int type)
	{
		String typeName= null;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			typeName= getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName= getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName= getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * Below API 23 there is no runtime grant for writing system settings, so the method reports
	 * true.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite= true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite= Settings.System.canWrite(this);
		return canWrite;
	}

	/**
	 * Returning from the settings screen retries the stored request if the grant was given. The
	 * retry then runs through setSystemSound's storage-permission check.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == SETTINGS_ACTIVITY)
		{
			boolean canWrite= canWriteSettings();
			if (canWrite)
			{
				if (pendingType != -1 && pendingIndex != -1)
					setSystemSound(pendingType, pendingIndex);
			}
			else
			{
				pendingType= -1;
				pendingIndex= -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the context-menu type set in setSystemSound. The row comes from
	 * pendingIndex, and the pending request is cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case CONTEXT_MENU_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundAs(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case CONTEXT_MENU_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundAs(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case CONTEXT_MENU_ALARM_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundAs(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingType= -1;
		pendingIndex= -1;
	}

	/**
	 * Needs mounted external storage and a valid row. Live streams cannot become sounds, and
	 * ringtones also need telephony. The service reports back through broadcasts that
	 * SetRingtoneReceiver shows as toasts.
	 */
	private void setSoundAs(int position, int type)
	{
		final String state= Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (currentPlaylist != null)
			{
				AudioItem item= (currentPlaylist.isValidIndex(position)) ? currentPlaylist.getItem(position) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String msg= getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(Audio199655.this, msg, Toast.LENGTH_LONG).show();
					}
					else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
					{
						// The service gets the item, the playlist folder and the RingtoneManager
						// type.
						Intent i= new Intent(this, SetRingtoneService.class);
						i.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_ITEM", item);
						i.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
						i.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_TYPE", type);
						startService(i);
					}
					else
					{
						Toast.makeText(Audio199655.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(Audio199655.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio199655.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			final String msg= getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(Audio199655.this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds the managed dialogs once per id. The info view is kept in trackInfoView so
	 * onPrepareDialog can fill it each time the dialog is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog= null;
		switch (id)
		{
		case TRACK_INFO_DIALOG:
		{
			trackInfoView= LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog= (new android.support.v7.app.AlertDialog.Builder(this))
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Both OK and cancel clear the flag, so onSaveInstanceState stops
							// saving the dialog as open.
							showingTrackInfo= false;
						}
					})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo= false;
						}
					})
				.create();
			break;
		}

		case PROGRESS_DIALOG:
		{
			ProgressDialog progress= new ProgressDialog(this);
			dialog= progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(final DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the running fetch and forgets its
						// item. The dialog is removed so it is built again next time.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask= null;
							pendingTrackInfoItem= null;
							removeDialog(PROGRESS_DIALOG);
						}
					}
				});
			break;
		}

		default:
			dialog= super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * With stream info, the song title goes under the track title after a blank line. The stream
	 * block lists status, listeners, peak, maximum and bitrate, one per line. Artist, album and
	 * year are always cleared for streams.
	 */
	private void setTrackInfoFields(final AudioItem item, ShoutcastInfo remoteInfo)
	{
		// remoteInfo is compared by identity with the instance that ShoutcastInfo.empty() returns.
		if (remoteInfo != null && remoteInfo != ShoutcastInfo.empty())
		{
			String lineSeparator= System.getProperty("line.separator");
			if (remoteInfo.getSongTitle().length() > 0)
				trackInfoTitle= item.title + lineSeparator + lineSeparator + remoteInfo.getSongTitle();
			else
				trackInfoTitle= item.title;
			trackInfoShoutcast= (remoteInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
			trackInfoShoutcast= trackInfoShoutcast + lineSeparator +
								getString(R.string.metadata_current_listeners, remoteInfo.currentListeners, remoteInfo.uniqueListeners);
			trackInfoShoutcast= trackInfoShoutcast + lineSeparator +
								getString(R.string.metadata_peak_listeners, remoteInfo.peakListeners);
			trackInfoShoutcast= trackInfoShoutcast + lineSeparator +
								getString(R.string.metadata_max_listeners, remoteInfo.maxListeners);
			trackInfoShoutcast= trackInfoShoutcast + lineSeparator +
								getString(R.string.metadata_bitrate, remoteInfo.bitrate);
		}
		else
		{
			trackInfoTitle= item.title;
			trackInfoShoutcast= "";
		}
		trackInfoArtist= "";
		trackInfoAlbum= "";
		trackInfoYear= "";
		trackInfoDescription= item.description;
	}

	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// The task references are cleared at once, so a later dialog cancel does not try to cancel
		// a finished task.
		trackInfoTask= null;
		pendingTrackInfoItem= null;
		if (handler == null)
			return;
		// Dialog calls are posted to the main-thread handler because this may run from a task
		// callback.
		handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(PROGRESS_DIALOG);
					setTrackInfoFields(item, info);
					trackInfoScrollY= 0;
					showingTrackInfo= true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.uri);
				}
			});
	}

	/**
	 * For the info dialog, each section's heading, divider and text are shown only when that field
	 * is non-empty. For the progress dialog, this is where fetching starts.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		case TRACK_INFO_DIALOG:
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView tv;
				tv= (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						tv.setText(trackInfoTitle);
					else
						tv.setText(getString(R.string.track_has_no_title));
				}
				View headingView= trackInfoView.findViewById(R.id.artist_heading);
				View lineView= trackInfoView.findViewById(R.id.artist_line);
				tv= (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				headingView= trackInfoView.findViewById(R.id.album_heading);
				lineView= trackInfoView.findViewById(R.id.album_line);
				tv= (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				headingView= trackInfoView.findViewById(R.id.year_heading);
				lineView= trackInfoView.findViewById(R.id.year_line);
				tv= (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				headingView= trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView= trackInfoView.findViewById(R.id.shoutcast_line);
				tv= (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				headingView= trackInfoView.findViewById(R.id.description_heading);
				lineView= trackInfoView.findViewById(R.id.description_line);
				tv= (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// The scroll offset is applied in a posted runnable, after the text has
						// been laid out, otherwise the scroll has nowhere to go.
						final ScrollView scrollView= (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							//restore the scroll position once the text is laid out
							scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
			}
			break;

		// Picks one of three fetchers. Live streams use MetadataFetchTask unless the stream failed
		// last time, in which case the dialog opens at once with empty info. Bundled assets use
		// AssetInfoTask, and any other uri uses RemoteInfoTask.
		case PROGRESS_DIALOG:
			final AudioItem item= pendingTrackInfoItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					final String originalId= item.uri;
					final boolean newHtml= isNewHtml(originalId);
					if (newHtml)
					{
						pendingTrackInfoItem= item;
						MetadataFetchTask.LoadListener listener= new MetadataFetchTask.LoadListener()
						{
							@Override
							public void onLoaded(ShoutcastInfo info)
							{
								//remember the station whose status page could not be read
								if (info == null)
									lastBadHtml= originalId;
								showTrackInfo(item, info);
							}
						};
						MetadataFetchTask task= new MetadataFetchTask(listener);
						trackInfoTask= task;
						task.execute(new String[]{originalId});
					}
					else
					{
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else
				{
					pendingTrackInfoItem= item;
					TrackInfoListener listener= new TrackInfoListener()
					{
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							trackInfoTask= null;
							pendingTrackInfoItem= null;
							// If no info arrives, the playlist's own item fills the dialog.
							final AudioItem source= (info != null) ? info : item;
							trackInfoTitle= source.title;
							trackInfoAlbum= source.album;
							trackInfoArtist= source.artist;
							trackInfoYear= source.year;
							trackInfoShoutcast= "";
							trackInfoDescription= source.description;
							if (handler != null)
							{
								handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(PROGRESS_DIALOG);
											trackInfoScrollY= 0;
											showingTrackInfo= true;
											showDialog(TRACK_INFO_DIALOG);
										}
									});
							}
						}
					};
					if (item.isAsset())
					{
						AssetInfoTask task= new AssetInfoTask(listener);
						trackInfoTask= task;
						try
						{
							final String trackName= item.uri;
							final String path= (currentPlaylist != null) ? currentPlaylist.folder : null;
							// For example, folder audio and uri a.mp3 give audio/a.mp3. A null or
							// empty folder gives a.mp3 alone.
							final String fileName= (path != null && !"".equals(path)) ? path + "/" + trackName : trackName;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the fetch is abandoned and the
							// progress dialog is removed, with no info dialog.
							e.printStackTrace();
							trackInfoTask= null;
							pendingTrackInfoItem= null;
							if (handler != null)
							{
								handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(PROGRESS_DIALOG);
										}
									});
							}
						}
					}
					else
					{
						RemoteInfoTask task= new RemoteInfoTask(listener);
						trackInfoTask= task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else if (handler != null)
			{
				// With no pending item, for example after the fetch was already cleared, the
				// progress dialog is just removed.
				handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(PROGRESS_DIALOG);
						}
					});
			}
			break;
		}
	}

	/**
	 * False for null and for the uri of the last failed stream. That stream is skipped until
	 * another fetch fails and replaces lastBadHtml.
	 */
	private boolean isNewHtml(final String htmlId)
	{
		boolean newHtml= htmlId != null && !htmlId.equals(lastBadHtml);
		return newHtml;
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0)
		{
			playTrack(position);
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// Rows outside the playlist get no entries at all. A row whose item is null gets a generic
		// header and no info entry.
		boolean highlight= (currentPlaylist != null && currentPlaylist.isValidIndex(position));
		if (highlight)
		{
			AudioItem item= currentPlaylist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			final String menuRingtone= getString(R.string.audio_context_menu_ringtone);
			if (ringtoneEnabled && hasTelephony())
				menu.add(CONTEXT_MENU_RINGTONE, position, Menu.NONE, menuRingtone);
			final String menuNotificationSound= getString(R.string.audio_context_menu_notification_sound);
			if (notificationEnabled)
				menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, Menu.NONE, menuNotificationSound);
			final String menuAlarmSound= getString(R.string.audio_context_menu_alarm_sound);
			if (alarmEnabled)
				menu.add(CONTEXT_MENU_ALARM_SOUND, position, Menu.NONE, menuAlarmSound);
			final String menuShare= getString(R.string.audio_context_menu_share);
			if (shareEnabled)
				menu.add(CONTEXT_MENU_SHARE, position, Menu.NONE, menuShare);
			// Download entries need a downloadable item and a bound cache service. Queued or
			// downloading shows cancel, cached shows delete, and anything else shows download and
			// prefetch.
			if (item != null && item.isDownloadable() && cacheService != null) {
				CacheItem.CacheState state = cacheService.getStatus(item.uri);
				if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				} else if (cacheService.isCached(item.uri)) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				} else {
					menu.add(12, position, 0, R.string.audio_context_menu_download);
					menu.add(11, position, 0, R.string.audio_context_menu_prefetch);
				}
			}
		}
	}

	/**
	 * Inflates the controls, wires the buttons, restores dialog state and then picks the playlist
	 * source. If the manager is busy, the screen waits for its broadcast. An expandable list is
	 * loaded with a maximum age, and any other list is built straight from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio199655_activity_title);

		ViewStub stub= (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id, so R.id.music_controls later finds the
			// inflated bar.
			stub.setInflatedId(View.NO_ID);
			// Inflate child views and add them to current layout.
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
			playButton= (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton= (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prev= (ImageButton)findViewById(R.id.prev);
		if (prev != null)
			prev.setOnClickListener(this);
		ImageButton next= (ImageButton)findViewById(R.id.next);
		if (next != null)
			next.setOnClickListener(this);
		ImageButton shuffleIcon= (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
			shuffleIcon.setOnClickListener(this);
		ImageButton repeatIcon= (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
			repeatIcon.setOnClickListener(this);
		recyclerView= (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager= new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appId == -1)
			appId= AppInfo.getAppNameId(this);

		boolean stillHaveTrackInfoItem= false;
		if (savedInstanceState != null)
		{
			showingTrackInfo= savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml= savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem= (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending fetch or an open info dialog means the screen is showing something and
			// should not wait for a fresh list.
			stillHaveTrackInfoItem= (pendingTrackInfoItem != null) || showingTrackInfo;
			trackInfoTitle= savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum= savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist= savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear= savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast= savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription= savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY= savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The restored title is put back on screen at once.
			statusText= savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady= savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction= savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable= savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		needsRefresh= false;
		// When the manager is idle this screen starts the work itself; when it is busy, its
		// PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast supplies the playlist instead.
		if (!Audio199655_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable= Playlist.isExpandable(this, R.array.Audio199655_track_types, R.array.Audio199655_track_files);
			if (playlistExpandable)
			{
				needRefreshAction= true;
				long days= 1;
				// 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
				long maxPlaylistAge= (days * 24 * 60 * 60 * 1000);
				//if we're displaying something we want to show it even if it's stale
				if (showingTrackInfo || stillHaveTrackInfoItem)
					maxPlaylistAge= 0;
				loadPlaylist(maxPlaylistAge);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// and no manager broadcasts are involved.
				Playlist.PlaylistExpander expander= new Playlist.PlaylistExpander(this);
				expander.cacheKey= "Audio199655/playlist_673933_627090_199655";
				Playlist.PlaylistExpander tracks= expander.addTracks(this,
						R.array.Audio199655_track_files,
						R.array.Audio199655_track_titles,
						R.array.Audio199655_track_descriptions,
						R.array.Audio199655_track_types);
				tracks.expandMode= Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode= getShuffleMode();
				tracks.repeatMode= getRepeatMode();
				tracks.ownerClassName= getClass().getName();
				currentPlaylist= tracks.build();
				refreshList();
			}
		}
		else
		{
			// With saved state, the restored flags stand. A cold start while the manager is busy
			// works them out again from the resources.
			if (savedInstanceState == null)
			{
				playlistExpandable= Playlist.isExpandable(this, R.array.Audio199655_track_types, R.array.Audio199655_track_files);
				needRefreshAction= playlistExpandable;
			}
			// A spinner is shown only if the manager is expanding, not just loading.
			if (Audio199655_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		//ad display code begins here
		LinearLayout contentAdLayout= (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.attach(this, contentAdLayout);
		//ad display code ends here

		WindowManager wm= (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		Display display= wm.getDefaultDisplay();
		if (display != null)
			lastRotation= display.getRotation();

		// Theme colours are applied now; onToolbarSwatchReady may apply a title colour later.
		applyColors(-1);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return Audio199655.parentNavigator.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * A toolbar colour of -1 leaves the controls background alone. The title colour goes to
	 * applyColors, where -1 means falling back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int titleColor)
	{
		if (toolbarColor != -1)
		{
			this.toolbarColor= toolbarColor;
			LinearLayout musicControls= (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(this.toolbarColor);
		}
		applyColors(titleColor);
	}

	/**
	 * The primary colour comes from defaultColor, or from the toolbar theme's text colour when it
	 * is -1. The indicators take the theme's secondary text colour derived from it. Controls and
	 * time texts use the primary colour; shuffle and repeat use the indicator colour.
	 */
	private void applyColors(int defaultColor)
	{
		if (defaultColor == -1)
		{
			int hamburgerTheme= ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (hamburgerTheme != 0)
				primaryColor= ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, hamburgerTheme));
		}
		else
		{
			primaryColor= defaultColor;
		}
		indicatorColor= primaryColor;
		int hamburgerTheme= ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (hamburgerTheme != 0)
			indicatorColor= ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, hamburgerTheme), primaryColor);
		ImageView play= (ImageView)findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		ImageView pause= (ImageView)findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		TextView title= (TextView)findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(primaryColor);
		TextView currentTime= (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(primaryColor);
		ImageView prev= (ImageView)findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		ImageView next= (ImageView)findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		ImageView shuffleIcon= (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
			shuffleIcon.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
		ImageView repeatIcon= (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
			repeatIcon.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
		TextView totalTime= (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(primaryColor);
	}

	/**
	 * Binds the cache service and the audio service unless they are already bound. It registers
	 * the three receivers that onStop removed, then refreshes the seek bar, which stays disabled
	 * until the audio connection arrives.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		playerType= PodcastPreferences.getPlayerType(this);

		//make sure the service is being used
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding= true;
			// The bind uses a START action intent carrying player type 0.
			Intent serviceIntent= new Intent("com.mivorio.dev627090.app673933.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra(PLAYER_TYPE_EXTRA, 0);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter= new IntentFilter("com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev627090.app673933.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev627090.app673933.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev627090.app673933.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev627090.app673933.broadcast.ERROR");
			// CATEGORY_DEFAULT is added to each filter, alongside the actions.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver= new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter= new IntentFilter("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev627090.app673933.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver= new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter= new IntentFilter("com.mivorio.dev627090.app673933.Audio199655.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev627090.app673933.Audio199655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev627090.app673933.Audio199655.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev627090.app673933.Audio199655.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev627090.app673933.Audio199655.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver= new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}

		updateSeekBar();
	}

	/**
	 * Unbinds the cache first and saves an expandable playlist unless the manager is already
	 * saving or expanding. It then stops the sync task, unbinds the player, unregisters the
	 * receivers and drops the cached views.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (playlistExpandable && !Audio199655_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// The sync task reads activity fields on its own thread, so it is cancelled before the
		// services go away.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask= null;
		}

		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound= false;
			serviceBinding= false;
		}
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver= null;
		}
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver= null;
		}
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver= null;
		}
		titleView= null;
		seekBar= null;
		hideRefreshProgress();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Scroll position and player state are saved on every pause, not only on stop.
		saveListState();
		retainingInstance= false;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is. It also stores the playlist's player
	 * state and current index in the activity's private preferences.
	 */
	private void saveListState()
	{
		//save the list position and player state before the activity goes away
		if (layoutManager != null)
		{
			int index= layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index= 0;

			SharedPreferences prefs= getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor= prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (currentPlaylist != null)
					{
						editor.putString("playerState", currentPlaylist.playerState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The item is stored only when non-null; onCreate reads it back as null otherwise.
		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is open.
		if (showingTrackInfo && trackInfoView != null)
		{
			View view= trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY= view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * On return to the screen, an expanded list is expanded again, and a saved one is reloaded if
	 * it is at most a day old. Other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status= Audio199655_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Stops the blink timer, cancels any info fetch and drops the service reference.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask= null;
		}
		pendingTrackInfoItem= null;
		audioService= null;
	}

	/**
	 * Marks that an instance is being retained; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance= true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Reconciles cache entries with the playlist on a background thread and returns whether
	 * anything changed. Downloads whose file is gone, or that caching no longer allows, are
	 * unmarked, and queued items start when auto-download is on. The current track gets its live
	 * playing, streaming or paused state.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by cacheConnection before execute. All playlist and service access goes through this
		 * reference.
		 */
		Audio199655 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed= false;
			if (activity.currentPlaylist != null && activity.cacheService != null)
			{
				final boolean useCached= CachePrefs.isCachingEnabled();
				final boolean autoDownload= CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					final boolean hasService= activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service holds another playlist, current is AudioItem.empty() and
					// hasService is false, so the current-track marking below never runs.
					AudioItem current= (hasService) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int numItems= activity.currentPlaylist.size();
					for (int i= 0; i < numItems; i++)
					{
						// Cancellation is checked once per item, so the cancel in onStop ends the
						// loop at the next item.
						if (isCancelled())
							break;
						AudioItem item= activity.currentPlaylist.getItem(i);
						if (item != null)
						{
							final String url= item.uri;
							final boolean isCurrent= item.isSameTrack(current);
							if (activity.cacheService.hasItem(url))
							{
								CacheItem cacheItem= activity.cacheService.getItem(url);
								//forget downloads whose file is gone or no longer used
								if (cacheItem.downloaded && !(useCached && activity.isTrackCached(url)))
								{
									activity.cacheService.setDownloaded(url, false);
									changed= true;
								}
								if (autoDownload && cacheItem.state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.cacheService.startDownload(item.uri, false, false);
								}
								else if (cacheItem.state == CacheItem.CacheState.PLAYING || cacheItem.state == CacheItem.CacheState.STREAMING)
								{
									// A PLAYING or STREAMING entry that is not the track now
									// playing in this playlist is set back to STOPPED.
									if (!hasService || !isCurrent)
									{
										activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										changed= true;
									}
								}
							}
							// The current track's entry is then set from the service: streaming or
							// playing while it plays, paused while it is paused. A stopped service
							// leaves the entry unchanged.
							if (hasService && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changed= true;
									}
									else
									{
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changed= true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed= true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound player, only the downloaded-file check runs.
					int numItems= activity.currentPlaylist.size();
					for (int i= 0; i < numItems; i++)
					{
						if (isCancelled())
							break;
						AudioItem item= activity.currentPlaylist.getItem(i);
						if (item != null)
						{
							final String url= item.uri;
							if (activity.cacheService.hasItem(url))
							{
								CacheItem cacheItem= activity.cacheService.getItem(url);
								if (cacheItem.downloaded && !(useCached && activity.isTrackCached(url)))
								{
									activity.cacheService.setDownloaded(url, false);
									changed= true;
								}
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			boolean changed= (Boolean)result;
			// Rows are redrawn only when something changed and the task was not cancelled. This
			// runs on the main thread.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter= activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Set when the cache service connects and cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
}
