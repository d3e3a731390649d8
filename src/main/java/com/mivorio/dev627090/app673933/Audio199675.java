/*
 * Runs an audio playlist screen. It shows a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads, and sends both their commands as start-service
 * intents. Playlists come from Audio199675_PlaylistManager, which loads, expands or saves them in
 * the background and answers through broadcasts handled by PlaylistManagerReceiver, while
 * AudioServiceReceiver turns playback broadcasts into seek bar, time and button updates. Binding
 * and receiver registration happen in onStart and are undone in onStop, so service references and
 * receivers are live only between those two calls. Shuffle and repeat modes live in shared
 * preferences and are applied to each playlist the manager delivers.
 */
package com.mivorio.dev627090.app673933;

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
 * Besides its own control buttons, this activity takes the adapter's row clicks and context-menu
 * requests, which is why refreshAdapter passes the activity itself three times to the
 * PlaylistAdapter constructor.
 */
public class
		Audio199675
		extends MivorioActivity
		implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.TrackContextMenuListener {


	/**
	 * Background pass that brings each playlist entry's cache state in line with what the audio
	 * service is doing and with whether the cached file still exists. doInBackground returns true
	 * when it changed any entry, and onPostExecute then redraws the list. The activity field must
	 * be set before execute, as cacheServiceConnection does, because every step reads the playlist
	 * and both services through it.
	 */
	final class CacheUpdateTask extends AsyncTask {
		/**
		 * Set by the creator before execute; the task reads the activity's playlist, audioService,
		 * audioCacheService and recyclerView fields through this reference.
		 */
		Audio199675 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Becomes true as soon as any setDownloaded or setStatus call is made, and that
			// decides whether onPostExecute redraws the list.
			boolean changed = false;
			if ((activity.playlist != null)
					&& (activity.audioCacheService != null)) {
				// Both preferences are read once, so the whole pass works with the same values
				// even if they change while it runs.
				boolean keepCachedFiles = CachePrefs.isCachingEnabled();
				boolean automaticallyDownloadQueuedItems = CachePrefs
						.isAutoDownloadEnabled();

				// With a running service the pass can also correct the playing, streaming and
				// paused markers; the else branch can only check the downloaded flags.
				if (activity.audioService != null) {

					// Audio service is running. The playlist may or may
					// not be the one that the service is playing.
					boolean audioServiceIsCurrent = activity.playlist
							.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays a different playlist an empty item is used, so that
					// no row in this playlist is treated as the current track.
					AudioItem currentItem = (audioServiceIsCurrent ? activity.audioService
							.getCurrentItem() : AudioItem.empty());
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						// Checked on every row, so cancel(true) from onStop ends the pass after
						// the row in progress rather than after the whole playlist.
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean itemIsCurrentItem = item
									.isSameTrack(currentItem);
							// Only entries the cache already knows get their downloaded flag and
							// queued or stale markers checked here; the current-track update
							// further down runs whether or not an entry exists.
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService
										.getItem(uri);
								if (cacheItem.downloaded) {
									// A downloaded entry is reset to not downloaded when caching
									// is turned off or its file is gone. For example, with caching
									// on and the file at getFilePath(uri) deleted, exists() is
									// false, the negated test is true, and the flag is cleared.
									if (!keepCachedFiles
											|| (!(activity.audioCacheService != null
													&& uri != null
													&& uri.length() > 0 && new File(
													activity.audioCacheService
															.getFilePath(uri))
													.exists()))) {
										activity.audioCacheService
												.setDownloaded(uri, false);
										changed = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are started only when auto-download is on, and
								// only for downloadable items that are not live streams. The
								// arguments match those of the Download entry in the context menu
								// (group 12).
								if (automaticallyDownloadQueuedItems
										&& (state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable()
											&& !item.type.isLiveStream()) {
										activity.audioCacheService
												.startDownload(item.uri,
														false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING)
										|| (state == CacheItem.CacheState.STREAMING)) {
									if (!audioServiceIsCurrent
											|| !itemIsCurrentItem) {
										activity.audioCacheService
												.setStatus(
														uri,
														CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current item's marker is then set from the service: STREAMING or
							// PLAYING while isPlaying holds, PAUSED while isPaused holds. In any
							// other service state the marker stays as set above.
							if (audioServiceIsCurrent && itemIsCurrentItem) {

								// Audio service says this is the track that it is playing...
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService
												.setStatus(
														uri,
														CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService
												.setStatus(
														uri,
														CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService
										.isPaused()) {
									activity.audioCacheService.setStatus(
											uri,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// The audio service is not running, so all we can do is
					// look for cache items that are marked as downloaded.
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)
									&& activity.audioCacheService.getItem(uri).downloaded) {
								// Same test as in the branch with a running service: caching off,
								// or no file at the cache path, clears the downloaded flag.
								if (!keepCachedFiles
										|| (!(activity.audioCacheService != null
												&& uri != null
												&& uri.length() > 0 && new File(
												activity.audioCacheService
														.getFilePath(uri))
												.exists()))) {
									activity.audioCacheService
											.setDownloaded(uri, false);
									changed = true;
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.audioCacheService;
				}
				// Without a playlist or a bound cache service there is nothing to reconcile, so
				// the pass reports no change.
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object ob) {
			// Runs on the main thread. The whole list is redrawn only when the pass finished
			// without being cancelled and changed at least one entry.
			Boolean changed = (Boolean) ob;
			if ((isCancelled() == false) && changed
					&& (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


	/**
	 * Created in onCreate and used without a further null check by playTrackAt, onClick and the
	 * broadcast receivers.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * -1 means not yet looked up. onCreate fills it from AppInfo, and the share actions pass it on
	 * to get the app name used when there is no track to describe.
	 */
	int themeId = -1;

	/**
	 * True when refresh progress was requested before the options menu created refreshMenuItem;
	 * onCreateOptionsMenu then shows the spinner. Kept across recreation through the instance
	 * state.
	 */
	private boolean showProgress;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it only for
	 * expandable playlists, and it is saved across recreation.
	 */
	private boolean needRefreshAction;
	private Playlist playlist;
	/**
	 * Read by onServiceConnected and refreshAdapter, which start track 0 while it is true and then
	 * clear it; onCreate sets it to false.
	 */
	private boolean refreshPending;
	private MenuItem refreshMenuItem;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private AudioService audioService;
	/**
	 * serviceBound is true between onServiceConnected and unbind. serviceStarting marks a bind
	 * already requested, so onStart and playTrackAt do not bind twice; onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	private boolean serviceStarting = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private AudioCacheService audioCacheService;
	private View trackInfoView;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewHtml against a stream uri, where a match skips the metadata fetch. Volatile
	 * because it can be read from other threads, and saved in the instance state.
	 */
	volatile String lastBadHtml;
	private CacheLoader pendingLoad;
	private Audio199675.CacheUpdateTask cacheUpdateTask;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * All four context-menu flags start true. Each one gates both its context menu entry and the
	 * matching handler in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share action stays in the toolbar or is removed.
	 */
	private boolean shareOptionEnabled = true;
	private String statusText;
	private boolean playlistExpandable;
	/**
	 * Refreshes the seek bar and current-time text once a second. It reposts itself through
	 * seekBar.postDelayed only while the service reports playing, so it stops after playback stops
	 * or once the service or seek bar is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						// A position of -1 is passed to setProgress unchanged, while the text
						// shows 0:00.
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}

	};

	private Audio199675.PlaylistManagerReceiver playlistManagerReceiver;
	private boolean blinkOn = false;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private static boolean sFlag = true;


	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static MivorioActivity.ParentNavigator parentChecker = new MivorioActivity.ParentNavigator();

	/**
	 * Both colors start at one fixed default until applyTheme replaces them. activeColor tints the
	 * main controls and time text; inactiveColor tints shuffle and repeat when they are off.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;


	/**
	 * Makes a description of an AudioItem that can be shared: the track title, followed by the
	 * artist, album and year in parentheses when known, and the URI when it should be shown.
	 * Without a title, the URI alone is used.
	 * 
	 * @param item the item to describe
	 * @return a description
	 */
	private String describeTrack(AudioItem item) {
		String description = "";
		if (item != null) {
			String itemTitle = item.title;
			if ((itemTitle != null) && (itemTitle.length() > 0)) {
				description = itemTitle;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean includeArtist = (artist != null) && (artist.length() > 0);
				boolean includeAlbum = (album != null) && (album.length() > 0);
				boolean includeYear = (year != null) && (year.length() > 0);
				// For example, artist "A", no album and year "1999" give "Title (A, 1999)"; with
				// only an album the result is "Title (Album)"; with none of the three, no
				// parentheses are added.
				if (includeArtist || includeAlbum || includeYear) {
					description += " (";
					if (includeArtist) {
						description += artist;
						if (includeAlbum) {
							description += ", " + album;
						}
						if (includeYear) {
							description += ", " + year;
						}
					} else if (includeAlbum) {
						description += album;
						if (includeYear) {
							description += ", " + year;
						}
					} else if (includeYear) {
						description += year;
					}
					description += ")";
				}

				// The uri is appended after a space only for items that report a shareable uri.
				if (item.hasShareableUri()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			} else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					description = item.uri;
				}
			}
		}
		// The description is passed into the listening_to string. With a null item, or no title
		// and no uri, the argument is the empty string.
		return getString(com.mivorio.dev627090.app673933.R.string.listening_to, description);
	}


	/**
	 * Makes sure that we may write to external storage before setting a track as a sound,
	 * asking the user for the permission if needed.
	 * 
	 * @param type
	 * @param index
	 */
	private void ensureStoragePermission(int type, int index) {
		// The pending pair is stored first, because the dialog, the permission result and the
		// write-settings result arrive later and read it. A value of -1 in either field means that
		// nothing is pending.
		pendingSoundType = type;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Let the user know we really need this permission.  After they interact with the dialog,
				// onRequestPermissionResult will be called as usual
				showChoiceDialog(getString(com.mivorio.dev627090.app673933.R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int whichButton) {
								switch (whichButton) {
									// -1 is DialogInterface.BUTTON_POSITIVE. The permission is
									// requested with the menu sound type as request code, so
									// onRequestPermissionsResult can tell which sound to set.
									case -1 :
										ActivityCompat.requestPermissions(Audio199675.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingSoundType);
										break;

									// -2 is DialogInterface.BUTTON_NEGATIVE. Declining, or any
									// other button, drops the pending request.
									case -2 :
									default :
										pendingSoundType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface p1) {
								pendingSoundType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// Otherwise, show system dialog.  When the user has made their choice, onRequestPermissionResult 
				// will be called
				ActivityCompat
						.requestPermissions(this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			// Permission is already granted. 
			switch (type) {
				// Menu types 1 and 2 match the sound type numbers; menu type 3 maps to sound type
				// 4. The pending pair is cleared below because the request is handled here and
				// now.
				case 1 :
					setAsSound(index, 1 /* 1=RingtoneManager.TYPE_RINGTONE */);
					break;
				case 2 :
					setAsSound(index, 2 /* 2=RingtoneManager.TYPE_NOTIFICATION */);
					break;
				case 3 :
					setAsSound(index, 4 /* 4=RingtoneManager.TYPE_ALARM */);
					break;
				default :
					// Do nothing
					break;
			}
			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}
	}


	/**
	 * Asks the playlist manager service to load the saved playlist, accepting a saved copy that is
	 * no older than maxAge milliseconds. The service reports back with a broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		// The file name and maximum age go as extras. PlaylistManagerReceiver handles the reply; a
		// PLAYLIST_NOT_LOADED reply makes it expand the playlist instead.
		Intent playlistLoaderIntent = new Intent(ACTION_REFRESH, null,
				this, Audio199675_PlaylistManager.class);
		playlistLoaderIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		playlistLoaderIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(playlistLoaderIntent);
	}


	/**
	 * Called by the metadata task's listener with the fetched stream info. It clears the in-flight
	 * task state at once, then builds the dialog text on the main thread through handler,
	 * replacing wait dialog 3 with info dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					removeDialog(3);
					String lineBreak = System
							.getProperty("line.separator");
					// With no info, or the empty info object, the dialog shows only the item title
					// and no stream section.
					if ((info == null) || (info == ShoutcastInfo.empty())) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// A non-empty song title is placed under the item title after a blank
						// line, e.g. "Station", a line break, a blank line, then "Song".
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineBreak
									+ lineBreak + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A status of 0 counts as offline and any other value as online.
						// Listeners, peak, maximum and bitrate then each take their own line.
						trackInfoShoutcast = "" + (info.status != 0
								? getString(com.mivorio.dev627090.app673933.R.string.metadata_status_online)
								: getString(com.mivorio.dev627090.app673933.R.string.metadata_status_offline)) +
								lineBreak +
								getString(com.mivorio.dev627090.app673933.R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners) +
								lineBreak +
								getString(com.mivorio.dev627090.app673933.R.string.metadata_peak_listeners,
										info.peakListeners) +
								lineBreak +
								getString(com.mivorio.dev627090.app673933.R.string.metadata_max_listeners,
										info.maxListeners) +
								lineBreak +
								getString(com.mivorio.dev627090.app673933.R.string.metadata_bitrate,
										info.bitrate);
					}
					// Stream info carries no artist, album or year, so these are emptied to keep
					// an earlier track's values out of the dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// showDialog(2) leads to onPrepareDialog, which fills the dialog's views from
					// the trackInfo fields set just above.
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}


	/**
	 * The sound type and row index of a set-as-sound request awaiting a permission; -1 means none.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int lastRotation = -1;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			// The binder is cast to ServiceBinder and the service object is taken from its
			// serviceRef, so this only works if the audio service returns that binder type.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef
					.get();
			serviceBound = true;

			// We may need to clean up the GUI now that we know the
			// current status of the service
			updateSeekBar();
			// A paused service is shown by blinking the current time.
			if ((audioService.getState()) == AudioService.PlaybackState.Paused) {
				// Get the blink timer going
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if ((playlist != null) && (audioService != null)) {
				// If the service is already playing a matching playlist, use the service's copy;
				// otherwise hand our playlist to the service.
				Playlist setOfTracks = audioService.getPlaylist();
				// If the service already holds a non-empty playlist that is the same as ours, the
				// service's copy becomes ours, so the UI and the service share one object. A
				// missing or empty service playlist is replaced by ours. A different non-empty one
				// is left alone, and the service keeps playing it.
				if ((setOfTracks != null) && (setOfTracks.size() != 0)) {
					if (playlist.isSamePlaylist(setOfTracks)) {
						playlist = setOfTracks;
						// Each time the service's playlist is set, its start position is reset to
						// 0 and auto-play is turned off.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(setOfTracks);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// A start requested before the service was bound is carried out now with the first
				// track.
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}

			updateModeIndicators();
		}


		// Called when the connection with the service is disconnected
		public final void onServiceDisconnected(
				ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy sets it
			// to null.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef
					.get();
			cacheBound = true;
			audioCacheService.playItem("Audio199675_cache.dat");
			// A new reconciliation task runs on every connection; onStop cancels it and drops the
			// reference.
			cacheUpdateTask = new CacheUpdateTask();
			cacheUpdateTask.activity = Audio199675.this;
			cacheUpdateTask.execute();
		}


		// Called when the connection with the service is disconnected
		public final void onServiceDisconnected(
				ComponentName className) {
			// pendingLoad is dropped together with the connection.
			cacheBound = false;
			pendingLoad = null;
		}
	};

	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread; background task callbacks use it to touch dialogs and fields.
	 */
	private final Handler handler = new Handler();

	/**
	 * Explains the need for the system write-settings permission and, on OK (-1, BUTTON_POSITIVE),
	 * opens the settings screen for this package with request code 0x32. onActivityResult then
	 * continues with ensureStoragePermission using the stored pending pair.
	 */
	private void requestWriteSettingsPermission(final int type, final int index) {
		pendingSoundType = type;
		pendingTrackIndex = index;
		showChoiceDialog(getString(com.mivorio.dev627090.app673933.R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case -1 :
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The settings screen is given the package: uri, so it opens the
								// entry for this app.
								intent.setData(Uri.parse("package:com.mivorio.dev627090.app673933"));
								startActivityForResult(intent, 0x32);
								break;

							case -2 :
							default :
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface p1) {
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				});
	}


	/**
	 * Blinks the "current time" text while playback is paused
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick sets visibility from blinkOn and then flips it, so the current-time text
		// alternates between visible and invisible while paused.
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(android.view.View.VISIBLE);
				} else {
					currentTimeView.setVisibility(android.view.View.INVISIBLE);
				}
				boolean nextBlinkOn;

				if (!blinkOn) {
					nextBlinkOn = true;
				} else {
					nextBlinkOn = false;
				}
				blinkOn = nextBlinkOn;
			}
		}

	});


	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Turns playback broadcasts from the audio service into UI changes. An instance is registered
	 * in onStart and unregistered in onStop, so no updates arrive while the activity is stopped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only react if the UI shows the playlist that the service plays
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED".equals(action)) {
					// A missing or unknown state name makes valueOf throw, and the broadcast is
					// then ignored.
					String state = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.STATE");
					AudioService.PlaybackState sw;
					try {
						sw = AudioService.PlaybackState.valueOf(state);
					} catch (IllegalArgumentException | NullPointerException e) {
						return;
					}
					switch (sw) {
						// Preparing may mean a new track, so the title is refreshed from the
						// service, the pause button is shown, blinking ends, and the position is
						// reset to 0:00.
						case Preparing :
							if (audioService != null) {
								setTrackTitle(audioService
										.getNowPlayingText());
							}

							updatePlayPauseButtons(true);

							// Stop blinking and show the current time
							if ((blinkTimer != null) && (currentTimeView != null)) {
								blinkTimer.stop();
								currentTimeView
										.setVisibility(android.view.View.VISIBLE);
							}

							// Initialize the play position (might be a new track)
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case  Stopped :
							// onStop clears seekBar, so it is looked up again before being reset.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");

							updatePlayPauseButtons(false);

							// Stop blinking and show the current time
							if ((blinkTimer != null)
									&& (currentTimeView != null)) {
								blinkTimer.stop();
								currentTimeView
										.setVisibility(android.view.View.VISIBLE);
							}

							// The title is blanked unless it already shows the no-track text.
							if ((statusText != null) && !(statusText.equals(getString(R.string.no_track)))) {
								setTrackTitle("");
							}
							break;
						case  Playing :
							updateSeekBar();
							updatePlayPauseButtons(true);

							// Stop blinking and show the current time
							if ((blinkTimer != null) && (currentTimeView != null)) {
								blinkTimer.stop();
								currentTimeView
										.setVisibility(android.view.View.VISIBLE);
							}
							break;
						// Paused shows the play button and starts the time blinking; Playing and
						// Preparing stop it again.
						case Paused :
							updatePlayPauseButtons(false);

							// Get the blink timer going
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
						default :
							break;
					}

					// The UI needs to highlight which is the current item
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev627090.app673933.broadcast.POSITION_CHANGED".equals(
						action)) {
					// The position extra uses the seek bar's unit; a missing extra counts as 0.
					if (seekBar != null) {
						int position = intent.getIntExtra(
								"com.mivorio.dev627090.app673933.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev627090.app673933.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent
							.getStringExtra("com.mivorio.dev627090.app673933.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no-track string. Non-empty text is replaced by an
					// empty title while the service is stopped and the title is not already the
					// no-track text; otherwise the new text is shown.
					if ((text == null) || (text.length() == 0)) {
						text = getString(R.string.no_track);
					} else {
						if (audioService != null) {
							if ((audioService.getState() == AudioService.PlaybackState.Stopped)) {
								if ((statusText != null)
										&& !(statusText.equals(getString(R.string.no_track)))) {
									text = "";
								}
							}
						}
					}
					setTrackTitle(text);

				} else if (!"com.mivorio.dev627090.app673933.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev627090.app673933.broadcast.ERROR".equals(action)) {
					String text = intent
							.getStringExtra("com.mivorio.dev627090.app673933.extra.ERROR_MESSAGE");
					if (text != null) {
						setTrackTitle(text);
					}

				}
			}
		}
	}

	/**
	 * Preferences file holding the shuffle and repeat modes. The list scroll position and playback
	 * state go to getPreferences instead.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev627090.app673933.AudioActivity";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Keys in the activity's own preferences, written by savePlaybackState and read by
	 * refreshAdapter.
	 */
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String PLAYER_STATE = "playerState";
	private static final String LIST_INDEX_TAG = "listIndex";
	/**
	 * Keys for the bundle written by onSaveInstanceState and read back in onCreate.
	 */
	private static final String STATUS_TEXT = "StatusText";
	/**
	 * File name the playlist manager loads from and saves to.
	 */
	private static final String PLAYLIST_FILE = "Audio199675_playlist.json";
	private static final String SHOW_PROGRESS = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * Actions sent to Audio199675_PlaylistManager and the broadcasts it returns; the five
	 * broadcasts make up the filter that onStart registers.
	 */
	private static final String ACTION_REFRESH = "com.mivorio.dev627090.app673933.Audio199675.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev627090.app673933.Audio199675.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev627090.app673933.Audio199675.PlaylistManager.action.EXPAND";
	private static final String BROADCAST_LOADED = "com.mivorio.dev627090.app673933.Audio199675.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = "com.mivorio.dev627090.app673933.Audio199675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_SAVED = "com.mivorio.dev627090.app673933.Audio199675.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_EXPANDED = "com.mivorio.dev627090.app673933.Audio199675.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev627090.app673933.Audio199675.PlaylistManager.broadcast.ERROR";


	/**
	 * Show an alert dialog with OK and Cancel buttons
	 * 
	 * @param message
	 * @param listener
	 * @param cancelListener
	 */
	private void showChoiceDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the button argument (-1
		// positive, -2 negative); back or an outside touch goes to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}


	private void updatePlayPauseButtons(boolean playing) {
		// A playing request shows the pause button only when the service plays this playlist. For
		// example, playing true while the service plays another playlist still shows play.
		playing = ((playing && isPlayingThisPlaylist()));

		// The buttons are looked up on first use and then kept.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(android.view.View.GONE);
			} else {
				playButton.setVisibility(android.view.View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(android.view.View.VISIBLE);
			} else {
				pauseButton.setVisibility(android.view.View.GONE);
			}
		}
	}


	/**
	 * True unless the string is null or equals lastBadHtml; callers pass a stream uri to decide
	 * whether to fetch its metadata.
	 */
	private boolean isNewHtml(String html) {
		boolean newHtml = true;
		if ((html == null) || html.equals(lastBadHtml)) {
			newHtml = false;
		}
		return newHtml;
	}


	private void showToast(String text) {
		// Null or empty text shows nothing. One Toast object is kept and its text replaced on each
		// call.
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}


	private void applyTheme(int overrideColor) {
		// -1 means take the text color of the toolbar theme, keeping the current color if the
		// theme attribute is missing; any other value becomes the active color directly.
		if (overrideColor == -1) {
			int themeResource = ThemeUtils.getAttrResourceId(this, com.mivorio.dev627090.app673933.R.attr.toolbar_theme);
			if (themeResource != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(
						this, themeResource));
			}
		} else {
			activeColor = overrideColor;
		}
		// The inactive color defaults to the active color and is replaced by the toolbar theme's
		// secondary text color when that theme exists.
		inactiveColor = activeColor;
		int themeResource = ThemeUtils.getAttrResourceId(this, com.mivorio.dev627090.app673933.R.attr.toolbar_theme);
		if (themeResource != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(
					this, themeResource), activeColor);
		}

		// Now apply the active icon color to the main play/pause buttons
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Now apply the active color to the track title/time text
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(activeColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(activeColor);
		}

		// Now apply the active color to the previous and next track icons, and the inactive color to shuffle and repeat
		ImageView icon = (ImageView) findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(activeColor);
		}
	}


	/**
	 * Asks the ringtone service to set the track as a ringtone, notification sound or alarm sound.
	 * Live streams cannot be set.
	 */
	private void setAsSound(int trackIndex, int ringtoneType) {
		// Checks run in order: external storage mounted, playlist present, valid index, not a live
		// stream, and telephony present for ringtones. The first failed check shows a toast;
		// otherwise SetRingtoneService gets the item, the playlist folder and the sound type, and
		// reports back through SetRingtoneReceiver.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (isPhoneAvailable() == false && (ringtoneType == 1)) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra(
								"com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							com.mivorio.dev627090.app673933.R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, com.mivorio.dev627090.app673933.R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Shows the service's message as a long toast for either the success or the error broadcast;
	 * with no message, nothing appears.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev627090.app673933.SetRingtoneService.ERROR".equals(action);
			}
			String message = intent.getStringExtra("com.mivorio.dev627090.app673933.SetRingtoneService.MESSAGE");
			if (message != null) {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		}
	}


	/**
	 * Handles the playlist manager's replies. A loaded or expanded playlist replaces the shown one
	 * with the saved shuffle and repeat modes, a not-loaded reply starts an expansion, and an
	 * expansion error hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playlistIsCurrent = true;

			if (BROADCAST_LOADED.equals(action)) {
				// playlistIsCurrent becomes false when there is no service, or when the service
				// holds a playlist that is not the same as the old one. It is computed before
				// playlist is replaced, so the comparison uses the old list.
				if ((audioService == null)
						|| ((audioService.getPlaylist() != null) && !(audioService
								.getPlaylist().isSamePlaylist(playlist)))) {
					playlistIsCurrent = false;
				}

				// The user's shuffle and repeat modes are applied to the new playlist
				Playlist.RepeatMode repeat = loadRepeatMode();
				Playlist.ShuffleMode shuffle = loadShuffleMode();

				// The new playlist is taken from the manager's static holder, not from the intent.
				Playlist updatedPlaylist = Audio199675_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					// Runs before the adapter refresh so the new list already carries the
					// service's current index and player state.
					syncWithServicePlaylist(playlist);

					refreshAdapter();
					updateModeIndicators();

					// Make sure the initial start position is persisted   
					savePlaylist();

					// When the service was playing the old version of this playlist, it is moved
					// onto the new one.
					if (playlistIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// The seek bar and blink state are restored in case the service is paused on
					// this playlist.
					updateSeekBar();
					if ((audioService != null) && isPlayingThisPlaylist()
							&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						// Get the blink timer going
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if (BROADCAST_NOT_LOADED
					.equals(action)) {
				// Send a command to update the playlist
				expandPlaylist();
			} else if (BROADCAST_EXPANDED
					.equals(action)) {
				// Same check as for a loaded playlist, made before the shown playlist is replaced.
				if ((audioService == null)
						|| ((audioService.getPlaylist() != null) && !(audioService
								.getPlaylist().isSamePlaylist(playlist)))) {
					playlistIsCurrent = false;
				}

				// The user's shuffle and repeat modes are applied to the new playlist
				Playlist.RepeatMode repeat = loadRepeatMode();
				Playlist.ShuffleMode shuffle = loadShuffleMode();

				Playlist updatedPlaylist = Audio199675_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncWithServicePlaylist(playlist);

					refreshAdapter();
					updateModeIndicators();

					if (playlistIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The progress shown by expandPlaylist ends here whether or not a playlist came
				// back.
				hideRefreshProgress();
			} else if (!BROADCAST_SAVED
					.equals(action) && BROADCAST_ERROR.equals(action)) {
				String playlistStatusName = intent
						.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS");
				// valueOf throws on a status name that PlaylistStatus does not have. Only
				// ERROR_EXPANDING has an effect.
				if (playlistStatusName != null) {
					PlaylistStatus playlistStatus = PlaylistStatus
							.valueOf(playlistStatusName);
					switch (playlistStatus) {
						case ERROR_EXPANDING :
							hideRefreshProgress();
							break;
						default :
							break;
					}
				}
			}
		}
	}


	/**
	 * Carries the service's current track and playback state over to the updated playlist and
	 * hands the updated playlist to the service.
	 */
	private void syncWithServicePlaylist(Playlist updatedPlaylist) {
		// Nothing happens without a bound service or without an updated playlist.
		if ((audioService != null) && (updatedPlaylist != null)) {
			Playlist setOfTracks = audioService.getPlaylist();
			if (setOfTracks != null) {
				Playlist.prepare();
				// When the service's playlist does not match the activity's current one, it must
				// at least be the same playlist as the update; otherwise the method returns
				// without handing anything over.
				if (!setOfTracks.matches(playlist)) {
					if (!setOfTracks.isSamePlaylist(updatedPlaylist)) {
						return;
					}

					// Try to locate the service's current item in the updated playlist
					int validIndex = setOfTracks
							.getCurrentIndex();
					// The service playlist's index is kept if it still points at the service's
					// current item. Otherwise that item is searched in the update, first by
					// identity and then by uri. For example, service index 3 with a different item
					// there, and the current item at 5 in the update, gives 5.
					if ((validIndex == -1)
							|| !AudioItem
									.areSame(setOfTracks
											.getItem(validIndex),
											audioService
													.getCurrentItem())) {
						AudioItem currentItem = audioService
								.getCurrentItem();
						if (currentItem != null) {
							validIndex = updatedPlaylist
									.indexOf(currentItem);
							if (validIndex == -1) {
								validIndex = updatedPlaylist
										.indexOfUri(currentItem.uri);
							}
						} else {
							validIndex = -1;
						}
					}

					// An index of -1 or out of range leaves the update's own current index
					// unchanged.
					if (updatedPlaylist.isValidIndex(validIndex)) {
						updatedPlaylist
								.setCurrentIndex(validIndex);
					}
				}
				// The update takes the service's player state whenever the service has a playlist,
				// matching or not.
				updatedPlaylist.playerState = audioService
						.getState();
			}
			// Reached unless the early return was taken, including when the service had no
			// playlist yet.
			audioService.setPlaylist(updatedPlaylist);
			audioService.startPosition = 0;
		}
	}


	private void updateModeIndicators() {
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}


	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands this playlist to the service and starts it at the playlist's current
			// index, or 0 without a playlist, with player type 0 as in onStart.
			if (id == R.id.play) {
				if (audioService != null) {
					// Set the current playlist
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					// Starting the service with an Intent also starts it when it isn't running yet
					Intent serviceIntent = new Intent(
							audioService.getPlayAction(), null,
							Audio199675.this,
							audioService.getClass());
					serviceIntent
							.putExtra(
									"com.mivorio.dev627090.app673933.extra.TRACK_INDEX",
									(playlist != null ? playlist
											.getCurrentIndex() : 0));
					serviceIntent
							.putExtra(
									"com.mivorio.dev627090.app673933.extra.PLAYER_TYPE",
									0);
					startService(serviceIntent);
				}
			} else if (id == R.id.pause) {
				// Pause and stop act through start intents with the service's own action strings
				// and do nothing while the service is unbound.
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				// When the service plays another playlist, previous and next only move this
				// playlist's current index and redraw the list, without touching playback.
				if (isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, com.mivorio.dev627090.app673933.R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, com.mivorio.dev627090.app673933.R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE, based on the saved
				// mode rather than the playlist's field.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
				// toast for each step.
				switch (repeatMode) {
					case ALL_TRACKS :
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					case OFF :
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK :
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					default :
						break;
				}
			}
		}
	}


	private void setTrackTitle(String text) {
		// statusText keeps the last title even when the view is missing, so it can be saved in the
		// bundle and compared with the no-track text.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrackAt(position);
		}
	}


	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Each entry's group id names the action and its item id holds the row position;
		// onContextItemSelected reads both. Nothing is added for an invalid position.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only when isPhoneAvailable holds.
			if (ringtoneMenuEnabled && isPhoneAvailable()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
			// The download entries depend on the cache state: cancel while queued or downloading,
			// delete once cached, and otherwise both download and prefetch.
			if (item != null && item.isDownloadable() && audioCacheService != null) {
				CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
				if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				} else if (audioCacheService.isCached(item.uri)) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				} else {
					menu.add(12, position, 0, R.string.audio_context_menu_download);
					menu.add(11, position, 0, R.string.audio_context_menu_prefetch);
				}
			}
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: if the permission was granted, the stored request
		// goes on to the storage check; otherwise it is dropped.
		if (requestCode == 0x32 /* Settings.ACTION_MANAGE_WRITE_SETTINGS */) {
			if (canWriteSettings()) {
				if ((pendingSoundType != -1) && (pendingTrackIndex != -1)) {
					ensureStoragePermission(pendingSoundType,
							pendingTrackIndex);
				}
			} else {
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	protected void onPause() {
		super.onPause();

		// The list scroll position, player state and current track are written each time the
		// activity leaves the foreground.
		savePlaybackState();
		retainingInstance = false;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio199675_activity_title);
		// The music controls come from a view stub; setInflatedId(-1) leaves the inflated layout
		// with its own id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);

			stub.setInflatedId(-1);
			Object view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}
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

		ImageButton indicatorButton = (ImageButton) findViewById(R.id.prev);
		if (indicatorButton != null) {
			indicatorButton.setOnClickListener(this);
		}
		indicatorButton = (ImageButton) findViewById(R.id.next);
		if (indicatorButton != null) {
			indicatorButton.setOnClickListener(this);
		}
		indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorButton != null) {
			indicatorButton.setOnClickListener(this);
		}
		indicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorButton != null) {
			indicatorButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// A fixed size lets the list skip measuring itself again when its items change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Looked up once; a retained value other than -1 is kept.
		if (themeId == -1) {
			themeId = AppInfo.getAppNameId(this);
		}

		boolean restoringTrackInfo;
		// Restores the track info dialog state and the menu flags saved by onSaveInstanceState.
		// restoringTrackInfo is true when a fetch was running or the dialog was showing.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState
					.getString(LAST_BAD_HTML);
			gettingTrackInfoItem = (AudioItem) savedInstanceState
					.getParcelable(GETTING_TRACK_INFO);
			restoringTrackInfo = (gettingTrackInfoItem != null) || showingTrackInfo;
			// Let the dialog restore itself
			trackInfoTitle = savedInstanceState
					.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState
					.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState
					.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState
					.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState
					.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState
					.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState
					.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState
					.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			showProgress = savedInstanceState
					.getBoolean(SHOW_PROGRESS);
			needRefreshAction = savedInstanceState
					.getBoolean(NEED_REFRESH);
			playlistExpandable = savedInstanceState
					.getBoolean(PLAYLIST_EXPANDABLE);
		} else {
			restoringTrackInfo = false;
		}

		refreshPending = false;
		// When the manager service is not already busy, an expandable playlist is loaded from the
		// saved file, and a fixed playlist is built here from resource arrays and shown at once.
		if (!Audio199675_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					com.mivorio.dev627090.app673933.R.array.Audio199675_track_types,
					com.mivorio.dev627090.app673933.R.array.Audio199675_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// A saved playlist up to a day old is accepted, unless track info is being restored
				if (!showingTrackInfo && !restoringTrackInfo) {
					loadPlaylist(24L * 60 * 60 * 1000);
				} else {
					// A maximum age of 0 is passed while the track info dialog is being restored.
					loadPlaylist(0L);
				}
			} else {
				// Build this non-expandable playlist right away
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				// Same cache key as expandPlaylist uses.
				expander
						.cacheKey = ("Audio199675/playlist_673933_627090_199675");
				expander = expander
						.addTracks(
								this,
								com.mivorio.dev627090.app673933.R.array.Audio199675_track_files,
								com.mivorio.dev627090.app673933.R.array.Audio199675_track_titles,
								com.mivorio.dev627090.app673933.R.array.Audio199675_track_descriptions,
								com.mivorio.dev627090.app673933.R.array.Audio199675_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.ownerClassName = getClass()
						.getName();
				playlist = expander.build();

				// Get the list displayed
				refreshAdapter();
			}
		} else {
			// The playlist manager service is already working on this playlist
			if (savedInstanceState == null) {
				playlistExpandable = Playlist
						.isExpandable(
								this,
								com.mivorio.dev627090.app673933.R.array.Audio199675_track_types,
								com.mivorio.dev627090.app673933.R.array.Audio199675_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If the manager is expanding, the spinner is shown now, or deferred by
			// showRefreshProgress until the menu exists.
			if (Audio199675_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// The hardware volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adBar = (LinearLayout) findViewById(com.mivorio.dev627090.app673933.R.id.contentAdLayout);
		AdManager.attach(this, adBar);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyTheme for the toolbar theme's colors; onToolbarSwatchReady applies the
		// suggested color later.
		applyTheme(-1);
	}


	private void setTotalTimeText(String text) {
		// The view is looked up on first use and then kept.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}


	void playTrackAt(int pos) {
		// The index is set in this playlist first, and the service receives this same playlist, so
		// it starts at pos. Without an adapter item at pos, or without a service, no playback
		// starts.
		if (playlist != null) {
			playlist.setCurrentIndex(pos);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(pos);
		}
		if ((item != null) && (audioService != null)) {
			// Set the current playlist
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			// Starting the service with an Intent also starts it when it isn't running yet
			Intent intent = new Intent(audioService
					.getPlayAction(), null,
					Audio199675.this,
					audioService.getClass());
			intent
					.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX",
							pos);
			startService(intent);
			// Clearing trackTitleView makes the next updateSeekBar set the title from the service
			// again.
			trackTitleView = null;
			// If the service is not yet bound, the same play intent is used to bind and
			// serviceStarting keeps onStart from binding again; when bound, the seek bar is
			// updated at once.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, audioServiceConnection,
						BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}


	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The item is saved only while a fetch is running, so onCreate reads null otherwise.
		if (gettingTrackInfoItem != null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO,
					gettingTrackInfoItem);
		}
		savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO,
				showingTrackInfo);

		// The scroll offset is taken from the live dialog view only while it shows. Otherwise no
		// value is stored, and onCreate restores 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y,
						trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE,
				trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM,
				trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST,
				trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR,
				trackInfoYear);
		savedInstanceState
				.putString(
						TRACK_INFO_SHOUTCAST,
						trackInfoShoutcast);
		savedInstanceState.putString(
				TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(SHOW_PROGRESS,
				showProgress);
		savedInstanceState.putBoolean(NEED_REFRESH,
				needRefreshAction);
		savedInstanceState
				.putBoolean(
						PLAYLIST_EXPANDABLE,
						playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT,
				statusText);
	}


	protected void refreshAdapter() {
		if (recyclerView != null) {
			// The first call creates the adapter; later calls only swap its playlist. The list
			// then scrolls to the index saved by savePlaybackState, or 0 if none is saved.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(
						this, this, this,
						playlist,
						R.layout.audio_list_row_audio199675));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				int index = prefs
						.getInt(LIST_INDEX_TAG, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			// A pending start plays track 0 when the service is stopped, or paused on another
			// playlist, and is then cleared.
			if (refreshPending && (playlist != null)
					&& audioService != null) {
				boolean samePlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !(samePlaylist))) {
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}


	private void setShuffleMode(Playlist.ShuffleMode sm, String note) {
		// Set the shuffle state of this Activity's playlist
		if (playlist != null) {
			// Shuffling reorders this playlist; SEQUENTIAL only sets the mode and keeps the
			// current order.
			playlist.shuffleMode = sm;
			if (sm == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Now set the shuffle state of the audioService's playlist
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = sm;
			if (sm == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					// The service's playlist is shuffled only if its order now differs from ours,
					// or when there is no playlist here.
					if (servicePlaylist.hasSameOrder(playlist) == false) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}

		// Now set the image for this
		updateShuffleIndicator(sm);

		// Update the shuffle mode preference
		SharedPreferences prefs = getSharedPreferences(Audio199675.PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes the mode before returning, so loadShuffleMode and
				// onPrepareOptionsMenu see it at once.
				editor.putString(PLAYLIST_MODE, sm.name());
				editor.commit();
			}
		}

		if ((note != null) && (note.length() > 0)) {
			showToast(note);
		}
	}


	private Playlist.RepeatMode loadRepeatMode() {
		// Reads the saved repeat mode, OFF when none is stored. A stored name that is not a
		// RepeatMode makes valueOf throw. The fallbacks to the playlist, the service and then OFF
		// apply only when no preferences object is returned.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(Audio199675.PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			String pref = prefs.getString(REPEAT_MODE,
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode
					.valueOf(pref);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}


	private Playlist.ShuffleMode loadShuffleMode() {
		// Same lookup as loadRepeatMode, with SEQUENTIAL as the default and last fallback.
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			String pref = prefs.getString(PLAYLIST_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode
					.valueOf(pref);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}


	private void savePlaybackState() {
		// Nothing is saved without a layout manager.
		if (layoutManager != null) {
			int index = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, and 0
			// is stored then.
			if (index == -1) {
				index = 0;
			}
			SharedPreferences scribe = getPreferences(0);
			if (scribe != null) {
				SharedPreferences.Editor recorder = scribe.edit();
				if (recorder != null) {
					recorder.putInt(LIST_INDEX_TAG, index);
					if (playlist != null) {
						recorder.putString(PLAYER_STATE,
								playlist.playerState.name());
						recorder.putInt(CURRENT_TRACK,
								playlist.getCurrentIndex());
					}
					recorder.commit();
				}
			}
		}
	}


	private boolean isPlayingThisPlaylist() {
		// Most UI reactions to playback depend on this; it is false while the service is unbound
		// or plays a different playlist.
		return ((audioService != null) && (playlist != null) && playlist
				.isSamePlaylist(audioService.getPlaylist()));
	}


	private boolean isPhoneAvailable() {
		// A missing TelephonyManager counts as available; only PHONE_TYPE_NONE counts as no phone.
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// Devices without telephony cannot use ringtones
		return (manager == null)
				|| (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}


	private boolean canWriteSettings() {
		boolean canWrite = true;

		// This permission requirement was added in API 23
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System
					.canWrite(this);
		}
		return canWrite;
	}


	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// SHUFFLE keeps the current image and tints it active; every other mode restores the
			// shuffle icon and tints it inactive.
			switch (shuffleMode) {
				case SEQUENTIAL :
					shuffleIndicator
							.setImageDrawable(getResources()
									.getDrawable(
											R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(
							inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE :
					shuffleIndicator.setColorFilter(activeColor,
							PorterDuff.Mode.SRC_IN);
					break;
				default :
					shuffleIndicator
							.setImageDrawable(getResources()
									.getDrawable(
											R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(
							inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}


	private void showRefreshProgress() {
		// Swaps the refresh item for a spinner; before the menu is built, showProgress defers this
		// to onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(
					refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			showProgress = false;
		} else {
			// Show the progress once the refresh action exists
			showProgress = true;
		}
	}


	private void hideRefreshProgress() {
		// Clears the spinner and any deferred request.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(
					refreshMenuItem, (View) null);
		}
		showProgress = false;
	}


	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// ONE_TRACK shows the repeat-one icon. ALL_TRACKS and OFF share the repeat icon and
			// differ only in the active or inactive tint.
			switch (repeatMode) {
				case ALL_TRACKS :
					repeatIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
							R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK :
					repeatIndicator
							.setImageDrawable(getResources()
									.getDrawable(
											R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(
							activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF :
					repeatIndicator
							.setImageDrawable(getResources()
									.getDrawable(
											R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
							inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				default :
					repeatIndicator
							.setImageDrawable(getResources()
									.getDrawable(
											R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
							inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}


	private void setRepeatMode(Playlist.RepeatMode repeatMode, String note) {
		// The mode goes to the service, to this playlist and to the preferences, so a later
		// loadRepeatMode returns it.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		// Update the repeat mode preference
		SharedPreferences prefs = getSharedPreferences(Audio199675.PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if ((note != null) && (note.length() > 0)) {
			showToast(note);
		}
	}


	/**
	 * Gets the name that we use when naming the three types of sounds (Ringtone, Notification sound,
	 * Alarm sound)
	 */
	private String getSoundTypeName(int ringtoneType) {
		String nameString;
		// Takes the sound type values 1, 2 and 4 used by setAsSound; any other value, such as menu
		// type 3, throws IllegalArgumentException.
		switch (ringtoneType) {
			case 1 /* RingtoneManager.TYPE_RINGTONE */:
				nameString = getString(R.string.ringtone);
				break;
			case 2 /* RingtoneManager.TYPE_NOTIFICATION */:
				nameString = getString(R.string.notification_sound);
				break;
			case 4 /* RingtoneManager.TYPE_ALARM */:
				nameString = getString(R.string.alarm_sound);
				break;
			default :
				throw new IllegalArgumentException("Invalid type: "
						+ ringtoneType);
		}
		return nameString;
	}


	/**
	 * Asks the playlist manager service to rebuild the playlist from its resources and save it.
	 * The service reports back through the PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		// A playlist built here with no tracks added, and with the saved modes, is published as
		// current before the service starts. The resource array ids, file name and save flag then
		// tell the service how to rebuild and save it.
		Intent playlistBuilderIntent = new Intent(
				ACTION_EXPAND, null,
				getApplicationContext(),
				Audio199675_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this);
		expander.cacheKey = "Audio199675/playlist_673933_627090_199675";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio199675_PlaylistManager.setCurrentPlaylist(expander
				.build());

		playlistBuilderIntent
				.putExtra(
						"com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID",
						com.mivorio.dev627090.app673933.R.array.Audio199675_track_files);
		playlistBuilderIntent
				.putExtra(
						"com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID",
						com.mivorio.dev627090.app673933.R.array.Audio199675_track_titles);
		playlistBuilderIntent
				.putExtra(
						"com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						com.mivorio.dev627090.app673933.R.array.Audio199675_track_descriptions);
		playlistBuilderIntent
				.putExtra(
						"com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						com.mivorio.dev627090.app673933.R.array.Audio199675_track_types);
		playlistBuilderIntent
				.putExtra(
						"com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME",
						PLAYLIST_FILE);
		playlistBuilderIntent
				.putExtra(
						"com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						true);
		startService(playlistBuilderIntent);

		// Let the user know that something is underway
		showRefreshProgress();
	}


	private void savePlaylist() {
		Intent saveIntent = new Intent(ACTION_SAVE, null,
				this,
				Audio199675_PlaylistManager.class);
		saveIntent.putExtra(
				"com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILE);
		// The playlist goes through the manager's static holder; the intent carries only the file
		// name.
		Audio199675_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater
				.inflate(
						R.menu.audio_list_options_menu,
						menu);

		// When sharing is enabled, the share item always shows in the toolbar with its icon;
		// otherwise it is removed from the menu.
		if (shareOptionEnabled) {
			MenuItem item = menu
					.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefreshAction is set. Holding it lets
		// showRefreshProgress swap in a spinner, and a spinner requested before the menu existed
		// is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showProgress) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}


	@Override
	protected void onRestart() {
		super.onRestart();

		// On return from the background, an expandable playlist follows the manager's last status:
		// EXPANDED starts a new expansion, and SAVED loads a copy up to 24 × 60 × 60 × 1000 =
		// 86,400,000 ms old.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio199675_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24L * 60 * 60 * 1000);
			}
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean selectionTriggersUpdate = false;
		switch (item.getItemId()) {
			case R.id.share : {
				String currentTrackDescription = "";
				// With a track in the service, the share text comes from its now-playing text and
				// its shareable uri. Otherwise it comes from this playlist's current item, and
				// with neither it falls back to the app name.
				if ((audioService != null)
						&& audioService.hasTrack()) {
					String serviceTrackTitle = audioService.getNowPlayingText();
					if ((serviceTrackTitle != null)
							&& (serviceTrackTitle.length() > 0)
							&& !(serviceTrackTitle
									.equals(getString(R.string.no_track)))) {
						currentTrackDescription = getString(
								R.string.listening_to,
								serviceTrackTitle);
					}
					AudioItem current = audioService
							.getCurrentItem();
					if ((current != null) && current.hasShareableUri()) {
						if (currentTrackDescription.length() > 0) {
							currentTrackDescription += " ";
						}
						currentTrackDescription += current.uri;
					}
				} else if ((playlist != null)
						&& (playlist.getCurrentIndex() != -1)) {
					currentTrackDescription = describeTrack(playlist.getCurrentItem());
				}
				if (currentTrackDescription.length() == 0) {
					// Without a track, share the app name instead
					currentTrackDescription = getString(
							R.string.listening_to,
							AppInfo.getAppName(this, themeId));
				}

				Intent emailIntent = new Intent(
						Intent.ACTION_SEND);
				emailIntent.setType("text/plain");

				emailIntent.putExtra(Intent.EXTRA_TEXT, currentTrackDescription);
				startActivity(emailIntent);
				selectionTriggersUpdate = true;
				break;
			}

			case R.id.stop :
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				}
				selectionTriggersUpdate = true;
				break;

			case R.id.refresh :
				// Remember where the user was before the list is rebuilt
				savePlaybackState();

				expandPlaylist();
				selectionTriggersUpdate = true;
				break;

			case R.id.shuffle_mode_on :
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;


			case R.id.shuffle_mode_off :
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;


			// The repeat menu items act only when a playlist exists.
			case R.id.repeat_mode_off :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					selectionTriggersUpdate = true;
				}
				break;


			case R.id.repeat_mode_single :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					selectionTriggersUpdate = true;
				}
				break;


			case R.id.repeat_mode_all :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					selectionTriggersUpdate = true;
				}
				break;

			case R.id.goto_current_track :
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				selectionTriggersUpdate = true;
				break;

			default :
				break;
		}
		// Items handled here return true; the rest go to the superclass.
		return selectionTriggersUpdate || super.onOptionsItemSelected(item);
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the row position set in onCreateTrackContextMenu; -1 goes straight to
		// the superclass.
		int position = item.getItemId();
		boolean eventHandled;

		if (position != -1) {
			switch (item.getGroupId()) {
				// Ringtone, notification and alarm first need write-settings access, then storage
				// permission, using menu types 1, 2 and 3.
				case 1 :
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;


				case 2 :
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;


				case 3 :
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;


				case 4 :
					if (shareMenuEnabled) {
						Intent emailIntent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist
									.getItem(position);
							if (selectedItem != null) {
								String bodyText = describeTrack(
										selectedItem);
								if (bodyText.length() == 0) {
									// Without a title, share the app name instead
									bodyText = getString(
											R.string.listening_to,
											AppInfo.getAppName(
													this,
													themeId));
								}
								emailIntent = new Intent(
										Intent.ACTION_SEND);
								emailIntent.setType("text/plain");

								emailIntent.putExtra(
										Intent.EXTRA_TEXT,
										bodyText);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (emailIntent != null) {
							startActivity(emailIntent);
						}
					}
					break;


				// Stores the item and opens wait dialog 3; onPrepareDialog then starts the fetch.
				case 6 :
					if (playlist != null) {
						AudioItem selectedItem = playlist
								.getItem(position);
						if (selectedItem != null) {
							selectedItem.type
									.isLiveStream();
							gettingTrackInfoItem = selectedItem;
							showDialog(3);
						}
					}
					break;

				// Prefetch and download differ only in the last startDownload argument and, when
				// the cache service is not bound, in the AUTOPLAY extra of the start intent.
				case 11 :
					if (playlist != null) {
						AudioItem selectedItem = playlist
								.getItem(position);
						if ((selectedItem != null) && selectedItem.isDownloadable()
								&& !(selectedItem.type
										.isLiveStream())) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(
										selectedItem.uri, false, true);
							} else {
								Intent intent = new Intent(
										"com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.mivorio.dev627090.app673933.extra.FROM_URI",
										selectedItem.uri);
								intent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY",
										true);
								startService(intent);
							}
						}
					}
					break;

				case 12 :
					if (playlist != null) {
						AudioItem selectedItem = playlist
								.getItem(position);
						if ((selectedItem != null) && selectedItem.isDownloadable()
								&& !(selectedItem.type
										.isLiveStream())) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(
										selectedItem.uri, false, false);
							} else {
								Intent intent = new Intent(
										"com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.mivorio.dev627090.app673933.extra.FROM_URI",
										selectedItem.uri);
								intent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY",
										false);
								startService(intent);
							}
						}
					}
					break;

				case 13 :
					if (playlist != null) {
						if (audioCacheService != null) {
							AudioItem selectedItem = playlist
									.getItem(position);
							if (selectedItem != null) {
								audioCacheService
										.cancelDownload(selectedItem.uri);
							}
						}
					}
					break;

				// Groups 14 and 15 both play the row.
				case 14 :
					playTrackAt(position);
					break;

				case 15 :
					playTrackAt(position);
					break;

				// Pause and stop act only when the row is the current track of the playlist the
				// service plays.
				case 16 :
					if (audioService != null) {
						if ((playlist != null)
								&& playlist
										.isSamePlaylist(audioService
												.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(
									audioService
											.getPauseAction(),
									null, this,
									audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17 :
					if (audioService != null) {
						if ((playlist != null)
								&& playlist
										.isSamePlaylist(audioService
												.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(
									audioService
											.getStopAction(),
									null, this,
									audioService.getClass());
							startService(intent);
						}
					}
					break;

				// Rewinds the row if it is the service's current track, and resets its cached
				// progress to 0 when the cache service is bound; the list is redrawn if either
				// happened.
				case 18 :
					if (audioService != null) {
						if (playlist != null) {
							boolean current;

							current = playlist
									.isSamePlaylist(audioService
											.getPlaylist())
									&& playlist.isCurrentIndex(position);
							if (current) {
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);
								// Rewind the current track
								audioService.seekTo(0);
							}

							boolean playlistStillShowingInAdapter = false;
							if (current) {
								playlistStillShowingInAdapter = true;
							}
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position),
										0);
								playlistStillShowingInAdapter = true;
							}
							if (playlistStillShowingInAdapter) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				// Deletes the cached file directly when the cache service is bound, otherwise
				// through a start intent.
				case 19 :
					if (playlist != null) {
						AudioItem selectedItem = playlist
								.getItem(position);
						if (selectedItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(selectedItem.uri);
							} else {
								Intent intent = new Intent(
										"com.mivorio.dev627090.app673933.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.mivorio.dev627090.app673933.extra.FROM_URI",
										selectedItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default :
					return super.onContextItemSelected(item);
			}
			eventHandled = true;
		} else {
			eventHandled = super.onContextItemSelected(item);
		}
		return eventHandled;
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Dialog 2 shows track info. Its view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach it, and OK or cancel clears showingTrackInfo.
			case 2 :
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialogInterface, int whichButton) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			// Dialog 3 is the wait while info loads. Cancelling it with a task running cancels the
			// task and removes the dialog, so it is built again next time.
			case 3 : {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default :
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each section is shown only when its text is non-empty; otherwise it is hidden
			// together with its heading and divider line.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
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
							// Restore the saved scroll position once the layout is done
							scrollView.post(new Runnable() {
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
			// Preparing the wait dialog starts the fetch for gettingTrackInfoItem: stream metadata
			// for live streams, a file descriptor read for assets, and a remote read for other
			// items.
			final AudioItem item = gettingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream whose uri equals lastBadHtml skips the fetch and shows the item's
					// own info at once.
					if (isNewHtml(item.uri)) {
						gettingTrackInfoItem = item;
						MetadataFetchTask task = new MetadataFetchTask(
								new MetadataFetchTask.LoadListener() {
									@Override
									public void onLoaded(ShoutcastInfo info) {
										showTrackInfo(item, info);
									}
								});
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					gettingTrackInfoItem = item;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfoLoaded(final String title, final String album,
								final String artist, final String year) {
							// Called when the fetch ends. The in-flight state is cleared at once,
							// and the dialogs are switched on the main thread.
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public final void run() {
										removeDialog(3);
										// An empty or missing fetched title falls back to the item
										// title.
										trackInfoTitle = ((title != null) && (title.length() > 0))
												? title : item.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;

										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String file = item.uri;
							// Assets sit under the playlist folder when one is set; e.g. folder
							// "music" and file "a.mp3" give "music/a.mp3".
							String folder = (playlist != null) ? playlist.folder : null;
							String name = ((folder != null) && !("".equals(folder)))
									? folder + "/" + file : file;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(name) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public final void run() {
										removeDialog(3);
										trackInfoTitle = item.title;
										trackInfoAlbum = "";
										trackInfoArtist = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;

										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Make sure that the radio button next to the current sequence mode is checked
		MenuItem menuItem = menu
				.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				// The radio item matching the saved shuffle mode is checked each time the menu is
				// about to show.
				int whichBoxIsIt = ((loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				MenuItem item = subMenu.findItem(whichBoxIsIt);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Make sure that the radio button next to the current REPEAT mode is checked
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {

				int whichBoxIsIt;
				// Unknown repeat modes check the OFF item.
				switch (loadRepeatMode()) {
					case ALL_TRACKS :
						whichBoxIsIt = R.id.repeat_mode_all;
						break;
					case OFF :
						whichBoxIsIt = R.id.repeat_mode_off;
						break;
					case ONE_TRACK :
						whichBoxIsIt = R.id.repeat_mode_single;
						break;
					default :
						whichBoxIsIt = R.id.repeat_mode_off;
						break;
				}

				MenuItem item = subMenu.findItem(whichBoxIsIt);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the blinking and cancels a running info fetch before the service reference is
		// dropped.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;

		audioService = null;
	}


	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// The request code is the menu sound type from ensureStoragePermission. On a grant, the
		// stored track is set as the matching sound, with type 3 mapped to sound type 4.
		switch (requestCode) {
			case 0x1 /* RingtoneManager.TYPE_RINGTONE */:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex,
							1 /* RingtoneManager.TYPE_RINGTONE */);
				}
				break;


			case 0x2 /* RingtoneManager.TYPE_NOTIFICATION */:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex,
							2 /* RingtoneManager.TYPE_NOTIFICATION */);
				}
				break;


			case 0x3 /* alarm sound request */:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex,
							4 /* RingtoneManager.TYPE_ALARM */);
				}
				break;


			default :
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}

		// The request has gone away now that we know about our permissions
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}


	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Only records that an instance is being retained; the superclass supplies the returned
		// object.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	/**
	 * Enables the seek bar and shows the track's position and duration when this playlist is
	 * the one being played; disables it otherwise.
	 */
	protected void updateSeekBar() {
		// Looked up on every call because onStop clears the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if ((audioService != null) && isPlayingThisPlaylist()) {
				// Make seek bar functional
				seekBar.setEnabled(true);

				// The maximum is the track duration, in the same unit as the positions. Without a
				// track, only the progress is reset.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						setTrackTitle(audioService
								.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// The updater is posted only while playing and reposts itself until playback
					// stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				/*
				 * Only changes made by the user are passed on to the service as a seek.
				 */
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							// Only changes made by the user seek, and only while the service plays
							// this playlist; the time text follows either way.
							public final void onProgressChanged(
									SeekBar seekBar,
									int position,
									boolean fromUser) {
								if (fromUser) {
									if (audioService != null) {
										if (isPlayingThisPlaylist()) {
											audioService
													.seekTo(position);
										}
										// Update the current time text
										setCurrentTimeText(TimeFormatter
												.format(position));
									}
								}
							}


							public final void onStartTrackingTouch(
									SeekBar seekBar) {
							}


							public final void onStopTrackingTouch(
									SeekBar seekBar) {
							}

						});

				updatePlayPauseButtons(audioService.isPlaying());

			} else {
				// Disabled while the service plays another playlist or is not bound.
				seekBar.setEnabled(false);

			}
		}

	}


	@Override
	protected void onStart() {
		super.onStart();

		// Binding the cache service starts a cache reconciliation through cacheServiceConnection.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Only playerType is refreshed here; the bind below still sends player type 0.
		playerType = PodcastPreferences.getPlayerType(this);

		// Establish a connection to the audio service
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent serviceIntent = new Intent(
					"com.mivorio.dev627090.app673933.audio.action.START",
					null, this, AudioService.class);
			serviceIntent
					.putExtra(
							"com.mivorio.dev627090.app673933.extra.PLAYER_TYPE",
							0);
			bindService(serviceIntent, audioServiceConnection,
					BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start. onStop unregisters it and nulls the field,
		// so the next onStart registers a new one.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev627090.app673933.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev627090.app673933.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev627090.app673933.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev627090.app673933.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev627090.app673933.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_LOADED);
			filter.addAction(BROADCAST_NOT_LOADED);
			filter.addAction(BROADCAST_SAVED);
			filter.addAction(BROADCAST_EXPANDED);
			filter.addAction(BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Brings the seek bar up to date; it stays disabled until the service connects.
		updateSeekBar();
	}

	private int toolbarColorToSave;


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
		return getResources().getStringArray(com.mivorio.dev627090.app673933.R.array.activity_000_classes);
	}


	@Override
	protected boolean isDetailActivity() {
		return false;
	}


	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}


	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	@Override
	protected void onStop() {
		super.onStop();

		// Undoes onStart: unbinds the cache service, saves an expandable playlist unless a save is
		// running, cancels the cache task, unbinds the audio service and unregisters all three
		// receivers.
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		// Skipped while the manager is already saving.
		if (playlistExpandable && !Audio199675_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}


		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropped so setTrackTitle and updateSeekBar look the views up again after a restart.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}


	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int suggestedThemeColor) {
		// A toolbar color of -1 leaves the controls background unchanged; the theme is applied
		// again with the suggested color either way.
		if (toolbarColor != -1) {
			this.toolbarColorToSave = toolbarColor;
			LinearLayout bottomControls = (LinearLayout) findViewById(R.id.music_controls);
			if (bottomControls != null) {
				bottomControls.setBackgroundColor(toolbarColorToSave);
			}
		}

		applyTheme(suggestedThemeColor);
	}


	@Override
	protected void onUserLeaveHint() {
	}


	@Override
	protected void setContentView() {
		// The layout must contain the views this activity looks up, such as the recycler, the
		// music controls stub and the ad bar.
		setContentView(R.layout.audio_main);
	}

}
