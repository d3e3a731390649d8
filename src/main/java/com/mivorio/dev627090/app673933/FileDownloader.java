/*
 * Works through download requests one at a time on IntentService's worker thread; only CANCEL
 * intents are handled at once on the main thread. Each request reads the source URI and target
 * path from extras, skips the download when cancelled or when the file exists, and otherwise
 * streams the answer into a ".part" file that is renamed over the target. Every outcome is
 * broadcast with the URI, path and AUTOPLAY flag echoed back, so receivers can match it to their
 * track.
 */
package com.mivorio.dev627090.app673933;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads a URL to a file, one download at a time, and broadcasts DOWNLOADING, then DOWNLOADED,
 * CANCELLED or ERROR. An answer of an unacceptable MIME type is an error; an existing file is kept
 * unless the intent asks to overwrite it. A CANCEL intent for the URL stops its download.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.mivorio.dev627090.app673933.";
    private static final String FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String AUTOPLAY = PREFIX + "extra.AUTOPLAY";

    /**
     * Shared between the main thread, which adds URIs on CANCEL, and the worker thread, which
     * removes them; hence the synchronized set.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here rather than queued, so a cancel reaches a download that is already running
        // instead of waiting behind it.
        if (intent != null && (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(FROM_URI));
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(FROM_URI);
        String toPath = intent.getStringExtra(TO_PATH);
        boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);
        File target = new File(toPath);
        // A cancel that arrived before the request reached the front of the queue drops it;
        // removing the URI means it cancels only once.
        if (cancelled.remove(fromUri)) {
            broadcast("CANCELLED", fromUri, toPath, autoplay, null);
            return;
        }
        // An existing file counts as downloaded unless OVERWRITE is set.
        if (target.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
            broadcast("DOWNLOADED", fromUri, toPath, autoplay, null);
            return;
        }
        broadcast("DOWNLOADING", fromUri, toPath, autoplay, null);
        // The data is written beside the target and renamed only when complete, so the target
        // never holds a partial file.
        File partial = new File(toPath + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // Connecting and each read time out after 15 s; a timeout throws and ends up as ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
                // Parameters and case are stripped before comparing: "Audio/MPEG; charset=x"
                // becomes "audio/mpeg". The list entries therefore have to be lower case to match.
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                    throw new IOException("Unacceptable type " + type);
                }
                target.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        // Checked once per 8 KB chunk. The stream is closed before the partial
                        // file is deleted; the later close from try-with-resources happens again
                        // on an already closed stream.
                        if (cancelled.remove(fromUri)) {
                            out.close();
                            partial.delete();
                            broadcast("CANCELLED", fromUri, toPath, autoplay, null);
                            return;
                        }
                        out.write(buffer, 0, n);
                    }
                }
            } finally {
                connection.disconnect();
            }
            // With OVERWRITE the old file is removed, since renameTo may fail when the target
            // exists.
            if (target.exists()) {
                target.delete();
            }
            if (!partial.renameTo(target)) {
                throw new IOException("Can't write " + toPath);
            }
            broadcast("DOWNLOADED", fromUri, toPath, autoplay, null);
        } catch (IOException | RuntimeException e) {
            partial.delete();
            broadcast("ERROR", fromUri, toPath, autoplay, e.getMessage());
        }
    }

    private void broadcast(String name, String fromUri, String toPath, boolean autoplay, String error) {
        // Limited to this app's package. The error message is added only for ERROR.
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + name);
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI, fromUri);
        intent.putExtra(TO_PATH, toPath);
        intent.putExtra(AUTOPLAY, autoplay);
        if (error != null) {
            intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", error);
        }
        sendBroadcast(intent);
    }
}
