/*
 * Shows one audio playlist in a list with a play-control bar, and keeps that bar and the list in
 * step with a bound AudioService and a bound AudioCacheService. The playlist is built directly
 * from resource arrays, unless those arrays need expanding; in that case
 * Audio199689_PlaylistManager loads, expands and saves it in the background, and
 * PlaylistManagerReceiver picks up the result from a static slot on that class. onStart binds both
 * services and registers the broadcast receivers, and onStop undoes each step. Audio service
 * broadcasts change the seek bar, times, title and play/pause buttons only while the service is
 * playing this screen's playlist. Repeat and shuffle modes live in a shared preferences file, and
 * every change is pushed to both the local playlist and the service's copy.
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

public class Audio199689 extends MivorioActivity implements
	View.OnClickListener,  PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {
	
	/**
	 * Static, so every instance of this activity shares one navigator; isParentReachable asks it
	 * whether the "material" parent can be reached.
	 */
	private static MivorioActivity.ParentNavigator parentChecker = new MivorioActivity.ParentNavigator();
	private static boolean sDefaultFlag = true;
	/**
	 * Set from the swatch colour in onToolbarSwatchReady and painted as the background of the
	 * music_controls layout.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is saved and restored with the instance state, and the
	 * Stopped handling compares it with the no_track string to decide whether to blank the title.
	 */
	private String statusText;
	
	/**
	 * Handles replies from SetRingtoneService for both the success and the error action. The only
	 * visible effect is a long toast with the MESSAGE extra; if that extra is absent, nothing is
	 * shown.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev627090.app673933.SetRingtoneService.ERROR".equals(action)) {
			}
			String message = intent.getStringExtra("com.mivorio.dev627090.app673933.SetRingtoneService.MESSAGE");
			if (message != null) {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Copies AudioService broadcasts into the control bar. Every action is ignored unless
	 * isPlayingCurrentPlaylist holds, so a service playing another playlist leaves this screen's
	 * seek bar, title and buttons as they are.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			if (Audio199689.this.isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED".equals(action)) {
					// The STATE extra carries the name of a PlaybackState constant. valueOf throws
					// IllegalArgumentException for an unknown name and NullPointerException for a
					// missing extra; both are caught and the broadcast is dropped.
					String stateStr = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.STATE");
					
					AudioService.PlaybackState state;
					try {
						state = AudioService.PlaybackState.valueOf(stateStr);
					} catch (IllegalArgumentException | NullPointerException e) {
						return;
					}
					switch (state) {
						// A new track is loading: take the title from the service, show the pause
						// button, stop any blinking left from a pause so the time stays visible,
						// and reset the seek bar and time to zero.
						case Preparing:
							if (audioService != null) {
								Audio199689.this.setTrackTitle(audioService.getNowPlayingText());
							}
							Audio199689.this.updatePlayPauseButtons(true);
							if (blinkTimer != null) {
								if (currentTimeView != null) {
									blinkTimer.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							Audio199689.this.setCurrentTimeText("0:00");
							break;
							
						case Playing:
							// updateSeekBar reads the duration and position from the service and
							// starts the once-a-second progress polling.
							Audio199689.this.updateSeekBar();
							Audio199689.this.updatePlayPauseButtons(true);
							if (blinkTimer != null) {
								if (currentTimeView != null) {
									blinkTimer.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
							
						case Stopped:
							// onStop sets seekBar to null, so the view is looked up again before
							// it is reset.
							if (seekBar == null) {
								seekBar = (SeekBar) Audio199689.this.findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							Audio199689.this.setCurrentTimeText("0:00");
							Audio199689.this.updatePlayPauseButtons(false);
							
							if (blinkTimer != null) {
								if (currentTimeView != null) {
									blinkTimer.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							// The title is blanked only when it currently shows something other
							// than the no_track text, so a "no track" message stays on screen
							// after playback stops.
							if (statusText != null && !statusText.equals(Audio199689.this.getString(R.string.no_track))) {
								Audio199689.this.setTrackTitle("");
							}
							break;
							
						case Paused:
							Audio199689.this.updatePlayPauseButtons(false);
							if (blinkTimer != null) {
								// BlinkTimer repeatedly runs blinkRunnable, which flashes the
								// current-time label while paused; the other states stop it and
								// force the label visible.
								blinkTimer.start();
							}
							break;
							
						default:
							break;
					}

					// Every state change redraws all rows so each row's playing/paused look
					// follows the service. recyclerView is set in onCreate, before any receiver is
					// registered.
					RecyclerView.Adapter adapter = Audio199689.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev627090.app673933.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position uses the same units as the seek bar maximum, which
						// updateSeekBar sets from getDuration; a missing extra counts as 0 and
						// shows "0:00".
						int position = intent.getIntExtra("com.mivorio.dev627090.app673933.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						String timeStr = TimeFormatter.format(position);
						setCurrentTimeText(timeStr);
					}
				}
				
				else if ("com.mivorio.dev627090.app673933.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.NOW_PLAYING_TEXT");
					// A missing or empty text becomes the no_track string. A non-empty text is
					// replaced by an empty title when the service is Stopped and the current title
					// is already something other than no_track, the same rule the Stopped state
					// uses.
					if (text == null || text.length() == 0) {
						text = Audio199689.this.getString(R.string.no_track);
					} else {
						if (audioService != null) {
							AudioService.PlaybackState state = audioService.getState();
							if (state == AudioService.PlaybackState.Stopped) {
								if (statusText != null && !statusText.equals(Audio199689.this.getString(R.string.no_track))) {
									text = "";
								}
							}
						}
					}
					Audio199689.this.setTrackTitle(text);
				}
				
				else if ("com.mivorio.dev627090.app673933.broadcast.TRACK_CHANGED".equals(action)) {
				}
				
				else if ("com.mivorio.dev627090.app673933.broadcast.ERROR".equals(action)) {
					// Errors go into the title slot rather than a toast, so they stay visible
					// until the next title change.
					String message = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.ERROR_MESSAGE");
					if (message != null) {
						Audio199689.this.setTrackTitle(message);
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
	 * Receives the results of the manager requests made by startPlaylistLoad, savePlaylist and
	 * expandPlaylist. The playlist itself is not in the intent: it is read from
	 * Audio199689_PlaylistManager.getCurrentPlaylist().
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {	
			String action = intent.getAction();
			
			if ("com.mivorio.dev627090.app673933.Audio199689.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// bResume is worked out before this.playlist is replaced, so it compares the
				// service's list with the old local list. It is true when the service has no
				// playlist or is holding this same playlist, meaning the service copy should be
				// swapped for the new one.
				boolean bResume = false;
				if (Audio199689.this.audioService != null) {	
					bResume = ((Audio199689.this.audioService.getPlaylist() == null)
							|| Audio199689.this.audioService.getPlaylist().isSamePlaylist(Audio199689.this.playlist));
				}
				// The modes come from preferences, so the newly loaded list keeps the user's last
				// choices instead of whatever the loaded data carried.
				Playlist.RepeatMode rm = Audio199689.this.loadRepeatMode();
				Playlist.ShuffleMode sm = Audio199689.this.loadShuffleMode();
				
				Playlist p = Audio199689_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					Audio199689.this.playlist = p;
					Audio199689.this.playlist.repeatMode = rm;
					Audio199689.this.playlist.shuffleMode = sm;
					
					// The service's current track is carried into the new list before refreshList,
					// so the adapter draws the right row as current.
					Audio199689.this.copyServiceState(Audio199689.this.playlist);
	
					Audio199689.this.refreshList();
					Audio199689.this.updateShuffleIndicator(Audio199689.this.loadShuffleMode());
					Audio199689.this.updateRepeatIndicator(Audio199689.this.loadRepeatMode());
					// Only the load path saves again here; the expand request already asks the
					// manager to save through SAVE_AFTER_EXPANDING.
					Audio199689.this.savePlaylist();
					if (bResume) {
						// Update the audio service's copy of the playlist
						Audio199689.this.audioService.setPlaylist(Audio199689.this.playlist);
						Audio199689.this.audioService.startPosition = 0;
					}
					Audio199689.this.updateSeekBar();
					if ((Audio199689.this.audioService != null)
							&& Audio199689.this.isPlayingCurrentPlaylist()) {
						// If the service was paused on this playlist, blinking restarts, since
						// this path may run without any Paused broadcast arriving.
						if (Audio199689.this.audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev627090.app673933.Audio199689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy, so the list is rebuilt from the resource arrays; the
				// result arrives later as PLAYLIST_EXPANDED.
				Audio199689.this.expandPlaylist();
			}
			
			else if ("com.mivorio.dev627090.app673933.Audio199689.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			
			else if ("com.mivorio.dev627090.app673933.Audio199689.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean bResume = false;
				if (Audio199689.this.audioService != null) {	
					bResume = ((Audio199689.this.audioService.getPlaylist() == null)
							|| Audio199689.this.audioService.getPlaylist().isSamePlaylist(Audio199689.this.playlist));
				}
				Playlist.RepeatMode rm = Audio199689.this.loadRepeatMode();
				Playlist.ShuffleMode sm = Audio199689.this.loadShuffleMode();
				
				Playlist p = Audio199689_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					Audio199689.this.playlist = p;
					Audio199689.this.playlist.repeatMode = rm;
					Audio199689.this.playlist.shuffleMode = sm;
					
					Audio199689.this.copyServiceState(Audio199689.this.playlist);
	
					Audio199689.this.refreshList();
					Audio199689.this.updateShuffleIndicator(Audio199689.this.loadShuffleMode());
					Audio199689.this.updateRepeatIndicator(Audio199689.this.loadRepeatMode());
					if (bResume) {
						// Update the audio service's copy of the playlist
						Audio199689.this.audioService.setPlaylist(Audio199689.this.playlist);
						Audio199689.this.audioService.startPosition = 0;
					}
				}
				// The spinner that expandPlaylist started is cleared even when no playlist came
				// back.
				Audio199689.this.hideRefreshProgress();
			}
			
			else if ("com.mivorio.dev627090.app673933.Audio199689.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws IllegalArgumentException for an unknown status name. Only
					// ERROR_EXPANDING has an effect: it clears the refresh spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							Audio199689.this.hideRefreshProgress();
							break;
							
						default:
							break;
					}
				}
			}
		}
	}
	
	// Copy the state from the currently playing list if necessary
	private void copyServiceState(Playlist currentList) {
		// Points currentList at the track the service is actually playing, then hands currentList
		// to the service. If the service's list differs from this.playlist and is not the same
		// playlist, the method returns before setPlaylist and the service keeps its own list.
		// Example: the service is playing item X, recorded at old index 3; the new list holds X at
		// index 5, so currentList.setCurrentIndex(5).
		if (audioService != null && currentList != null) {
			Playlist oldList = audioService.getPlaylist();
			if (oldList != null) {
				Playlist.prepare();
				if (!oldList.matches(playlist)) {
					if (!oldList.isSamePlaylist(currentList)) {
						return;
					}
					int currentTrack = oldList.getCurrentIndex();
					// The old list's index is trusted only when it points at the item the service
					// reports as current; otherwise the item is searched for in the new list.
					if (currentTrack == -1 || !AudioItem.areSame(oldList.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							// Look to see if the current item is in the new playlist
							currentTrack = currentList.indexOf(item);
							if (currentTrack == -1) {
								// Fall back to matching by URL
								currentTrack = currentList.indexOfUri(item.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					// An index of -1, or one outside the list, leaves currentList's own current
					// index unchanged.
					if (currentList.isValidIndex(currentTrack)) {
						currentList.setCurrentIndex(currentTrack);
					}
				}
				// The player state is copied so that savePlaylistPosition stores the service's
				// state with the list.
				currentList.playerState = audioService.getState();
			}
			// Also reached when the service has no playlist yet. The start position is reset so
			// that the next play request starts from the beginning of the track.
			audioService.setPlaylist(currentList);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * Builds share text from a track's metadata and wraps it in the listening_to format string.
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; a shareable
	 * URI is then added after a space. With an empty title the URI alone is used, and with a null
	 * item an empty string is formatted.
	 */
	private String buildNowPlayingText(AudioItem forItem) {
		String nowPlaying = "";
		
		if (forItem != null) {
			nowPlaying = forItem.title;
			if (nowPlaying != null && nowPlaying.length() > 0) {
				String artist = forItem.artist;
				String album = forItem.album;
				String year = forItem.year;
				
				boolean bHaveArtist = artist != null && artist.length() > 0;
				boolean bHaveAlbum = album != null && album.length() > 0;
				boolean bHaveYear = year != null && year.length() > 0;
									
				if (bHaveArtist || bHaveAlbum || bHaveYear) {
					nowPlaying += " (";
					if (bHaveArtist) {
						nowPlaying += artist;
						if (bHaveAlbum) {
							nowPlaying += ", " + album;
						}
						if (bHaveYear) {
							nowPlaying += ", " + year;
						}
					}
					else if (bHaveAlbum) {
						nowPlaying += album;
						if (bHaveYear) {
							nowPlaying += ", " + year;
						}
					}
					else if (bHaveYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				} 
				if (forItem.hasShareableUri()) {
					String shoutcastText = forItem.uri;
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += shoutcastText;
				}
			} else {		
				String url = forItem.uri;
				if (url != null && url.length() > 0) {
					nowPlaying = forItem.uri;
				} else {
					nowPlaying = "";
				}
			}
		} else {
			nowPlaying = "";
		}
		
		String nowPlayingWithQualifier = getString(R.string.listening_to, nowPlaying);
		return nowPlayingWithQualifier;
	}
	
	/**
	 * These two fields carry a ringtone request across the permission dialog, the system
	 * permission prompt and the write-settings screen. -1 means nothing is pending, and every path
	 * that ends the flow, granted or not, resets both.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	
	/**
	 * Stores the request, then takes one of three paths. If the storage permission is already
	 * held, it sets the ringtone at once. If the platform asks for a rationale, it shows a confirm
	 * dialog whose OK button requests the permission. Otherwise it requests the permission
	 * directly. Requests are answered in onRequestPermissionsResult, which reads
	 * pendingTrackIndex.
	 */
	private void ensureStoragePermission(int requestCode, final int audioItemIndex) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = audioItemIndex;
		
		if (ContextCompat.checkSelfPermission(this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The stored request code is used, and it equals requestCode from
								// the call that opened the dialog.
								ActivityCompat.requestPermissions(Audio199689.this, 
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
										pendingPermissionRequest);
								break;
							
							// The default label shares the negative branch, so any button other
							// than OK clears the pending request.
							default:
							case DialogInterface.BUTTON_NEGATIVE:
				                pendingPermissionRequest = -1;
				                pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
		                pendingPermissionRequest = -1;
		                pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, 
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
						requestCode);
			}
		} else {
			// The request code picks the RingtoneManager type: ringtone, notification or alarm.
			switch (requestCode) {
				case REQUEST_PERMISSION_SET_RINGTONE:
					setRingtoneFromItem(audioItemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
					
				case REQUEST_PERMISSION_SET_NOTIFICATION:
					setRingtoneFromItem(audioItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
					
				case REQUEST_PERMISSION_SET_ALARM:
					setRingtoneFromItem(audioItemIndex, RingtoneManager.TYPE_ALARM);
					break;
					
				default:
					break;
			}
			// Cleared after the direct action so that a later return from the settings screen does
			// not repeat it.
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Always asks first with a confirm dialog. OK opens the system write-settings screen for this
	 * package with request code 50, and onActivityResult continues the flow when it returns with
	 * that code.
	 */
	private void ensureWriteSettingsPermission(int requestCode, int audioItemIndex) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = audioItemIndex;
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev627090.app673933"));
						startActivityForResult(intent, 50);
						break;
					
					default:
					case DialogInterface.BUTTON_NEGATIVE:
		                pendingPermissionRequest = -1;
		                pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}
	
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	private boolean canWriteSettings() {
		// Before API 23 the write-settings permission is granted at install, so only newer
		// versions need the runtime check.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}
	
	/**
	 * Asks the manager to load the saved playlist JSON, passing maxAgeMillisecs as the age limit.
	 * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void startPlaylistLoad(long maxAgeMillisecs) {
		String filename = "Audio199689_playlist.json";
		
		Intent intent = new Intent("com.mivorio.dev627090.app673933.Audio199689.PlaylistManager.action.LOAD", 
				null, Audio199689.this, Audio199689_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}
	
	/**
	 * Resource id of the app name, set lazily in onCreate; share text falls back to that name when
	 * no track text is available.
	 */
	int defaultStationId = -1;
	/**
	 * These codes serve both as permission request codes and as the keys that
	 * ensureStoragePermission and onRequestPermissionsResult map to RingtoneManager types.
	 */
	private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_SET_NOTIFICATION = 2;
	private static final int REQUEST_PERMISSION_SET_ALARM = 3;
	
	/**
	 * Ids for managed dialogs: showDialog with one of them leads to onCreateDialog the first time
	 * and to onPrepareDialog on every show.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_LOADING = 3;
	
	private static final String LAST_BAD_HTML = "LastBad7Html";

	/**
	 * True when the track resource arrays need expanding by the manager. It decides whether the
	 * refresh menu item is kept, whether onStop saves, and whether onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Reset to false in onCreate; when true, refreshList and onServiceConnected start playback at
	 * track 0 and then clear it.
	 */
	private boolean needsExpandedRefresh;

	/**
	 * Set true when the activity hands over a non-configuration instance and false again in
	 * onPause.
	 */
	private boolean retainingInstance;
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";
	
	private CacheLoader cacheLoader;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private AudioService audioService;
	private boolean serviceBound;
	private AudioCacheService cacheService;
	private MenuItem refreshMenuItem;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	AudioItem pendingTrackInfoItem;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Records that the refresh spinner was wanted while no refresh menu item existed yet;
	 * onCreateOptionsMenu shows it once the item is found, and the value is kept across
	 * recreation.
	 */
	private boolean progressPending;
	/**
	 * Whether the refresh item stays in the options menu; onCreateOptionsMenu removes the item
	 * when this is false.
	 */
	private boolean refreshActionPending;
	private TextView titleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Starting tint values; applyThemeColors replaces both, from onCreate and again from
	 * onToolbarSwatchReady.
	 */
	private int tintColor = -536870913;
	private int activeTintColor = -536870913;
	/**
	 * True while the track info dialog is open. It is saved so the dialog text can be restored,
	 * and the dialog's OK and cancel listeners clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Stops onStart from issuing a second bind before onServiceConnected arrives; onStop clears it
	 * together with serviceBound.
	 */
	private boolean bindRequested = false;
	private boolean cacheServiceBound = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    int trackInfoScrollY;
    TrackInfoTask trackInfoTask;
    /**
     * hasNewHtml compares URLs against this value; a live stream whose URL equals it skips the
     * metadata fetch.
     */
    volatile String lastBadHtml;
	private boolean blinkOn = false;
	/**
	 * Created while the activity is being built, so posted runnables run on the main thread even
	 * when the caller is a background task callback.
	 */
	private final Handler handler = new Handler();

	/**
	 * Reconciles the cache service's records with the playlist in the background. It is started by
	 * cacheConnection once the cache service is bound and is cancelled in onStop. activity must be
	 * set before execute, because doInBackground reads everything through it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio199689 activity;
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean cacheChanged = false;
			
			if (activity.playlist != null && activity.cacheService != null) {
				// Both cache settings are read once per run, so a change made during the pass
				// applies only to the next run.
				boolean keepDownloads = CachePrefs.isCachingEnabled();
				boolean download = CachePrefs.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean playingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, currentItem is AudioItem.empty(),
					// and each row's isCurrentItem comes from comparing it with that.
					AudioItem currentItem = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int len = activity.playlist.size();
					// The loop checks isCancelled on each item so that onStop's cancel ends the
					// pass early.
					for (int i = 0; i < len && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.isSameTrack(currentItem);
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// A downloaded mark is cleared when caching is turned off or
								// checkLocalFile no longer finds the file on disk.
								if (cacheItem.downloaded) {
									boolean keepLocal = keepDownloads && activity.checkLocalFile(url);
									if (!keepLocal) {
										activity.cacheService.setDownloaded(url, false);
										cacheChanged = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued items start downloading unless
								// they are live streams or not downloadable.
								if (download && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.startDownload(item.uri, false, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!playingCurrent || !isCurrentItem) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										cacheChanged = true;
									}
								}
								
							}
							
							// The current track's status is set from the service: STREAMING or
							// PLAYING while playing, depending on isStreaming, and PAUSED while
							// paused.
							if (playingCurrent && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										cacheChanged = true;
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										cacheChanged = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									cacheChanged = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service, the pass only checks downloaded marks;
					// playback status is left alone.
					int len = activity.playlist.size();
					for (int i = 0; i < len && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.downloaded) {
									boolean keepLocal = keepDownloads && activity.checkLocalFile(url);
									if (!keepLocal) {
										activity.cacheService.setDownloaded(url, false);
										cacheChanged = true;
									}
								}
							}
						}
					}
				}
			}
			
			// The flag tells onPostExecute whether any record changed and the list needs
			// redrawing.
			return new Boolean(cacheChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object arg) {
			Boolean cacheChanged = (Boolean) arg;
			// onPostExecute runs on the main thread, and redraws only when the task was not
			// cancelled and something changed.
			if (!isCancelled() && cacheChanged) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * True only when the service is bound, a local list exists, and isSamePlaylist matches the
	 * service's list. Receivers, the seek bar and prev/next use it to tell this screen's playback
	 * from other playback.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean playingCurrent = (audioService != null)
			&& (playlist != null)
			&& (playlist.isSamePlaylist(audioService.getPlaylist()));
		return playingCurrent;
	}
	
	/**
	 * Reads the REPEAT_MODE name from the shared "AudioActivity" preferences file, defaulting to
	 * OFF when nothing is stored. A stored name that is not a constant makes valueOf throw
	 * IllegalArgumentException. The chain of fallbacks applies when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode rm = null;
    	SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", MODE_PRIVATE);
    	if (prefs != null) {
        	String pls = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
        	rm = Playlist.RepeatMode.valueOf(pls);
    	}
		if (rm == null) {
			if (playlist != null) {
				rm = playlist.repeatMode;
			} else if (audioService != null) {
				rm = audioService.getRepeatMode();
			} else {
				rm = Playlist.RepeatMode.OFF;
			}
		}
		return rm;
	}	
	
	/**
	 * Same pattern as loadRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode sm = null;
    	SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", MODE_PRIVATE);
    	if (prefs != null) {
        	String pls = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
        	sm = Playlist.ShuffleMode.valueOf(pls);
    	}
		if (sm == null) {
			if (playlist != null) {
				sm = playlist.shuffleMode;
			} else if (audioService != null) {
				sm = audioService.getShuffleMode();
			} else {
				sm = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return sm;
	}	
	
	/**
	 * Looks up the seek bar again on every call, because onStop clears the cached view. When the
	 * service is playing this playlist, it enables the bar, sets the maximum to the duration, and
	 * shows the position and total time. Otherwise the bar is disabled and the user cannot seek.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar) Audio199689.this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						Audio199689.this.setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					// A position of -1 from the service is shown as zero progress and "0:00", and
					// the same goes for a duration of -1.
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
					if (audioService.isPlaying()) {
						// Starts the progressUpdater chain, which then reposts itself every 1000
						// ms while the service keeps playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					} 
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek the service; setProgress calls from the updater and
						// receivers report fromUser as false, so they never send a seek back.
						// Dragging while another playlist plays only changes the time label.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
			}
		}
		
	}

	/**
	 * Polls the service position, shows it, and reposts itself after 1000 ms while isPlaying
	 * holds. The chain ends on its own once playback stops, and updateSeekBar starts it again on
	 * the next Playing broadcast.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String timeStr = TimeFormatter.format(position);
						setCurrentTimeText(timeStr);
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	/**
	 * Caches the view on first use; onStop does not clear it, unlike titleView and seekBar.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) Audio199689.this.findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) Audio199689.this.findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
	/**
	 * OFF gets the plain repeat icon in activeTintColor, the colour applyThemeColors derives from
	 * the text colour. ONE_TRACK gets the repeat-one icon in tintColor, and ALL_TRACKS the plain
	 * icon in tintColor, so the icon together with its colour tells all three modes apart.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView ii = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (ii != null) {
			switch (repeatMode) {
				case OFF:
					ii.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ii.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
					break;
					
				case ONE_TRACK:
					ii.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					ii.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
					
				case ALL_TRACKS:
					ii.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ii.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					ii.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					ii.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ii.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
		
	}
	
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton ii = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (ii != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					ii.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ii.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
					break;
					
				case SHUFFLE:
					// SHUFFLE keeps whatever drawable the button already has and only changes its
					// tint to tintColor.
					ii.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
					
				default:
					ii.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ii.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Applies the mode to the service, the local playlist and the indicator, then stores it;
	 * commit writes synchronously so loadRepeatMode sees the new value immediately. An empty or
	 * null message means no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
            	editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
        	showToast(toastMessage);
        }
	}
	
	/**
	 * The local list is reshuffled when SHUFFLE is chosen. The service's list is reshuffled only
	 * when hasSameOrder reports that its order differs from the freshly shuffled local list, or
	 * when there is no local list. Choosing SEQUENTIAL only sets the mode field on both lists.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		if (p != null) {
			p.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!p.hasSameOrder(playlist)) {
						p.shuffle();
					}
				} else {
					p.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
            	editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
        	showToast(toastMessage);
        }
	}
	
	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when playing is true and the service is playing this
		// playlist; in every other case the play button shows, so exactly one of the two is
		// visible whenever both exist.
		boolean updateButtons = playing && isPlayingCurrentPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null) {
			if (updateButtons) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (updateButtons) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * A color of -1 means "derive": tintColor then comes from the text colour of the toolbar
	 * theme. activeTintColor is the theme's secondary text colour worked out from tintColor.
	 * Playback buttons and labels get tintColor; the shuffle and repeat indicators get
	 * activeTintColor.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			tintColor = color;
		}
		activeTintColor = tintColor;
		// When the theme attribute resolves to 0, activeTintColor stays equal to tintColor.
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			activeTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), tintColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(tintColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(tintColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(tintColor);
		}
	}
		
	/**
	 * One Toast object is reused, so quick successive messages replace each other instead of
	 * queuing.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}
	
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position >= 0) {
			startPlayback(position);
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName = null;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
				
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
				
			default:
				// Only the three RingtoneManager types used by the context menu are accepted; any
				// other value throws.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeName;
	}
	
	private boolean hasTelephony() {
		// Assumed true when the TelephonyManager is unavailable; only PHONE_TYPE_NONE counts as no
		// telephony.
		boolean hasTelephony = true;
		TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telMgr != null) {
			int phoneType = telMgr.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}
		return hasTelephony;
	}
	
	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the track is not a live stream, and that a phone is present when the type is
	 * RINGTONE. Each failed check shows a long toast. Otherwise the item, the playlist folder and
	 * the type go to SetRingtoneService, and its reply comes back through SetRingtoneReceiver.
	 */
	private void setRingtoneFromItem(int audioItemIndex, int ringtoneType) {
		String error = null;
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			error = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		} else {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(audioItemIndex)) {
					item = playlist.getItem(audioItemIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						error = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, error, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						error = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, error, Toast.LENGTH_LONG).show();
					} else {
						Intent i = new Intent(this, SetRingtoneService.class);
						i.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_ITEM", item);
						i.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						i.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(i);
					}
				} else {
						error = getString(R.string.error_could_not_get_selected_item);
						Toast.makeText(this, error, Toast.LENGTH_LONG).show();					
				}
			} else {
				error = getString(R.string.error_no_playlist);
				Toast.makeText(this, error, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Group ids encode the action and the item id carries the row position; onContextItemSelected
	 * switches on the group and reads the position back. Example: "Share" on row 4 is added as
	 * group 4, id 4.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			
			if (item != null) {
				menu.setHeaderTitle(item.title);		
				
				// Track info (group 6) is offered only when the row has an item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
													
			// The ringtone entry appears only on devices with telephony, matching the check in
			// setRingtoneFromItem.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			} 
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// Exactly one set of download actions is added: cancel while queued or downloading,
			// delete when already cached, otherwise download plus prefetch.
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
		return getResources().getStringArray(R.array.activity_000_classes);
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
	
	/**
	 * Request code 50 is the return from the write-settings screen. If the permission is now
	 * granted and a request is pending, the flow moves on to the storage permission step;
	 * otherwise the pending request is dropped. super is called either way.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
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
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The local playlist replaces the service's copy before the play intent is
					// sent; with no local list, TRACK_INDEX falls back to 0.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// When the service plays this playlist, it moves to the previous track itself.
				// Otherwise only the local selection moves and the list redraws; no playback
				// starts.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} 
			else if (id == R.id.next) {
				// Same split as prev: the service advances, or only the local selection moves,
				// using the MANUAL advance reason.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// The toggle is decided from the stored mode, not from the playlist field, so it
				// stays correct even before a playlist exists.
				Playlist.ShuffleMode sm = loadShuffleMode();
				if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Each tap moves repeat mode one step round the cycle OFF, ONE_TRACK, ALL_TRACKS
				// and back to OFF, with a toast naming the new mode.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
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
	 * The menu item id is the row position set in onCreateTrackContextMenu; -1 means the item did
	 * not come from that menu and goes to super. Unknown groups return super's answer directly.
	 * Every handled group returns true, even when its guards left nothing to do.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		int trackIndex = item.getItemId();
		
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
			
				case 1:
		        	if (ringtoneEnabled) {
			            // The write-settings permission is checked first; when it is missing, the
			            // storage step is postponed until onActivityResult sees code 50 with the
			            // permission granted.
			            if (canWriteSettings()) {
			            	ensureStoragePermission(REQUEST_PERMISSION_SET_RINGTONE, trackIndex);
			            } else {
			            	ensureWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, trackIndex);
			            }
		        	}
					break;
					
				case 2:
		        	if (notificationEnabled) {
			            if (canWriteSettings()) {
			            	ensureStoragePermission(REQUEST_PERMISSION_SET_NOTIFICATION, trackIndex);
			            } else {
			            	ensureWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION, trackIndex);
			            }
		        	}
					break;
					
				case 3:
		        	if (alarmEnabled) {
			            if (canWriteSettings()) {
			            	ensureStoragePermission(REQUEST_PERMISSION_SET_ALARM, trackIndex);
			            } else {
				            ensureWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM, trackIndex);
			            }
		        	}
					break;
					
				case 4:
					if (shareEnabled) {
						String error = null;
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);		
							if (currentItem != null) {	
								// The share text for the chosen row comes from
								// buildNowPlayingText; if that is empty, the app name is used.
								String nowPlaying = buildNowPlayingText(currentItem);
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, defaultStationId));
								}
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							} else {
								error = getString(R.string.error_could_not_get_selected_item);
								Toast.makeText(this, error, Toast.LENGTH_LONG).show();
							}
						} else {
							error = getString(R.string.error_no_playlist);
							Toast.makeText(this, error, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
					
				case 6:
					if (playlist != null) {
						AudioItem pendingItem = playlist.getItem(trackIndex);
						if (pendingItem != null) {
							pendingItem.type.isLiveStream();
							// The item is stored before the dialog is shown, because
							// onPrepareDialog for DIALOG_LOADING reads pendingTrackInfoItem to
							// start the fetch.
							pendingTrackInfoItem = pendingItem;
	
							showDialog(DIALOG_LOADING);
						}
					}
					break;
					
				case 11:
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(trackIndex);
						if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
							// Prefetch passes true as the last startDownload argument, matching
							// the AUTOPLAY true extra used when the cache service is not bound and
							// a DOWNLOAD intent is sent instead.
							if (cacheService != null) {
								cacheService.startDownload(currentItem.uri, false, true);
							} else {
								Intent i = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD", 
										null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", currentItem.uri);
								i.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", true);
								startService(i);
							}
						}
					}
					break;
					
				case 12:
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(trackIndex);
						if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
							// A plain download uses false in both places, so it does not start
							// playback.
							if (cacheService != null) {
								cacheService.startDownload(currentItem.uri, false, false);
							} else {
								Intent i = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD", 
										null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", currentItem.uri);
								i.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", false);
								startService(i);
							}
						}
					}
					break;
					
				case 13:
					if (playlist != null) {
						// Cancelling needs the bound cache service; when it is not bound, nothing
						// happens.
						if (cacheService != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null) {
								cacheService.cancelDownload(currentItem.uri);
							}
						}
					}
					break;
					
				case 14:
					// Groups 14 and 15 both start playback at the chosen row.
					startPlayback(trackIndex);
					break;
					
				case 15:
					startPlayback(trackIndex);
					break;
					
				case 16:
					// Pause and stop (groups 16 and 17) act only when the row is the service's
					// current track on this same playlist; for any other row nothing is sent.
					if (audioService != null) {
						if (playlist != null) {
							boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
							if (currentTrack) {
								currentTrack = playlist.isCurrentIndex(trackIndex);
							}
							if (currentTrack) {
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);
								startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
							}
						}
					}
					break;
					
				case 17:
					if (audioService != null) {
						if (playlist != null) {
							boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
							if (currentTrack) {
								currentTrack = playlist.isCurrentIndex(trackIndex);
							}
							if (currentTrack) {
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);
								startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
							}
						}
					}
					break;
					
				// Resets the saved progress of the row to 0. For the track the service is playing,
				// it also seeks to the start and turns off autoplay. The list redraws whenever a
				// progress value was reset.
				case 18:
					if (audioService != null) {
						if (playlist != null) {
							boolean refreshList = false;
							boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
							if (currentTrack) {
								currentTrack = playlist.isCurrentIndex(trackIndex);
							}
							if (currentTrack) {
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (cacheService != null) {
									cacheService.setProgress(playlist.getUri(trackIndex), 0);
								}
								refreshList = true;
							} else {
								if (cacheService != null) {
									cacheService.setProgress(playlist.getUri(trackIndex), 0);
									refreshList = true;
								}
							}
							if (refreshList) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
					
				case 19:
					// Deletes the cached file through the bound service, or through a DELETE
					// intent to AudioCacheService when it is not bound.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(audioItem.uri);
							} else {
								Intent i = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DELETE", 
										null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", audioItem.uri);
								startService(i);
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
	 * Inflates the control bar, wires the buttons, sets up the list, restores saved dialog and
	 * status state, and then chooses where the playlist comes from: the manager service, or the
	 * resource arrays directly.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio199689_activity_title);

		ViewStub vs = (ViewStub) this.findViewById(R.id.music_controls);
		if (vs != null) {
			vs.setLayoutResource(R.layout.music_controls);
			// -1 equals View.NO_ID, so the inflated view keeps the id given in its own layout.
			vs.setInflatedId(-1);
			View v = vs.inflate();
			if (v == null) {
				vs.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton sidebutton = (ImageButton) this.findViewById(R.id.prev);
		if (sidebutton != null) {
			sidebutton.setOnClickListener(this);
		}
		sidebutton = (ImageButton) this.findViewById(R.id.next);
		if (sidebutton != null) {
			sidebutton.setOnClickListener(this);
		}		
		sidebutton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (sidebutton != null) {
			sidebutton.setOnClickListener(this);
		}		
		sidebutton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (sidebutton != null) {
			sidebutton.setOnClickListener(this);
		}        
              
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        
		layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (this.defaultStationId == -1) {
    		this.defaultStationId = AppInfo.getAppNameId(this);
        }
        
        boolean trackInfoPending;
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
        	lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
        	pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
        	// Track info counts as pending when the dialog was open or a fetch was still running
        	// at save time.
        	trackInfoPending = showingTrackInfo || (pendingTrackInfoItem != null);
        	trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
        	trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
        	trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
        	trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
        	trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
        	trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
        	trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
        	statusText = savedInstanceState.getString(STATUS_TEXT);
        	if (statusText != null) {
        		setTrackTitle(statusText);
        	}
        	progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
        	refreshActionPending = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
        	playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
        	trackInfoPending = false;
        }
        
        needsExpandedRefresh = false;
        
		// When the manager is idle, an expandable list is loaded from the saved file with an age
		// limit of 24·60·60·1000 = 86,400,000 ms, or 0 when track info is pending. A
		// non-expandable list is built here from the arrays and shown at once.
		if (!Audio199689_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, 
					R.array.Audio199689_track_types,
					R.array.Audio199689_track_files); 
			if (this.playlistExpandable) {
				refreshActionPending = true;
				startPlaylistLoad(showingTrackInfo || trackInfoPending ? 0L : 24L * 60L * 60L * 1000L);
			} else {
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.cacheKey = "Audio199689/playlist_673933_627090_199689";
				pe = pe.addTracks(this, R.array.Audio199689_track_files, R.array.Audio199689_track_titles,
						R.array.Audio199689_track_descriptions, R.array.Audio199689_track_types);

				pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
				pe.shuffleMode = loadShuffleMode();
				pe.repeatMode = loadRepeatMode();
				pe.ownerClassName = getClass().getName();
				playlist = pe.build();
				refreshList();
			}
		} else {
			// When the manager is busy, its broadcast will deliver the playlist. On a fresh start,
			// expandability is worked out again so the refresh item is kept or dropped; otherwise
			// the restored flags stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, 
						R.array.Audio199689_track_types,
						R.array.Audio199689_track_files);
				refreshActionPending = playlistExpandable;
			}
			if (Audio199689_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
				
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
		Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (disp != null) {
			lastRotation = disp.getRotation();
		} 
		// -1 makes applyThemeColors take the tint from the toolbar theme until
		// onToolbarSwatchReady supplies a colour.
		applyThemeColors(-1);
	}
	
	/**
	 * Builds the managed dialogs once. The track info dialog keeps its inflated view in
	 * trackInfoView, which onPrepareDialog fills before each show; OK and cancel clear
	 * showingTrackInfo so it is not restored later.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				{
                    LayoutInflater factory = LayoutInflater.from(this);
                    trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                    android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this)
                            .setCancelable(true)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            	public void onCancel(DialogInterface dialog) {
                            		showingTrackInfo = false;
                            	}
							});
                    dialog = b.create();
				}
     	    	break;
     	    	
			case DIALOG_LOADING:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					
		            progressDialog.setMessage(getString(R.string.getting_track_info));
		            progressDialog.setIndeterminate(true);
		            // Cancelling the loading dialog stops the running fetch and removes the
		            // dialog, so the next showDialog builds it again and onPrepareDialog starts a
		            // new fetch.
		            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(DIALOG_LOADING);
							}
						}
		            });
		            dialog = progressDialog;
		        }
				break;
     	    	
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);
		
        // When share is enabled, the share item is forced into the toolbar as an icon; when
        // disabled, it is removed.
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
    	        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	        if (share != null) {
    		        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        	        share.setIcon(R.drawable.ic_share_black_24dp);
    	        }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only while refreshActionPending holds. A spinner requested
        // before the menu existed is shown now that the item can be found.
        if (refreshActionPending) {
	        this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
        } else {
    		this.refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
        }
		
		return super.onCreateOptionsMenu(mi, menu, false);
	}

	@Override
	protected void onDestroy() {
		// Stops blinking, cancels any track info fetch and drops the service reference, so late
		// callbacks find nothing pending.
		super.onDestroy();
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		
		audioService = null;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        
        switch (item.getItemId()) {
            // Prefers the service's now-playing text when it has a track, skipping it if it equals
            // no_track, and adds a shareable URI after a space. Without a track, the text is built
            // from the playlist's current item. The app name is the last fallback.
            case R.id.share: {
    			String nowPlaying = "";
    			if (audioService != null && audioService.hasTrack()) {
		    		String title = audioService.getNowPlayingText();
		    		if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
		    			nowPlaying = getString(R.string.listening_to, title);
		    		}
		    		AudioItem item2 = audioService.getCurrentItem();
		    		if (item2 != null && item2.hasShareableUri()) {
		    			String cast = item2.uri;
		    			if (nowPlaying.length() > 0) {
		    				nowPlaying += " ";
		    			}
		    			nowPlaying += cast;
		    		}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
		    		AudioItem item2 = playlist.getCurrentItem();
		    		nowPlaying = buildNowPlayingText(item2);
		    	}
		    	if (nowPlaying.length() == 0) {
		    		nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, defaultStationId));
		    	}
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(i);
				result = true;
            }
                break;
       
			case R.id.refresh:
				// The scroll position is saved first so that refreshList can restore it once the
				// expanded list arrives.
				savePlaylistPosition();
				this.expandPlaylist();
				result = true;
				break;

			// The shuffle items leave result false, so super.onOptionsItemSelected also sees them.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
				
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
				
			case R.id.repeat_mode_off:
				// Repeat choices have no effect when no playlist is loaded.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
				
			case R.id.goto_current_track:
				// This entry always just shows the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
				
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
				
            default:
                break;
        }
		
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list scroll position, the player state and the current index each time the
		// activity leaves the foreground.
		savePlaylistPosition();
		this.retainingInstance = false;
	}
	
	/**
	 * Clears the task and pending item, then posts to the main thread: it removes the loading
	 * dialog, fills the trackInfo fields and shows the info dialog. Fetch callbacks call it.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
	   	trackInfoTask = null;
		pendingTrackInfoItem = null;
    	if (handler != null) {
	    	final class RunnableExt implements Runnable {
	    		@Override
	    		public void run() {
	    			removeDialog(DIALOG_LOADING);
	    			// ShoutcastInfo.empty() is compared by reference, so only that exact object
	    			// counts as "no info".
	    			if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
	    				String newline = System.getProperty("line.separator");
		    			String title = shoutcastInfo.getSongTitle();
		    			if (title.length() > 0) {
		    				// Example: item title "Radio One" and song title "Hit" give "Radio
		    				// One", two line separators, then "Hit".
		    				trackInfoTitle = item.title + newline + newline + shoutcastInfo.getSongTitle();
		    			} else {
		    				trackInfoTitle = item.title;
		    			}
		    			
	    				// The stats text has one line each for online status (a status of 0 means
	    				// offline), current and unique listeners, peak, maximum and bitrate.
	    				trackInfoShoutcast = "" + 
	    				(shoutcastInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
	    					+ newline + 
	    				getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline +
	    				getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newline +
	    				getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline +
	    				getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
	    			} else {
	    				trackInfoTitle  = item.title;
	    				trackInfoShoutcast = "";
	    			}
	    			// Artist, album and year are set empty, so onPrepareDialog hides those rows.
	    			trackInfoArtist = "";
	    			trackInfoAlbum = "";
	    			trackInfoYear = "";
	    			trackInfoDescription = item.description;
	    			trackInfoScrollY = 0;
	    			showingTrackInfo = true;
	    			showDialog(DIALOG_TRACK_INFO);
	    			hasNewHtml(item.uri);
	    		}
	    		AudioItem item;
	    		ShoutcastInfo shoutcastInfo;
	    		
	    		RunnableExt(AudioItem item, ShoutcastInfo shoutcastInfo) {
	    			this.item = item;
	    			this.shoutcastInfo = shoutcastInfo;
	    		}
	    	}
	    	RunnableExt r = new RunnableExt(item, shoutcastInfo);
	    	handler.post(r);
    	}
    }
	
	/**
	 * False for a null URL or for the URL held in lastBadHtml; true otherwise.
	 */
	private boolean hasNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}
	
	/**
	 * For the info dialog, each section's heading, divider and text appear only when the field is
	 * non-empty, and a missing title shows track_has_no_title. For the loading dialog, the fetch
	 * is started here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);					
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);				
				
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
	
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);					
				
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);					
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);					
				
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog is laid out; a
							// ScrollView limits scrollTo to its content height, so an earlier call
							// could not reach the saved offset.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_LOADING) {					
			// Picks the fetch. A live stream uses MetadataFetchTask, unless its URL equals
			// lastBadHtml, in which case empty info is shown at once. A bundled asset uses
			// AssetInfoTask on an opened file descriptor. Anything else uses RemoteInfoTask. All
			// three report through showTrackInfo.
			final AudioItem pendingItem = pendingTrackInfoItem;
			
			if (pendingItem != null) {
				if (pendingItem.type.isLiveStream()) {
					if (hasNewHtml(pendingItem.uri)) {
						this.pendingTrackInfoItem = pendingItem;
			    		MetadataFetchTask.LoadListener listener = new MetadataFetchTask.LoadListener() {
							@Override
							public void onLoaded(ShoutcastInfo info) {
								showTrackInfo(pendingItem, info);
								// After live stream metadata arrives, the list also redraws.
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}					
						};	
						MetadataFetchTask task = new MetadataFetchTask(listener);
						trackInfoTask = task;
						task.execute(new String[] {pendingItem.uri});
					} else {
						showTrackInfo(pendingItem, ShoutcastInfo.empty());
					}
		    	} else {
					this.pendingTrackInfoItem = pendingItem;
		    		MetadataFetchTask.LoadListener listener = new MetadataFetchTask.LoadListener() {
						@Override
						public void onLoaded(ShoutcastInfo info) {
							showTrackInfo(pendingItem, info);
						}					
					};	
					if (pendingItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String filename = pendingItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							
							// Example: folder "music" and uri "a.mp3" open the asset
							// "music/a.mp3"; a null or empty folder leaves the uri as it is.
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							AssetFileDescriptor file = getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[] {file});
						} catch (IOException e1) {
							e1.printStackTrace();
		    				trackInfoTask = null;
		    				pendingTrackInfoItem = null;
			    			if (handler != null) {
						    	Runnable r = new Runnable() { 		
									@Override
									public void run() {			
										removeDialog(DIALOG_LOADING);
										Toast.makeText(Audio199689.this, 
												getString(R.string.unable_to_retrieve_track_info_format, 
														pendingItem.uri), 
												Toast.LENGTH_LONG).show();
									}
						    	};
						    	handler.post(r);
			    			}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] {pendingItem.uri});
					}
		    	}
			} else {
				// With nothing pending, the loading dialog is closed; the toast is worded by
				// whether a status title is showing.
				if (handler != null) {
			    	Runnable r = new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_LOADING);
							if (statusText != null && statusText.length() > 0) {
								showToast(getString(R.string.show_track_info_report_broken_metadata));
							} else {
								showToast(getString(R.string.show_track_info_no_track));
							}
						}
			    	};
		    		handler.post(r);
				}
			}
			
		}
	}

	/**
	 * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null) {
			SubMenu sm = mi.getSubMenu();
			if (sm != null) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				int itemId = R.id.shuffle_mode_off;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}
				mi = sm.findItem(itemId);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}
		
		mi = menu.findItem(R.id.repeat_mode);
		if (mi != null) {
			SubMenu sm = mi.getSubMenu();
			if (sm != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
						
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
						
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
				}
				mi = sm.findItem(itemId);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A grant sets the ringtone for pendingTrackIndex with the matching type; a denial does
	 * nothing. The pending fields are cleared on every path, including codes handed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, 
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_PERMISSION_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				
			case REQUEST_PERMISSION_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				
			case REQUEST_PERMISSION_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
				
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists react. An EXPANDED status expands again, a SAVED status reloads
		// the saved file with a 24-hour (86,400,000 ms) limit, and any other status does nothing.
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio199689_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(1000L * 60L * 60L * 24L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	@SuppressWarnings("deprecation")
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is open; otherwise the last
		// stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY, progressPending);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION, refreshActionPending);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Binds the cache service, binds AudioService with the START action, and registers three
	 * receivers. Each step is guarded by a flag or a null check, so a repeated onStart does not
	 * bind or register twice. The final updateSeekBar usually runs before the bind completes, so
	 * onServiceConnected calls it again.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		playerType = PodcastPreferences.getPlayerType(this);
	    Intent serviceIntent;
		if (!this.serviceBound && !bindRequested) {
			bindRequested = true;
			serviceIntent = new Intent("com.mivorio.dev627090.app673933.audio.action.START",
			        null, Audio199689.this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev627090.app673933.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev627090.app673933.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev627090.app673933.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev627090.app673933.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_SET");
			playlistFilter.addAction("com.mivorio.dev627090.app673933.SetRingtoneService.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, playlistFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev627090.app673933.Audio199689.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev627090.app673933.Audio199689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev627090.app673933.Audio199689.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev627090.app673933.Audio199689.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev627090.app673933.Audio199689.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// Undoes onStart in reverse. An expandable list is saved unless the manager is already
		// saving or expanding, and the cache sync is cancelled before the audio service is
		// unbound.
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (playlistExpandable) {
			if (!Audio199689_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;	
			// Cleared with serviceBound so that the next onStart binds again.
			bindRequested = false;	
		}
		if (audioServiceReceiver != null) {
			this.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
				
		if (ringtoneReceiver != null) {
			this.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			this.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Cached views are dropped so later updates look them up again.
		titleView = null;
		seekBar = null;
				
		this.hideRefreshProgress();
	}
	
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev627090.app673933.Audio199689.PlaylistManager.action.SAVE",
				null, this, Audio199689_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199689_playlist.json");
		// The playlist travels through the manager's static slot, not the intent, so it must be
		// set before startService.
		Audio199689_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Places an expander-built playlist with the stored modes in the manager's static slot, then
	 * sends the resource array ids so the manager expands the tracks and saves the result. The
	 * outcome arrives as PLAYLIST_EXPANDED or an ERROR broadcast; the spinner shows until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev627090.app673933.Audio199689.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio199689_PlaylistManager.class);		
		
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.cacheKey = "Audio199689/playlist_673933_627090_199689";
		pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
		pe.shuffleMode = Audio199689.this.loadShuffleMode();
		pe.repeatMode = Audio199689.this.loadRepeatMode();
		pe.ownerClassName = Audio199689.this.getClass().getName();
		Playlist p = pe.build();		
		Audio199689_PlaylistManager.setCurrentPlaylist(p);
		
		intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID", R.array.Audio199689_track_files);
		intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio199689_track_titles);
		intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio199689_track_descriptions);
		intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio199689_track_types);
		intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199689_playlist.json");
		intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshProgress();
	}
	
	private void showRefreshProgress() {
		// If the menu is not built yet, progressPending records the request and
		// onCreateOptionsMenu applies it later.
		MenuItem m = this.refreshMenuItem;
		if (m != null) {
			MenuItemCompat.setActionView(m, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
	
	private void hideRefreshProgress() {
		MenuItem m = this.refreshMenuItem;
		if (m != null) {
			MenuItemCompat.setActionView(m, (View) null);
		}
		progressPending = false;
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
		// A swatch of -1 leaves the control bar background unchanged; themeColor goes to
		// applyThemeColors, where -1 means derive from the theme.
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
	        
	        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.music_controls);
	        if (contentAdLayout != null) {
	            contentAdLayout.setBackgroundColor(this.toolbarColor);
	        }
		}
		applyThemeColors(themeColor);	
	}
		
	@Override
	protected void onUserLeaveHint() {
	}

	private int lastRotation = -1;
	
	@Override
	protected void setContentView() {
    	setContentView(R.layout.audio_main);
    }
	
	private void setTrackTitle(String title) {
		// The text is recorded before the view lookup, so it is saved and compared even when the
		// title view is missing.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) Audio199689.this.findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);			
		}
	}
	
	// True when the cache service has a local file for the given URL
	private boolean checkLocalFile(String fromUri) {
		// Called from CacheSyncTask's background thread; false when the cache service is unbound
		// or the URL is null or empty.
		return cacheService != null && fromUri != null && fromUri.length() > 0
				&& new File(cacheService.getFilePath(fromUri)).exists();
	}
	
	/**
	 * Creates the adapter on the first call and swaps in the current playlist later. It then
	 * scrolls to the "listIndex" that savePlaylistPosition stored, 0 by default.
	 */
	private void refreshList() {
		RecyclerView rv = this.recyclerView;
		if (rv != null) {
			if (rv.getAdapter() == null) {
				rv.setAdapter(new PlaylistAdapter(this, Audio199689.this, Audio199689.this, playlist, R.layout.audio_list_row_audio199689));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) rv.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
	
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			
			if (needsExpandedRefresh && playlist != null && audioService != null) {
				boolean restart = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so playback restarts at track 0 when the service is
				// stopped, or when it is paused on a different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !restart) {
					startPlayback(0);
				}
				needsExpandedRefresh = false;
			}
		}
	}

	/**
	 * Each run flips the current-time label between visible and invisible; BlinkTimer decides when
	 * it runs.
	 */
	private final Runnable blinkRunnable = new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	};
		
	private BlinkTimer blinkTimer = new BlinkTimer(blinkRunnable);
	
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			if (layoutManager != null) {
				// When no row is fully visible, NO_POSITION is stored as 0 so that refreshList
				// scrolls to the top.
				int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
				if (listIndex == RecyclerView.NO_POSITION) {
					listIndex = 0;
				}
				SharedPreferences prefs = getPreferences(MODE_PRIVATE);
				if (prefs != null) {
					SharedPreferences.Editor editor = prefs.edit();
					if (editor != null) {
						editor.putInt("listIndex", listIndex);
						if (playlist != null) {
							editor.putString("playerState", playlist.playerState.name());
							editor.putInt("currentTrack", playlist.getCurrentIndex());
						}
						editor.commit();
					}
				}
			}
		}
	}
	
	/**
	 * Sets the local current index, then needs both a row item from the adapter and a bound
	 * service. It hands the playlist to the service, sends a play intent with the index, and
	 * resets titleView so the next title update looks the view up again. If the service is not
	 * bound, the same intent is used to bind; otherwise the seek bar is refreshed.
	 */
	private void startPlayback(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX", index);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.updateSeekBar();
			}
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The binder exposes the service through serviceRef, and the service is read from it
			// once here.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;    
			Audio199689.this.updateSeekBar();
			if (Audio199689.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			// Aligns the two playlists. An empty or missing service list is replaced by ours. When
			// the service holds this same playlist, its instance is adopted here and in the
			// adapter, so both sides share one object. A different playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist currentList = Audio199689.this.audioService.getPlaylist();
				if (currentList == null || currentList.size() == 0) {
					Audio199689.this.audioService.setPlaylist(Audio199689.this.playlist);	
					Audio199689.this.audioService.startPosition = 0;
					Audio199689.this.audioService.setAutoPlay(false);
				} else {
					boolean playingCurrentList = Audio199689.this.playlist.isSamePlaylist(currentList);
					if (playingCurrentList) {
						Audio199689.this.playlist = currentList;
						Audio199689.this.audioService.startPosition = 0;
						Audio199689.this.audioService.setAutoPlay(false);
				        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				        if (adapter != null) {
				        	adapter.setPlaylist(currentList);
				        }
					}
				}
				
				if (needsExpandedRefresh) {
					startPlayback(0);
					needsExpandedRefresh = false;
				}
			}
			// Indicators are drawn from the stored preferences, not from the service's modes.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};
		
	/**
	 * On connect, the cache service is given the "Audio199689_cache.dat" file name, and a new
	 * CacheSyncTask reconciles its records with the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;  
			cacheService.playItem("Audio199689_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio199689.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			cacheLoader = null;
		}
	};
}
