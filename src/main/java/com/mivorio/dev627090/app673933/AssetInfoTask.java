/*
 * Reads the metadata tags of a packaged asset on a background thread. doInBackground points a
 * MediaMetadataRetriever at the asset descriptor, passes the retriever to the inherited readTags,
 * and returns that result to the listener chosen by the constructor. Any runtime failure while
 * reading gives null.
 */
package com.mivorio.dev627090.app673933;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file for its listener; null when the file can't be read.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    AssetInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    AssetInfoTask(MetadataFetchTask.LoadListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length are needed because an asset descriptor can cover a slice
            // of a larger packaged file; only files[0] is ever read.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever is released and the descriptor closed whether or not reading
            // succeeded; an IOException from close is swallowed, so the result computed above is
            // still returned.
            try {
                retriever.release();
                files[0].close();
            } catch (IOException e) {
                // nothing more to free
            }
        }
    }
}
