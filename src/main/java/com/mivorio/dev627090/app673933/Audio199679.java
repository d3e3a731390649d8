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
 * Acts as the click listener for the transport buttons and as the item-click and context-menu
 * listener for PlaylistAdapter, which refreshTrackList constructs with this activity in those
 * roles.
 */
public class Audio199679 extends MivorioActivity implements View.OnClickListener, 
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {
	
	private static boolean enabled = true;
	/**
	 * Static, so every instance shares one navigator; isParentReachable asks it whether the
	 * "material" parent can be reached from this activity.
	 */
	private static MivorioActivity.ParentNavigator parentNavigator = new MivorioActivity.ParentNavigator();
	
	/**
	 * -1 means the app name id has not been looked up yet; onCreate fills it from AppInfo, and the
	 * share paths use it to build the fallback "listening to" text.
	 */
	int appId = -1;
	/**
	 * Last toolbar background from a palette swatch; onToolbarSwatchReady paints the music
	 * controls bar with it.
	 */
	private int toolbarColor;

	private ImageButton pauseButton;
	private ImageButton playButton;
	private TextView trackTitle;
	private TextView timeCurrent;
	private TextView timeTotal;
	private SeekBar seekBar;
	private CacheLoader cacheLoader;
	private Playlist playlist;
	/**
	 * Track whose info is being fetched for the progress dialog (id 3); it is saved as
	 * "GettingTrackInfo" so a fetch in progress survives recreation, and it is cleared once the
	 * fetch finishes or is cancelled.
	 */
	AudioItem trackInfoItem;
	/**
	 * Fetch task currently running for the track-info dialog; cancelled in onDestroy and when the
	 * progress dialog is cancelled.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing so it can be saved and
	 * restored; the Stopped handling compares it with the no_track string.
	 */
	private String statusText;
	/**
	 * Together with pendingIndex, holds a ringtone request across the permission steps: the type
	 * is the context-menu group (1 ringtone, 2 notification, 3 alarm) and the index is a playlist
	 * position; -1 in either means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * True from audioConnection's onServiceConnected until onStop unbinds or the service
	 * disconnects.
	 */
	private boolean serviceBound = false;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;
	private Toast toast = null;
	private int accentColor = 0xDFFFFFFF;
	private int indicatorColor = 0xDFFFFFFF;
	/**
	 * Set as soon as bindService is called so a second onStart or playTrack does not bind again
	 * before the connection arrives; cleared with serviceBound in onStop.
	 */
	private boolean bindRequested = false;
	private boolean cacheBound;
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	/**
	 * Visibility to apply on the next blink tick; the blink runnable flips it after each use.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so it posts to the main looper; fetch listeners use it to swap
	 * dialogs and update the info fields from there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Content view of the track-info dialog, inflated in onCreateDialog(2), filled in
	 * onPrepareDialog and read for its scroll offset in onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's ScrollView; saved while the dialog shows, restored after
	 * layout, and reset to 0 whenever new info is displayed.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * URI of the last live stream whose status page gave no info; isNewBadHtml uses it so the same
	 * stream is not queried again. It is written from the fetch listener and saved under
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that needs the playlist manager service;
	 * drives the load/save/refresh paths in onCreate, onRestart and onStop.
	 */
	private boolean playlistIsExpandable;
	/**
	 * When true, the first track is played once both the playlist and the service are ready;
	 * onServiceConnected and refreshTrackList each consume and clear it.
	 */
	private boolean pendingFirstTrack;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item while the options menu exists and keeps it; null otherwise, in which
	 * case startProgress can only remember the request.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a progress-spinner request made before the menu existed; onCreateOptionsMenu replays
	 * it and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh action in the options menu; only set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog (id 2) is meant to be visible; both dialog buttons and
	 * cancel reset it.
	 */
	boolean showingTrackInfo;
	private int lastRotation = -1;

	/**
	 * On connect, takes the service object from the ServiceBinder's reference, refreshes the seek
	 * bar, and reconciles the activity's playlist with the one the service already holds.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) 
		{
			// The binder must be a ServiceBinder; any other binder type would fail this cast with
			// ClassCastException.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// Paused playback shows a steady time label instead of a blinking one.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				stopBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// A non-empty service list that is the same playlist replaces the local object, so
				// the adapter and the service share one current index and state; an empty or
				// missing service list receives the local one; a different non-empty list is left
				// alone so the service keeps what it plays.
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSamePlaylist(serviceList)) {
						// Use the service's copy of this playlist
						playlist = serviceList;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// Playing track 0 needs both the playlist and the bound service, so a request made
				// earlier is carried out here and cleared.
				if (pendingFirstTrack) {
					playTrack(0);
					pendingFirstTrack = false;
				}
			}
			// Indicators are redrawn from the stored modes once the service is available.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) 
		{
			// Only the flag is cleared; the audioService field keeps its reference until onDestroy
			// sets it to null.
			serviceBound = false;
		}
		
	};

	/**
	 * On connect, loads the persisted cache table and then starts a CacheSyncTask to bring each
	 * track's cache record in line with the playlist and playback state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) 
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// The cache must be loaded before the sync task runs, because the task asks hasItem
			// and getItem for each track.
			cacheService.loadCache("Audio199679_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio199679.this;
			cacheSyncTask.execute();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) 
		{
			cacheBound = false;
			cacheLoader = null;
		}
		
	};

	/**
	 * Each tick of the timer toggles the current-time label; for example, with blinkVisible false
	 * the label turns invisible and the flag becomes true, so the next tick makes it visible
	 * again. The tick rate belongs to BlinkTimer.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrent != null) {
				if (blinkVisible) {
					timeCurrent.setVisibility(View.VISIBLE);
				} else {
					timeCurrent.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once per second while it plays; it reschedules itself only when
	 * isPlaying is true, so the loop ends by itself when playback stops or pauses.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the service has no position; the label then reads 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeCurrent("0:00");
					}
					if (audioService.isPlaying()) {
						// updateSeekBar posts this same runnable to start the loop; later runs
						// keep it going.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};
	
	@Override
	protected void setContentView() {
		// Supplies the layout the base activity inflates.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource rather than code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Whether the toolbar's up navigation has somewhere to go is delegated to the shared
		// navigator.
		return parentNavigator.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Background pass over the playlist that reconciles AudioCacheService records: it clears
	 * download flags that no longer hold, restarts queued downloads when auto-download is on,
	 * marks stale PLAYING or STREAMING entries as STOPPED and sets the current track's state from
	 * the service. It returns whether anything changed, and onPostExecute redraws the list only in
	 * that case.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

		/**
		 * Owning activity, set by cacheConnection before execute; the background pass reads its
		 * playlist and service fields directly.
		 */
		Audio199679 activity;
		
		@Override
		protected final Object doInBackground(Object... params) {
			
			CacheItem cacheItem;
			AudioItem trackItem;
			AudioItem currentItem;
			boolean isCurrentList;
			boolean changed = false;
			boolean deleteUnused;
			boolean resumeQueued;

			// Without a playlist or a bound cache service the pass does nothing and reports no
			// change.
			if (activity.playlist != null && activity.cacheService != null) {
				deleteUnused = CachePrefs.isCachingEnabled();
				resumeQueued = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// The current track only counts when the service is playing this same
					// playlist; otherwise an empty item is used so isSameTrack always receives an
					// item.
					isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					if (isCurrentList) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					// isCancelled is checked on each track, so the cancel(true) from onStop ends
					// the pass early.
					for (int index = 0, size = activity.playlist.size(); index < size && !isCancelled(); index++) {
						trackItem = activity.playlist.getItem(index);
						if (trackItem != null) {
							String location = trackItem.uri;
							boolean isCurrentTrack = trackItem.isSameTrack(currentItem);
							if (activity.cacheService.hasItem(location)) {
								cacheItem = activity.cacheService.getItem(location);
								// A downloaded flag survives only when caching is enabled and the
								// file exists; for example, with caching disabled every downloaded
								// flag is cleared, and with it enabled only records whose cache
								// file is missing are cleared.
								if (cacheItem.downloaded && !(deleteUnused && activity.isCached(location))) {
									activity.cacheService.setDownloaded(location, false);
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Restart queued downloads
								if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED) {
									if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
										activity.cacheService.startDownload(trackItem.uri, false, false);
									}
								} else {
									if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
										// A PLAYING or STREAMING record is stale unless it is the
										// service's current track in this playlist.
										if (!isCurrentList || !isCurrentTrack) {
											activity.cacheService.setStatus(location, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}
							// The current track gets STREAMING or PLAYING while the service plays
							// and PAUSED while it is paused; any other service state leaves the
							// record unchanged.
							if (isCurrentList && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(location, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(location, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(location, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					} // for
				} else {
					// Without a bound audio service only the downloaded flags are reconciled;
					// playback states are left untouched.
					for (int index = 0, size = activity.playlist.size(); index < size && !isCancelled(); index++) {
						trackItem = activity.playlist.getItem(index);
						if (trackItem != null) {
							String location = trackItem.uri;
							if (activity.cacheService.hasItem(location)) {
								cacheItem = activity.cacheService.getItem(location);
								if (cacheItem.downloaded && !(deleteUnused && activity.isCached(location))) {
									activity.cacheService.setDownloaded(location, false);
									changed = true;
								}
							}
						}
					} // for
				}
			}
			// Boxed result handed to onPostExecute, which unboxes it.
			return new Boolean(changed);
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object result1) {

			boolean changed;

			// A cancelled task skips the redraw; otherwise the whole adapter is redrawn because
			// any row's cache state may have changed.
			if (!isCancelled()) {
				changed = ((Boolean) result1).booleanValue();
				if (changed && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Mirrors playback broadcasts into the controls; every broadcast is ignored unless the service
	 * is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			RecyclerView.Adapter adapter;
			AudioService.PlaybackState playbackState;
			String stateString;
			String actionString = intent.getAction();
			int position;
			String nowPlaying;
			String errorMessage;
			
			if (isServicePlayingPlaylist()) {
				if ("com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED".equals(actionString)) {
					stateString = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.STATE");
					try {
						// A missing state extra (NullPointerException from Enum.valueOf) or an
						// unknown name ends handling without any change.
						playbackState = AudioService.PlaybackState.valueOf(stateString);
					} catch (IllegalArgumentException | NullPointerException e) {
						return;
					}
					switch (playbackState) {
					
					// Preparing shows the track title, switches to the pause button, blinks the
					// time and resets the position to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControls(true);
						startBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						break;
					case Stopped:
						// onStop clears seekBar, so it is looked up again before resetting.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						updateControls(false);
						startBlinking();
						// The title is blanked after a stop unless it already shows the no-track
						// text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// updateSeekBar reads duration and position and restarts the one-second
						// polling loop.
						updateSeekBar();
						updateControls(true);
						startBlinking();
						break;
					case Paused:
						updateControls(false);
						stopBlinking();
						break;
					default:
						break;
					} // switch (playbackState)
					// After any parsed state the list is redrawn so each row can show its playing,
					// paused or stopped mark.
					adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev627090.app673933.broadcast.POSITION_CHANGED".equals(actionString)) {
					if (seekBar != null) {
						// Missing position extras count as 0.
						position = intent.getIntExtra("com.mivorio.dev627090.app673933.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					}
				}
				else if ("com.mivorio.dev627090.app673933.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionString)) {
					nowPlaying = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no-track string; with the service stopped, any text
					// arriving while the title is not already the no-track string is blanked, for
					// example "Song" after a stop becomes "".
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.no_track);
					} else if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlaying = "";
							}
						}
					}
					setTrackTitle(nowPlaying);
				} else if ("com.mivorio.dev627090.app673933.broadcast.TRACK_CHANGED".equals(actionString)) {
				} else if ("com.mivorio.dev627090.app673933.broadcast.ERROR".equals(actionString)) {
					// Only a broadcast carrying a message replaces the title.
					errorMessage = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
		
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Applies results from the playlist manager service: loaded or expanded lists replace the
	 * local playlist, a missing saved list triggers expansion, and expansion errors stop the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			String stateString;
			boolean useServiceList;
			PlaylistStatus status;
			
			if ("com.mivorio.dev627090.app673933.Audio199679.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist loaded;
				
				// The service gets the new list only when it is bound and either holds no playlist
				// or holds this same playlist; for example, a service playing another activity's
				// list keeps it.
				useServiceList = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					useServiceList = false;
				}
				// Modes are read before the list is replaced so the new list inherits the stored
				// shuffle and repeat modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				loaded = Audio199679_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncPlaylist runs before refreshTrackList so the adapter shows the service's
					// current track position in the new list.
					syncPlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					// Sends the list back to the manager with a SAVE request once it is adopted.
					savePlaylist();
					
					if (useServiceList) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					// A list the service is paused on shows a steady time label.
					if (audioService != null && isServicePlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						stopBlinking();
					}
				}
			}
			else if ("com.mivorio.dev627090.app673933.Audio199679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so it is rebuilt by expansion.
				expandPlaylist();
			}
			else if ("com.mivorio.dev627090.app673933.Audio199679.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load, except no save is requested here because expandPlaylist
				// already asked the manager to save after expanding; the spinner stops even when
				// no list is available.
				Playlist loaded;
				
				useServiceList = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					useServiceList = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				loaded = Audio199679_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					if (useServiceList) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopProgress();
			}
			else if ("com.mivorio.dev627090.app673933.Audio199679.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev627090.app673933.Audio199679.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is a PlaylistStatus name; only an expansion error needs
				// handling here, by stopping the spinner.
				stateString = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS");
				if (stateString != null) {
					status = PlaylistStatus.valueOf(stateString);
					switch (status) {
					
					case ERROR_EXPANDING:
						stopProgress();
						break;
					default:
						break;
					} // switch (status)
				}
			}
		}
	}
	
	/**
	 * Both the success and the error broadcast are handled alike: the service's MESSAGE extra,
	 * when present, is shown as a long toast.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String actionString = intent.getAction();
			
			if ("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_SET".equals(actionString)) {
			} else if ("com.mivorio.dev627090.app673933.SetRingtoneService.ERROR".equals(actionString)) {
			}
			String message = intent.getStringExtra("com.mivorio.dev627090.app673933.SetRingtoneService.MESSAGE");
			if (message != null) {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base class sets the content view, so every findViewById below runs against the
		// inflated layout.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio199679_activity_title);

		// The music controls are inflated from a stub; NO_ID keeps the id declared in the controls
		// layout instead of replacing it, and a stub that inflates nothing is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Each control is wired only when the layout has it, so layouts without some buttons still
		// work.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Rows do not change the list's size, so the RecyclerView can skip relayout of itself on
		// adapter changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Only looks up the app name id once per instance.
		if (appId == -1) {
			appId = AppInfo.getAppNameId(this);
		}

		boolean showingOrGettingInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a fetch was in progress (a saved item exists) or the info dialog was open.
			showingOrGettingInfo = trackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the title text even before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showingOrGettingInfo = false;
		}
		// A fresh instance never starts with a first-track request.
		pendingFirstTrack = false;

		// When the manager is not already loading, expandable playlists are requested from it;
		// fixed ones are built here at once from the resource arrays.
		if (!Audio199679_PlaylistManager.isLoading(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio199679_track_types,
					R.array.Audio199679_track_files);
			if (playlistIsExpandable) {
				// Expandable lists get the refresh action so the user can expand again.
				needRefreshAction = true;
				// Accept a cached playlist up to one day old unless track info is being restored
				loadPlaylist(!showingTrackInfo && !showingOrGettingInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// The fixed list uses the same cache key and modes as expandPlaylist, so both
				// paths produce lists the service can recognise as the same playlist.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.cacheKey = "Audio199679/playlist_673933_627090_199679";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
						R.array.Audio199679_track_files,
						R.array.Audio199679_track_titles,
						R.array.Audio199679_track_descriptions,
						R.array.Audio199679_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshTrackList();
			}
		} else {
			// While the manager is busy, restored flags are kept; a fresh instance recomputes
			// them. Whatever result arrives is delivered by broadcast once onStart registers the
			// receiver.
			if (savedInstanceState == null) {
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
						R.array.Audio199679_track_types, R.array.Audio199679_track_files);
			}
			if (Audio199679_PlaylistManager.isExpanding(this)) {
				// The spinner is deferred by startProgress until the options menu exists.
				startProgress();
			}
		}
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 selects the theme's toolbar text colors until onToolbarSwatchReady supplies a swatch.
		applyToolbarColors(-1);
	}
	
	/**
	 * Routes taps on the transport and mode buttons; playback commands go to the service as
	 * intents, while prev and next fall back to moving the local cursor when the service is not on
	 * this playlist.
	 */
	@Override
	public void onClick(View view)
    {
		AudioService audioService;
		Intent intent;
		
		if (view != null) {
	        final int id = view.getId();
	        RecyclerView.Adapter adapter;
			
	       	if (id == R.id.play) {
        		audioService = this.audioService;
        		if (audioService != null) {
        			// The service is given this playlist before the play intent so TRACK_INDEX
        			// refers to it; index 0 is sent when there is no playlist.
        			audioService.setPlaylist(playlist);
        			audioService.startPosition = 0;
        			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        			intent.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX",
        					playlist != null ? playlist.getCurrentIndex() : 0);
        			intent.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", 0);
        			startService(intent);
        		}
	    	} else if (id == R.id.pause) {
        		audioService = this.audioService;
        		if (audioService != null) {
        			intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        			startService(intent);
        		}
	    	} else if (id == R.id.stop) {
        		audioService = this.audioService;
        		if (audioService != null) {
        			intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        			startService(intent);
        		}
	    	} else if (id == R.id.prev) {
	    		// When the service plays this list it moves between tracks; otherwise only the
	    		// highlighted current index moves and the list is redrawn.
	    		if (isServicePlayingPlaylist()) {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(intent);
        		} else {
        			if (playlist != null) {
        				playlist.previous();
            			adapter = recyclerView.getAdapter();
            			if (adapter != null) {
            				adapter.notifyDataSetChanged();
            			}
	        		} else {
	        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        		}
        		}
	    	} else if (id == R.id.next) {
	    		if (isServicePlayingPlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(intent);
        		} else {
        			if (playlist != null) {
        				playlist.advance(Playlist.AdvanceReason.MANUAL);
            			adapter = recyclerView.getAdapter();
            			if (adapter != null) {
            				adapter.notifyDataSetChanged();
            			}
	        		} else {
	        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        		}
        		}
	    	} else if (id == R.id.indicator_shuffle) {
	    		Playlist.ShuffleMode mode = getShuffleMode();
	    		// Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
	    		if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
	    			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	    		} else {
	    			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	    		}
	    	} else if (id == R.id.indicator_repeat) {
	    		Playlist.RepeatMode mode = getRepeatMode();
	    		// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each with
	    		// its own toast.
	    		switch (mode) {
	    		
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
	 * Builds the per-track menu. Each entry's group id names the action and its item id carries
	 * the playlist position, which onContextItemSelected reads back with getItemId; group 1 is
	 * offered only on devices with telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		
		AudioItem trackItem;

		if (playlist != null && playlist.isValidIndex(position)) {
			trackItem = playlist.getItem(position);

			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneMenu && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// Download entries depend on the cache state: a queued or downloading track offers
			// only cancel, a cached one offers delete, and anything else offers download and
			// download-and-play.
			if (trackItem != null && trackItem.isDownloadable() && cacheService != null) {
				CacheItem.CacheState state = cacheService.getStatus(trackItem.uri);
				if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				} else if (cacheService.isCached(trackItem.uri)) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				} else {
					menu.add(12, position, 0, R.string.audio_context_menu_download);
					menu.add(11, position, 0, R.string.audio_context_menu_prefetch);
				}
			}
		}
	}

	/**
	 * Dispatches context-menu actions by group id using the position stored as the item id; a
	 * position of -1 or an unknown group goes to the base class, and every handled group returns
	 * true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;
		AudioItem trackItem;
		int position;
		RecyclerView.Adapter adapter;
		Intent sendIntent;
		
		boolean result;

		position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {

			case 1: // Ringtone
				if (showRingtoneMenu) {
					// Groups 1 to 3 share one path: write-settings access first if missing, then
					// storage permission; the group number becomes pendingType and setRingtone
					// later maps 1, 2, 3 to ringtone types 1, 2, 4.
					if (canWriteSettings()) {
						requestStoragePermission(1, position);
					} else {
						requestSettingsPermission(1, position);
					}
				}
				break;
			case 2: // Notification sound
				if (showNotificationMenu) {
					if (canWriteSettings()) {
						requestStoragePermission(2, position);
					} else {
						requestSettingsPermission(2, position);
					}
				}
				break;
			case 3: // Alarm sound
				if (showAlarmMenu) {
					if (canWriteSettings()) {
						requestStoragePermission(3, position);
					} else {
						requestSettingsPermission(3, position);
					}
				}
				break;
			case 4: // Share
				if (showShareMenu) {
					if (playlist != null) {
						trackItem = playlist.getItem(position);
						if (trackItem != null) {
							String audioText = getNowPlayingText(trackItem);
							// Falls back to the app-name text if the built share text comes out
							// empty.
							if (audioText.length() == 0) {
								audioText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, audioText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							sendIntent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						sendIntent = null;
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			case 6: // Track info
				if (playlist != null) {
					trackItem = playlist.getItem(position);
					if (trackItem != null) {
						trackItem.type.isLiveStream();
						// The dialog's onPrepareDialog reads trackInfoItem and starts the matching
						// fetch.
						trackInfoItem = trackItem;
						showDialog(3);
					}
				}
				break;
			case 11: // Download and play
				if (playlist != null) {
					trackItem = playlist.getItem(position);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						// With the cache service bound the download starts directly with auto-play
						// on; otherwise a DOWNLOAD intent starts the cache service with the URI
						// and the AUTOPLAY flag.
						if (cacheService != null) {
							cacheService.startDownload(trackItem.uri, false, true);
						} else {
							intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			case 12: // Download
				if (playlist != null) {
					trackItem = playlist.getItem(position);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(trackItem.uri, false, false);
						} else {
							intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13: // Cancel download
				if (playlist != null && cacheService != null) {
					trackItem = playlist.getItem(position);
					if (trackItem != null) {
						cacheService.cancelDownload(trackItem.uri);
					}
				}
				break;
			case 14:
				// Groups 14 and 15 both play the selected position.
				playTrack(position);
				break;
			case 15:
				playTrack(position);
				break;
			case 16: // Pause
				// Pause and stop act only when the selected row is the service's current track in
				// this playlist.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17: // Stop
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18: // Rewind to start
				// Rewinding the service's current track seeks it to 0 and resets its saved
				// progress; any other track only has its saved cache progress reset, and nothing
				// changes when the cache service is not bound.
				if (audioService != null && playlist != null) {
					boolean changed;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // Delete download
				if (playlist != null) {
					trackItem = playlist.getItem(position);
					if (trackItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(trackItem.uri);
						} else {
							intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", trackItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}
		
		return result;
	}

	/**
	 * Inflates the list options menu, forces the share action into the toolbar when enabled, and
	 * keeps the refresh item only for expandable playlists, replaying a spinner request made
	 * before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
    	MenuInflater inflater = getMenuInflater();
    	
    	inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
	    	MenuItem action = menu.findItem(R.id.share);
			if (action != null) {
				action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (action != null) {
					action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					action.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
        
    	return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean result;
    	
    	AudioService audioService;
    	Intent intent;
    	
    	switch (item.getItemId()) {
    	
		// Share text prefers the service's now-playing title plus the current item's shareable
		// URI; for example a title "Song" and a shareable URI give the listening_to text for
		// "Song", a space, then the URI. Without a service track it uses the local current item,
		// and with neither the app name.
		case R.id.share:
			String audioText = "";
			audioService = this.audioService;
    		if (audioService != null && audioService.hasTrack()) {
    			String trackTitle = audioService.getNowPlayingText();
    			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
    				audioText = getString(R.string.listening_to, trackTitle);
    			}
    			AudioItem currentAudio = audioService.getCurrentItem();
    			if (currentAudio != null && currentAudio.hasShareableUri()) {
    				if (audioText.length() > 0) {
    					audioText += " ";
    				}
    				audioText += currentAudio.uri;
    			}
    		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
    			audioText = getNowPlayingText(playlist.getCurrentItem());
    		}
    		if (audioText.length() == 0) {
    			audioText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
    		}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, audioText);
			startActivity(sendIntent);
			
		    result = true;
			break;
		case R.id.stop:
    		audioService = this.audioService;
    		if (audioService != null) {
    			intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    			startService(intent);
    		}
    		result = true;
    		break;
	    case R.id.refresh:
	    	// The scroll position is saved before expansion so refreshTrackList can return to it
	    	// when the expanded list arrives.
	    	savePosition();
	    	expandPlaylist();
	    	result = true;
	    	break;
		case R.id.shuffle_mode_on: // Turn on
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			// Shuffle items return false so the base class also sees the selection, through the
			// final "result ||" check.
			result = false;
			break;
		case R.id.shuffle_mode_off: // Turn off
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			result = false;
			break;
		case R.id.repeat_mode_off: // Off
			// Repeat items only apply and report handled when a playlist exists; otherwise the
			// base class gets them.
			if (playlist != null) {
    			setRepeatMode(Playlist.RepeatMode.OFF, null);
    			result = true;
    			break;
    		}
			result = false;
			break;
		case R.id.repeat_mode_single: // Single track
			if (playlist != null) {
    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
    			result = true;
    			break;
    		}
			result = false;
			break;
		case R.id.repeat_mode_all: // All tracks
			if (playlist != null) {
    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
    			result = true;
    			break;
    		}
			result = false;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			result = true;
			break;
    	default:
    		result = false;
    		break;
    	
    	}
    	
    	// Unhandled items, and those returning false above, fall through to the base class.
    	return result || super.onOptionsItemSelected(item);
    }

	/**
	 * Checks the radio entries in the shuffle and repeat submenus that match the stored modes each
	 * time the menu opens; an unexpected repeat mode checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem item = menu.findItem(R.id.shuffle_mode);
		SubMenu sub;
		MenuItem sub_item;
		Playlist.ShuffleMode shuffle_mode;
		Playlist.RepeatMode repeat;
		int id;
		
		if (item != null) {
			sub = item.getSubMenu();
			if (sub != null) {
				shuffle_mode = getShuffleMode();
				id = (shuffle_mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				sub_item = sub.findItem(id);
				if (sub_item != null) {
					sub_item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			sub = item.getSubMenu();
			if (sub != null) {
				repeat = getRepeatMode();
				switch (repeat) {
				
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				sub_item = sub.findItem(id);
				if (sub_item != null) {
					sub_item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the pending types passed by requestStoragePermission; a grant sets
	 * the pending track as ringtone type 1, 2 or 4 respectively. The pending request is cleared
	 * whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingIndex, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingIndex, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Code 50 is the request code requestSettingsPermission uses for the write-settings screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		// Returning from the write settings screen
		if (requestCode == 50) {
			// If access is now granted the pending request continues to the storage step;
			// otherwise it is dropped.
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					requestStoragePermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		
    	super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Stops the blink timer, cancels any info fetch and drops the service reference; unbinding
	 * already happened in onStop.
	 */
	@Override
	protected void onDestroy()
    {
    	super.onDestroy();
    	if (blinkTimer != null) {
    		blinkTimer.stop();
    	}

    	if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	trackInfoItem = null;

    	audioService = null;
    }

	@Override
	protected void onPause()
	{
		super.onPause();
		// The scroll position and current track are written whenever the screen leaves the
		// foreground.
		savePosition();
		retainingConfig = false;
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		PlaylistStatus status;
		
		// Coming back to an expandable list re-reads it according to the manager's status: an
		// expanded list is expanded again and a saved one is loaded if it is at most one day old.
		if (playlistIsExpandable) {
    		AdManager.refresh();
			status = Audio199679_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
    
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Saves everything onCreate reads back; the keys, including "LastBad7Html", must match those
	 * in onCreate exactly.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // The scroll offset is read from the view only while the dialog shows; otherwise the last
        // known value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            // Save scroll view position
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
            	trackInfoScrollY = view.getScrollY();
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
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        
        outState.putString("StatusText", statusText);
    }
    
	/**
	 * Binds the cache service and the audio service, registers the three broadcast receivers if
	 * not already registered, and refreshes the seek bar; onStop undoes each of these.
	 */
	@Override
    protected void onStart()
	{
		super.onStart();

		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		IntentFilter intentFilter;
		Intent serviceIntent;
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// The audio service is bound with its START action and a player type extra; bindRequested
		// stops a second bind while this one is outstanding.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			serviceIntent = new Intent("com.mivorio.dev627090.app673933.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev627090.app673933.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev627090.app673933.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev627090.app673933.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev627090.app673933.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
            	registerReceiver(audioReceiver, intentFilter);
            }
		}
		if (ringtoneReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev627090.app673933.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
            	registerReceiver(ringtoneReceiver, intentFilter);
            }
		}
		if (playlistReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev627090.app673933.Audio199679.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev627090.app673933.Audio199679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev627090.app673933.Audio199679.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev627090.app673933.Audio199679.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev627090.app673933.Audio199679.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
            	registerReceiver(playlistReceiver, intentFilter);
            }
		}
		
		updateSeekBar();
	}
    
	/**
	 * Releases what onStart acquired, saves an expandable playlist unless the manager is already
	 * saving or expanding, and cancels the cache sync pass.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		if (playlistIsExpandable && !Audio199679_PlaylistManager.isSavingOrExpanding(this)) {
    		savePlaylist();
    	}
		
		// The sync task runs against the cache service being unbound above, so it is cancelled
		// here.
		if (cacheSyncTask != null) {
    		cacheSyncTask.cancel(true);
    		cacheSyncTask = null;
		}
		
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Clearing trackTitle makes the next updateSeekBar fetch the title from the service again;
		// seekBar is looked up again on each updateSeekBar.
		trackTitle = null;
		seekBar = null;

		stopProgress();
	}
    
	/**
	 * A swatch colour of -1 means none; the accent then comes from the default passed in.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarBackgroundColor, int defaultAccentColor) {

		LinearLayout parent;
		
		if (toolbarBackgroundColor != -1) {
			toolbarColor = toolbarBackgroundColor;
			parent = (LinearLayout) findViewById(R.id.music_controls);
			if (parent != null) {
				parent.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(defaultAccentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}
    
	/**
	 * Builds the track-info dialog (id 2) and the indeterminate progress dialog (id 3) shown while
	 * info is fetched.
	 */
	@Override
    protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch (id) {
		
		case 2: // Track info
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(DialogInterface dialog1, int which)
				{
					showingTrackInfo = false;
				}
				
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialog1)
				{
					showingTrackInfo = false;
				}
				
			}).create();
			break;
		case 3: // Getting track info
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the fetch and removes the dialog so the next
			// showDialog(3) builds it afresh.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialog1)
				{
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
				
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}

	/**
	 * For id 2, fills each section of the info view and hides its heading, line and text when the
	 * value is empty; for id 3, starts the fetch that later swaps the progress dialog for the info
	 * dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the saved scroll position once laid out
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem trackItem = trackInfoItem;
			if (trackItem != null) {
				// Live streams fetch status-page metadata unless this same URI failed last time,
				// in which case empty info is shown at once.
				if (trackItem.type.isLiveStream()) {
					if (isNewBadHtml(trackItem.uri)) {
						trackInfoItem = trackItem;
						MetadataFetchTask.LoadListener listener = new MetadataFetchTask.LoadListener() {
							
							@Override
							public void onLoaded(ShoutcastInfo info)
							{
								// A failed fetch records the URI so the next request for it skips
								// the network, and empty info is shown instead.
								if (info == null) {
									// Don't query this stream's status page again
									lastBadHtml = trackItem.uri;
									info = ShoutcastInfo.empty();
								}
								showTrackInfo(trackItem, info);
							}
							
						};
						MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
						trackInfoTask = fetchTask;
						fetchTask.execute(trackItem.uri);
					} else {
						showTrackInfo(trackItem, ShoutcastInfo.empty());
					}
				} else {
					trackInfoItem = trackItem;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						
						@Override
						public void onTrackInfoLoaded(final String title, final String album, final String artist,
								final String year)
						{
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									
									@Override
									public final void run()
									{
										removeDialog(3);
										// An empty or missing fetched title falls back to the
										// playlist item's title; the description always comes from
										// the playlist item.
										trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
										trackInfoArtist = artist;
										trackInfoAlbum = album;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = trackItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
									
								});
							}
						}
					};
					// Asset tracks open their file descriptor with the playlist folder prepended
					// when it is non-empty; for example folder "music" and URI "a.mp3" give
					// "music/a.mp3".
					if (trackItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String trackLocation = trackItem.uri;
							String baseFolder = (playlist != null) ? playlist.folder : null;
							String path = baseFolder != null && !"".equals(baseFolder)
									? baseFolder + "/" + trackLocation : trackLocation;
							assetTask.execute(getAssets().openFd(path));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									
									@Override
									public final void run()
									{
										removeDialog(3);
										trackInfoTitle = trackItem.title;
										trackInfoArtist = trackItem.artist;
										trackInfoAlbum = trackItem.album;
										trackInfoYear = trackItem.year;
										trackInfoShoutcast = "";
										trackInfoDescription = trackItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
									
								});
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(trackItem.uri);
					}
				}
			} else if (handler != null) {
				// With no track to describe, the progress dialog is simply removed.
				handler.post(new Runnable() {
					
					@Override
					public final void run()
					{
						removeDialog(3);
					}
					
				});
			}
		}
	}

	/**
	 * From API 23 writing system settings needs user-granted access; earlier versions always allow
	 * it.
	 */
	private boolean canWriteSettings() {
		boolean result;

		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Only a phone type of NONE counts as no telephony; a missing TelephonyManager is treated as a
	 * phone.
	 */
	private boolean hasTelephony() {
		boolean result = false;
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			result = true;
		}

		return result;
	}

	/**
	 * Derives the accent from the theme's toolbar text colour when the swatch is -1, or uses the
	 * swatch; the indicator colour is the theme's secondary text colour based on that accent.
	 * Transport icons and time labels get the accent, while the shuffle and repeat icons get the
	 * indicator colour.
	 */
	private void applyToolbarColors(int swatchColor)
    {
    	ImageView imageView;
		TextView textView;
    	int resId;

		if (swatchColor == -1) {
			resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			// Without a toolbar theme attribute the accent keeps its previous value, initially
			// 0xDFFFFFFF.
			if (resId != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
			}
		} else {
			accentColor = swatchColor;
		}

		indicatorColor = accentColor;
		resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), accentColor);
		}

    	imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
    		imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

    	imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
    		imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

    	textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

    	textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

    	imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
    		imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

    	imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
    		imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

    	imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
    		imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

    	imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
    		imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

    	textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
    }

	/**
	 * Asks the playlist manager to expand the playlist from the resource arrays and save it
	 * afterwards; the result returns as a PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist() {

		Intent intent;
		
		intent = new Intent("com.mivorio.dev627090.app673933.Audio199679.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio199679_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.cacheKey = "Audio199679/playlist_673933_627090_199679";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// The manager's current playlist is seeded with an expander-built list carrying this
		// screen's cache key and modes before the intent is sent.
		Audio199679_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio199679_track_files);
		intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio199679_track_titles);
		intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio199679_track_descriptions);
		intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio199679_track_types);
		intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199679_playlist.json");
		intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startProgress();
	}

	/**
	 * Builds the "listening to" text: the title with any artist, album and year in parentheses,
	 * followed by the URI when shareable; with no title the URI alone is used, and with no item an
	 * empty string.
	 */
	private String getNowPlayingText(AudioItem trackItem) {
		
		String title;
		String artist;
		String album;
		String year;
		String shoutcastText;
		boolean hasArtist;
		boolean hasAlbum;
		boolean hasYear;
		
		if (trackItem != null) {
			title = trackItem.title;
			if (title != null && title.length() > 0) {
				artist = trackItem.artist;
				album = trackItem.album;
				year = trackItem.year;

				hasArtist = (artist != null && artist.length() > 0 ? true : false);
				hasAlbum = (album != null && album.length() > 0 ? true : false);
				hasYear = (year != null && year.length() > 0 ? true : false);
				
				// For example title "T", artist "A" and year "1999" with no album give "T (A,
				// 1999)"; album "B" alone gives "T (B)".
				if (hasArtist || hasAlbum || hasYear) {
					// Title followed by the available artist, album and year in parentheses
					String trackString = title + " (";
					if (hasArtist) {
						trackString += artist;
						if (hasAlbum) {
							trackString += ", " + album;
						}
						if (hasYear) {
							trackString += ", " + year;
						}
					} else if (hasAlbum) {
						trackString += album;
						if (hasYear) {
							trackString += ", " + year;
						}
					} else if (hasYear) {
						trackString += year;
					}
					trackString += ")";
					shoutcastText = trackString;
				} else {
					shoutcastText = title;
				}
				if (trackItem.hasShareableUri()) {
					if (shoutcastText.length() > 0) {
						shoutcastText += " ";
					}
					shoutcastText += trackItem.uri;
				}
			} else {
				artist = trackItem.uri;
				if (artist == null || artist.length() == 0) {
					shoutcastText = "";
				} else {
					shoutcastText = trackItem.uri;
				}
			}
		} else {
			shoutcastText = "";
		}
		return getString(R.string.listening_to, shoutcastText);
	}

	/**
	 * Takes ringtone types 1, 2 and 4, not the menu group numbers; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type) {

		String typeName;

		switch (type) {
		case 1:
			typeName = getString(R.string.ringtone);
			break;
		case 2:
			typeName = getString(R.string.notification_sound);
			break;
		case 4:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	private boolean isServicePlayingPlaylist() {
		
		// True only when the service exists and holds the same playlist as this screen, the
		// condition used throughout to decide whether service state applies here.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isCached(String location) {
		// A track counts as cached only when the file at the cache service's path for it exists on
		// disk.
		return cacheService != null && location != null && location.length() > 0
				&& new File(cacheService.getFilePath(location)).exists();
	}

	/**
	 * Asks the manager to load the saved JSON playlist; maxAge limits how old the saved copy may
	 * be, with 0 used while restoring track info.
	 */
	private void loadPlaylist(long maxAge) {

		Intent intent;
		
		intent = new Intent("com.mivorio.dev627090.app673933.Audio199679.PlaylistManager.action.LOAD", null,
				this, Audio199679_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199679_playlist.json");
		intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private boolean isNewBadHtml(String html) {
		// A null URI is never new, and the last failed URI is not either.
		return (html != null && !html.equals(lastBadHtml));
	}

	private void savePosition() {
		
		SharedPreferences prefs;
		SharedPreferences.Editor edit;
		int listIndex;

		if (layoutManager != null) {
			// NO_POSITION, for example with an empty list, is stored as index 0.
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", listIndex);
			    	if (playlist != null) {
			    		edit.putString("playerState", playlist.playerState.name());
			    		edit.putInt("currentTrack", playlist.getCurrentIndex());
			    	}
					edit.commit();
				}
			}
		}
	}

	/**
	 * The manager reads the playlist from its static slot, so it is set before the SAVE intent,
	 * which carries only the file name.
	 */
	private void savePlaylist() {
		
		Intent intent;
		
		intent = new Intent("com.mivorio.dev627090.app673933.Audio199679.PlaylistManager.action.SAVE", null,
				this, Audio199679_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199679_playlist.json");
		Audio199679_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void refreshTrackList() {
		
		PlaylistAdapter adapter;
		SharedPreferences prefs;
		int listIndex;
		
		if (recyclerView != null) {
			// The adapter is created on the first call and only given the new playlist afterwards,
			// then the saved scroll position from savePosition is restored.
			if (recyclerView.getAdapter() == null) {
    	    	recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio199679));
    		} else {
    			adapter = (PlaylistAdapter) recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.setPlaylist(playlist);
				}
    		}
            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
            	listIndex = prefs.getInt("listIndex", 0);
    			if (layoutManager != null) {
    				layoutManager.scrollToPosition(listIndex);
    			}
            }
    		if (pendingFirstTrack && playlist != null && audioService != null) {
    			boolean sameService = playlist.isSamePlaylist(audioService.getPlaylist());
    			// The first track plays when the service is stopped, or when it is paused on a
    			// different playlist; && binds tighter than || here.
    			if (audioService.isStopped() || audioService.isPaused() && !sameService) {
    				playTrack(0);
    			}
    			pendingFirstTrack = false;
	    	}
        }
	}

	/**
	 * The stored preference wins with SEQUENTIAL as its default, so the playlist and service
	 * fallbacks apply only when the preferences object is null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
		
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", 
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same lookup as getShuffleMode for the repeat mode, with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode() {

		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
		
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", 
					Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Hands otherList to the service, carrying over the service's current track so playback
	 * position survives a list reload; if the service plays a different playlist, nothing is
	 * changed.
	 */
	private void syncPlaylist(Playlist otherList) {
		
		Playlist serviceList;
		
		if (audioService != null && otherList != null) {
			serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSamePlaylist(otherList)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					// The service's cursor is trusted only when it points at the item the service
					// is actually playing; otherwise that item is searched in the new list by item
					// and then by URI. For example, a playing track found at index 4 makes 4 the
					// new list's current index.
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// Find the service's current track in the new list, by item then by location
							index = otherList.indexOf(currentItem);
							if (index == -1) {
								index = otherList.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (otherList.isValidIndex(index)) {
						otherList.setCurrentIndex(index);
					}
				}
				// The new list also takes over the service's playback state.
				otherList.playerState = audioService.getState();
			}
			
			audioService.setPlaylist(otherList);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Applies the mode to both the local list and the service's list, shuffling each when
	 * switching to SHUFFLE, then stores it in preferences and shows the optional hint.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		
		Playlist other = null;
		
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			other = audioService.getPlaylist();
		}
		if (other != null) {
			other.shuffleMode = mode;
			// The service's list is reshuffled only when its order differs from the local list, or
			// when there is no local list.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !other.hasSameOrder(playlist) : true)) {
				other.shuffle();
			}
		}
		
		updateShuffleIndicator(mode);

		// Always save it to prefs
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		// Only show a text hint if there is one
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies the repeat mode to the service and the local list, redraws the indicator and stores
	 * the mode, mirroring setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (imageView != null) {
			switch (mode) {
			
			// Off modes use the plain icon in the dimmer indicator colour; SHUFFLE keeps the icon
			// and switches to the accent colour.
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {

		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			switch (mode) {
			
			// ONE_TRACK swaps in the repeat-one icon; on modes use the accent colour, OFF uses the
			// indicator colour.
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void showToast(String message) {

		if (message != null && message.length() > 0) {
			// A single Toast is created lazily and reused, with only its text changing between
			// hints.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Stores the pending request and asks the user to open the system write-settings screen for
	 * this package; its result arrives in onActivityResult with code 50. Declining or cancelling
	 * clears the pending request.
	 */
	private void requestSettingsPermission(int type, int position) {

		pendingType = type;
		pendingIndex = position;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(DialogInterface dialog, int which) {
					Intent intent;
					
					switch (which) {
					
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev627090.app673933"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
					}
				}
				
			},
			new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingType = -1;
					pendingIndex = -1;
				}
				
			}
		);
	}

	/**
	 * Records the request, then either asks for storage permission (through a rationale dialog
	 * when Android suggests one) with the type as request code, or, when already granted, sets the
	 * sound at once and clears the pending request.
	 */
	private void requestStoragePermission(int type1, int index) {

		pendingType = type1;
		pendingIndex = index;
		int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (result != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
		
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							
							switch (which) {
							
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio199679.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
								break;
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
							}
						}
						
					},
					new DialogInterface.OnCancelListener() {
		
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingType = -1;
							pendingIndex = -1;
						}
						
					}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type1);
			}
		} else {
			switch (type1) {
			
			case 1:
				setRingtone(index, 1);
				break;
			case 2:
				setRingtone(index, 2);
				break;
			case 3:
				setRingtone(index, 4);
				break;
			default:
				break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
    }

	/**
	 * One listener serves both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message,
				DialogInterface.OnClickListener listener,
				DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}
	
	/**
	 * Sends the chosen track to SetRingtoneService, which reports back by broadcast to
	 * SetRingtoneReceiver. It requires mounted external storage, refuses live streams, and refuses
	 * ringtone type 1 on devices without telephony.
	 */
	private void setRingtone(int index, int type) {
		
		String message;
		Intent intent;
		AudioItem trackItem;
		
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				trackItem = null;
				if (playlist.isValidIndex(index)) {
					trackItem = playlist.getItem(index);
				}
				if (trackItem != null) {
					if (trackItem.type.isLiveStream()) {
						message = getString(R.string.unable_to_set_live_stream, getTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony()) {
							if (type == 1) {
								Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,
										Toast.LENGTH_LONG).show();
								return;
							}
						}
			    		intent = new Intent(this, SetRingtoneService.class);
			    		intent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_ITEM", trackItem);
			    		intent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			    		intent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_TYPE", type);
			    		startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			message = getString(R.string.unable_to_set_no_external_storage, getTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private void setStreamTrackInfo(AudioItem item, ShoutcastInfo info) {
		// Real info is told apart from empty info by identity with ShoutcastInfo.empty(). A song
		// title is appended to the stream title after a blank line, and the status text reads
		// online for any non-zero status.
		if (info != null && info != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(info.status != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Stream info never has artist, album or year, so those sections are hidden by
		// onPrepareDialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the fetch state at once, then on the main looper replaces the progress dialog with
	 * the info dialog for the stream.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				
				@Override
				public final void run()
				{
					removeDialog(3);
					setStreamTrackInfo(item, info);
			   		trackInfoScrollY = 0;
			   		showingTrackInfo = true;
			   		showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	private void startBlinking() {
		// Blinking only starts once the time label has been looked up; the label is made visible
		// so blinking starts from a shown state.
		if (blinkTimer != null && timeCurrent != null) {
			blinkTimer.start();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlinking() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	/**
	 * Shows the spinner in the refresh item when it exists; otherwise records the request for
	 * onCreateOptionsMenu.
	 */
	private void startProgress()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopProgress()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		// Clearing the flag stops a later menu creation from showing a spinner for a finished
		// task.
		startProgressWhenReady = false;
	}

	private void updateControls(boolean playing) {
		
		// The pause button shows only while playing and the service plays this playlist; otherwise
		// the play button shows.
		boolean isServicePlaying = playing && isServicePlayingPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isServicePlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isServicePlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Syncs the seek bar and time labels with the service and restarts position polling; the bar
	 * is enabled only while the service plays this playlist.
	 */
	private void updateSeekBar()
    {
		int duration;
		
		seekBar = (SeekBar) findViewById(R.id.seekbar);

    	if (seekBar != null) {
    		if (audioService != null && isServicePlayingPlaylist()) {
    			seekBar.setEnabled(true);
    			if (audioService.hasTrack()) {
	    			// The bar's range is the track duration, so progress values and seekTo
	    			// positions share the service's units.
	    			seekBar.setMax(audioService.getDuration());
	    			if (trackTitle == null) {
		    			setTrackTitle(audioService.getNowPlayingText());
	    			}
					int audioServicePosition = audioService.getPosition();
					if (audioServicePosition != -1) {
	    				seekBar.setProgress(audioServicePosition);
	    				setTimeCurrent(TimeFormatter.format(audioServicePosition));
					} else {
						seekBar.setProgress(0);
	    				setTimeCurrent("0:00");
					}
					duration = audioService.getDuration();
					if (duration != -1) {
	    				setTimeTotal(TimeFormatter.format(duration));
					} else {
	    				setTimeTotal("0:00");
					}
    				if (audioService.isPlaying()) {
    					seekBar.postDelayed(progressRunnable, 1000L);
    				}
    			} else {
    				seekBar.setProgress(0);
    			}
    			
    	    	// Only user drags seek, and only when the service still plays this playlist; the
    	    	// label follows the drag either way.
    	    	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

    	    		@Override
    	    		public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
    	    		{
    	    			if (fromUser) {
    	    				AudioService audioService = Audio199679.this.audioService;
    	    				if (audioService != null) {
		    					if (isServicePlayingPlaylist()) {
		    						audioService.seekTo(progress);
		    					}
		    					setTimeCurrent(TimeFormatter.format(progress));
    	    				}
    	    			}
    	    		}

    	    		@Override
    	    		public final void onStartTrackingTouch(SeekBar bar) {}

    	    		@Override
    	    		public final void onStopTrackingTouch(SeekBar bar) {}

    	    	});
    	    	
    			updateControls(audioService.isPlaying());
    		} else {
    			seekBar.setEnabled(false);
    		}
    	}
	}

	/**
	 * statusText is updated even when the view is missing so the text can still be saved and
	 * restored.
	 */
	private void setTrackTitle(String text) {
		
		statusText = text;
		if (trackTitle == null) {
			trackTitle = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitle != null) {
			trackTitle.setText(text);
		}
	}

	private void setTimeCurrent(String text) 
	{
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(text);
		}
	}

	private void setTimeTotal(String text)
	{
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(text);
		}
	}
	
	@Override
	public final void onItemClick(int position) {
		
		// Negative positions, such as NO_POSITION from a recycled row, are ignored.
		if (position >= 0) {
			playTrack(position);
		}
	}
	
	/**
	 * Moves the local cursor to the position and, if the adapter has an item there and the service
	 * exists, hands the service this playlist and sends a play intent for that index. Without a
	 * service nothing is sent.
	 */
	private void playTrack(int position) {

		Intent intent;
		
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem trackItem = null;
		if (adapter != null) {
			trackItem = (AudioItem) adapter.getItem(position);
		}
		if (trackItem != null && audioService != null) {
    		audioService.setPlaylist(playlist);
    		audioService.startPosition = 0;
    		audioService.setAutoPlay(false);
    		intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    		intent.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX", position);
    		startService(intent);
			// Clearing trackTitle makes updateSeekBar refresh the title from the service.
			trackTitle = null;
			// If the service is not bound, it is bound with the same play intent and updateSeekBar
			// runs when the connection arrives; otherwise the seek bar is refreshed at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}
}
