/*
 * Runs on a background thread: it opens the URL given as the first parameter with
 * MediaMetadataRetriever and returns its tags from readTags. The base class's onPostExecute then
 * hands them to whichever listener the constructor set.
 */
package com.mivorio.dev627090.app673933;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file for its listener; null when the file can't be read.
 */
class RemoteInfoTask extends TrackInfoTask<String> {

    RemoteInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    RemoteInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    RemoteInfoTask(MetadataFetchTask.LoadListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The two-argument setDataSource is the form for network URLs; an empty header map
            // sends no extra headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A source that can't be opened throws a RuntimeException, and null tells the listener
            // the file couldn't be read.
            return null;
        } finally {
            try {
                // Runs on both paths so the retriever's native resources are freed; a failing
                // release is ignored so it can't replace the result.
                retriever.release();
            } catch (Exception e) {
                // nothing more to free
            }
        }
    }
}
