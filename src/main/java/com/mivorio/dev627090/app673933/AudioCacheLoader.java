/*
 * Background service that loads a saved cache map from the app's files directory and replies with
 * a broadcast. The request names the file in the FILENAME extra. The reply carries the same name,
 * together with the map on success, so a receiver can tell which load finished.
 */
package com.mivorio.dev627090.app673933;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a cache map file of the app and broadcasts the map as LOADED; a map that was never saved
 * loads empty. A file that can't be read is broadcast as ERROR.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * The same key names the file in both the request and the reply.
     */
    private static final String FILENAME = "com.mivorio.dev627090.app673933.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(FILENAME);
        Intent result = new Intent();
        // The reply goes only to this app's package.
        result.setPackage(getPackageName());
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(FILENAME, fileName);
        try {
            result.putExtra("com.mivorio.dev627090.app673933.extra.AUDIO_CACHE", load(new File(getFilesDir(), fileName)));
            result.setAction("com.mivorio.dev627090.app673933.AudioCacheLoader.broadcast.LOADED");
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result.setAction("com.mivorio.dev627090.app673933.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(result);
    }

    static AudioCacheMap load(File file) throws IOException, JSONException {
        AudioCacheMap map = new AudioCacheMap();
        if (!file.exists()) {
            return map;
        }
        // The buffer is sized from the file length. Reading stops when the buffer is full or when
        // read returns -1 at the end of the stream.
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n == -1) {
                    break;
                }
                read += n;
            }
        }
        // An empty file is not valid JSON, so it ends as ERROR and does not load as an empty map.
        // Each object needs uri, filePath, downloaded, progress and state, or getString,
        // getBoolean or getInt throws JSONException.
        JSONArray entries = new JSONArray(new String(data, StandardCharsets.UTF_8));
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            String uri = entry.getString("uri");
            map.setFilePath(uri, entry.getString("filePath"));
            map.setDownloaded(uri, entry.getBoolean("downloaded"));
            // The map is new and has no listener yet, so the status set here reaches no one.
            map.setStatusAndProgress(uri, entry.getInt("progress"), CacheItem.CacheState.valueOf(entry.getString("state")));
        }
        return map;
    }
}
