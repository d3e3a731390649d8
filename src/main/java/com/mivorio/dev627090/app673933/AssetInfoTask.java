package com.mivorio.dev627090.app673933;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.Map;

/**
 * Reads the tags of an asset file. The listener gets 200 and the tags, or -1 and no tags when
 * the file can't be read.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    private final RemoteInfoTask.OnInfoReceived listener;

    AssetInfoTask(RemoteInfoTask.OnInfoReceived listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                files[0].close();
            } catch (IOException e) {
                // nothing more to free
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onPostExecute(Object tags) {
        listener.onInfoReceived(tags != null ? 200 : -1, (Map<String, String>) tags);
    }
}
