/*
 * Each request runs on the IntentService's worker thread. onHandleIntent reads the item, asset
 * folder and ringtone type from the extras, opens the track and passes the stream to store, which
 * writes the copy and returns its MediaStore URI. That URI becomes the default for the type, and
 * every request ends in exactly one broadcast, whether it succeeded or failed. On Android Q and
 * later the copy is written through the content resolver into a relative path; before Q it is
 * written straight to the public folder and then registered by its file path.
 */
package com.mivorio.dev627090.app673933;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound: copies the track (an
 * asset, or the downloaded copy of a remote file) to the device's ringtones, notifications or
 * alarms folder, registers the copy in the MediaStore and makes it the default of its type. The
 * outcome is broadcast as RINGTONE_SET or ERROR, with a MESSAGE for the listener.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefixes both the extra names and the broadcast actions, so senders and receivers must use
     * the same prefix.
     */
    private static final String PREFIX = "com.mivorio.dev627090.app673933.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type defaults to the ringtone; the label is chosen by the same three-way test.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String label = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        if (item == null) {
            broadcast("ERROR", getString(R.string.error_could_not_get_selected_item));
        } else if (item.type.isLiveStream()) {
            broadcast("ERROR", getString(R.string.unable_to_set_live_stream, label));
        } else {
            // An asset is opened from the given folder, or from the asset root when the folder is
            // null or empty; for example, folder "sounds" and uri "bell.ogg" open
            // "sounds/bell.ogg". Any other item is read from the cache's file for its uri, and if
            // that file is missing the open throws and lands in the catch. Try-with-resources
            // closes the stream on every path.
            try (InputStream track = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri) : new FileInputStream(new AudioCacheMap().createFilePath(item.uri))) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, store(track, item, type));
                broadcast("RINGTONE_SET", getString(R.string.ringtone_set, item.title, label));
            } catch (IOException | RuntimeException e) {
                broadcast("ERROR", getString(R.string.unable_to_set_missing_file, label));
            }
        }
    }

    /**
     * Copies the track into the folder of its type and registers it in the MediaStore.
     *
     * @return the MediaStore entry of the copy.
     */
    private Uri store(InputStream track, AudioItem item, int type) throws IOException {
        // The folder follows the type in the same way the label does.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        // The display name is the last path segment of the uri. When the uri has no slash,
        // lastIndexOf returns -1 and the substring starts at 0, so "a/b/bell.ogg" gives "bell.ogg"
        // and "bell.ogg" stays whole.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type comes from the extension alone; anything that is not .ogg or .wav is
        // declared as audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, name.endsWith(".ogg") ? "audio/ogg" : name.endsWith(".wav") ? "audio/wav" : "audio/mpeg");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // From Q on, the entry is inserted first to get a URI, and the bytes are then written into
        // that entry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            Uri uri = getContentResolver().insert(table, values);
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                copy(track, out);
            }
            return uri;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result of mkdirs is not checked; if the folder can't be made, the FileOutputStream
        // below throws an IOException.
        dir.mkdirs();
        File copy = new File(dir, name);
        try (OutputStream out = new FileOutputStream(copy)) {
            copy(track, out);
        }
        values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
        // Removes any earlier entry with the same path first, so setting the same track twice
        // leaves one entry rather than two.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{copy.getAbsolutePath()});
        return getContentResolver().insert(table, values);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Copies in 8 KB chunks until read returns -1 at the end of the stream; both streams are
        // closed by the callers.
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
    }

    private void broadcast(String name, String message) {
        Intent intent = new Intent(PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Limits delivery to receivers in this app's package.
        intent.setPackage(getPackageName());
        intent.putExtra(PREFIX + "MESSAGE", message);
        sendBroadcast(intent);
    }
}
