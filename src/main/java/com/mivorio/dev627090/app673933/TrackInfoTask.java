/*
 * Subclasses read the track in doInBackground and return a TrackInfo or null. onPostExecute runs
 * on the main thread, casts the result and delivers it to the listener set by whichever
 * constructor was used. Each constructor sets at most one of the three listener fields; the
 * no-argument constructor sets none, and then the result is dropped.
 */
package com.mivorio.dev627090.app673933;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background task that gets the information of a track for the track info dialog. The tag
 * tasks hand the tags to a TrackInfoListener, or as title, album, artist and year to a Listener;
 * all are null when the file can't be read. A file has no stream status, so a stream listener
 * given to a tag task gets none.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Object> {

    interface Listener {
        void onTrackInfoLoaded(String title, String album, String artist, String year);
    }

    private TrackInfoListener trackInfoListener;
    private Listener listener;
    private MetadataFetchTask.LoadListener loadListener;

    TrackInfoTask() {
    }

    TrackInfoTask(TrackInfoListener trackInfoListener) {
        this.trackInfoListener = trackInfoListener;
    }

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    TrackInfoTask(MetadataFetchTask.LoadListener loadListener) {
        this.loadListener = loadListener;
    }

    /**
     * Reads the tags of the retriever's data source.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        // Any tag the file lacks stays null, because extractMetadata returns null for a missing
        // key.
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    @Override
    protected void onPostExecute(Object result) {
        // The cast requires doInBackground to return a TrackInfo or null; any other object would
        // throw a ClassCastException here.
        TrackInfo info = (TrackInfo) result;
        if (trackInfoListener != null) {
            trackInfoListener.onTrackInfo(info);
        } else if (listener != null) {
            // A null result becomes four nulls, so the Listener never receives a null object.
            listener.onTrackInfoLoaded(info != null ? info.title : null, info != null ? info.album : null, info != null ? info.artist : null, info != null ? info.year : null);
        } else if (loadListener != null) {
            // Reached only when the task was built with a load listener; it is told the load
            // finished with no result.
            loadListener.onLoaded(null);
        }
    }
}
