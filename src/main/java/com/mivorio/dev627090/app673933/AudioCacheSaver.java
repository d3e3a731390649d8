/*
 * Background service that writes the cache map passed in the AUDIO_CACHE extra as a JSON array to
 * the named file in the app's files directory. It replies with one broadcast that repeats the file
 * name. The keys written here are exactly the ones AudioCacheLoader reads back.
 */
package com.mivorio.dev627090.app673933;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes the intent's cache map to a file of the app and broadcasts SAVED, or ERROR when it
 * can't be written.
 */
public class AudioCacheSaver extends IntentService {

    private static final String FILENAME = "com.mivorio.dev627090.app673933.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(FILENAME);
        // getParcelableExtra gives null when the extra is absent.
        AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev627090.app673933.extra.AUDIO_CACHE");
        Intent result = new Intent();
        result.setPackage(getPackageName());
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(FILENAME, fileName);
        try {
            JSONArray entries = new JSONArray();
            // Walks the map in its insertion order, writing one object per track.
            for (Map.Entry<String, CacheItem> item : map.items.entrySet()) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.getKey());
                entry.put("filePath", item.getValue().filePath);
                entry.put("downloaded", item.getValue().downloaded);
                entry.put("progress", item.getValue().progress);
                entry.put("state", item.getValue().state.name());
                entries.put(entry);
            }
            // FileOutputStream without append replaces the whole file, so tracks removed from the
            // map disappear from the saved copy.
            try (OutputStream out = new FileOutputStream(new File(getFilesDir(), fileName))) {
                out.write(entries.toString().getBytes(StandardCharsets.UTF_8));
            }
            result.setAction("com.mivorio.dev627090.app673933.AudioCacheSaver.broadcast.SAVED");
        } catch (IOException | JSONException | RuntimeException e) {
            result.setAction("com.mivorio.dev627090.app673933.AudioCacheSaver.broadcast.ERROR");
        }
        sendBroadcast(result);
    }
}
