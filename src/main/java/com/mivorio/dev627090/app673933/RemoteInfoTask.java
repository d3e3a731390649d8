package com.mivorio.dev627090.app673933;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the tags of a remote file. The listener gets 200 and the tags, or -1 and no tags when
 * the file can't be read.
 */
class RemoteInfoTask extends TrackInfoTask<String> {

    interface OnInfoReceived {
        void onInfoReceived(int code, Map<String, ? extends Object> infoMap);
    }

    private final OnInfoReceived listener;

    RemoteInfoTask(OnInfoReceived listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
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
