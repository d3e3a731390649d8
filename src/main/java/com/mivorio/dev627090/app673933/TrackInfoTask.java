package com.mivorio.dev627090.app673933;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 * A background task that gets the information of a track for the track info dialog. The tags of
 * a file come as a map with the keys TITLE, ARTIST, ALBUM and YEAR.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Object> {

    /**
     * Reads the tags of the retriever's data source.
     */
    static Map<String, String> readTags(MediaMetadataRetriever retriever) {
        Map<String, String> tags = new HashMap<>();
        tags.put("TITLE", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        tags.put("ARTIST", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        tags.put("ALBUM", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        tags.put("YEAR", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        return tags;
    }
}
