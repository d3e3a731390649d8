/*
 * Holds a screen's tracks together with a play order, the current track and its position, and the
 * shuffle and repeat modes that advance and previous follow. In shuffle mode the order list maps
 * play positions to track indices; otherwise positions and indices are the same. PlaylistExpander
 * builds a Playlist from resource arrays, fetching remote m3u or pls playlists and putting their
 * streams in their place. PlaylistLoader writes a Playlist's metadata and tracks to an app file as
 * JSON, with the save time, and later rebuilds a new Playlist from that file.
 */
package com.mivorio.dev627090.app673933;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the current track, the play order and the shuffle and repeat
 * modes. The screen and AudioService share one Playlist object while it plays.
 */
public class Playlist {

    /**
     * In SEQUENTIAL mode, play position equals track index. In SHUFFLE mode, positions are looked
     * up in order through playPosition and indexAt.
     */
    enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Read by advance and previous. ONE_TRACK only matters to a COMPLETED advance, while
     * ALL_TRACKS lets both methods wrap around the ends.
     */
    enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Checked by PlaylistExpander.expand before it fetches a PLAYLIST track.
     */
    enum ExpandMode {
        /** remote playlists are fetched and replaced by their streams */
        AUTOMATIC
    }

    /**
     * Only COMPLETED lets ONE_TRACK replay the current track; a MANUAL advance always moves on.
     */
    enum AdvanceReason {
        /** the listener asked for the next track */
        MANUAL,
        /** the current track played to its end */
        COMPLETED
    }

    /**
     * Compared by isSamePlaylist. The part before its first '/' becomes folder when the playlist
     * is constructed.
     */
    String id;
    /**
     * These descriptive strings start empty rather than null, and PlaylistExpander.build and
     * PlaylistLoader copy them one by one.
     */
    String title = "";
    String description = "";
    String author = "";
    String imageUrl = "";
    String category = "";
    String copyright = "";
    String link = "";
    String rootUrl = "";
    String outputPath = "";
    String outputFileName = "";
    String changed = "";
    String created = "";
    String expires = "";
    String modified = "";
    String tracks = "";
    String album = "";
    String timestamp = "";
    String name = "";
    String type = "";
    String titles = "";
    String types = "";
    String settings = "";
    String extras = "";
    String attributes = "";
    /**
     * Assets folder of the playlist's asset tracks.
     */
    String folder = "";
    /**
     * The screen that shows the playlist.
     */
    String ownerClassName;
    /**
     * The two modes and playerState are not written by PlaylistLoader.save, so a loaded playlist
     * starts SEQUENTIAL, OFF and Stopped.
     */
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Kept as passed in; build hands over its own copy of the expander's list.
     */
    private final List<AudioItem> items;
    /**
     * A permutation of the indices 0 to size minus 1, filled once in the constructor; only shuffle
     * reorders it.
     */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track. setCurrentIndex only accepts valid indices, so once a track is
     * current this never returns to -1 through it.
     */
    int currentIndex = -1;
    /**
     * Where playback of the current track stands, in milliseconds.
     */
    int currentPosition;

    /**
     * Example: an id of "rock/set1" gives the folder "rock". An id without a slash, or one
     * starting with one such as "/x", leaves the folder empty.
     */
    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        if (id != null && id.indexOf('/') > 0) {
            folder = id.substring(0, id.indexOf('/'));
        }
    }

    /**
     * @return true when the track types of a screen hold a remote playlist, so the playlist has to
     * be expanded before its streams can be played.
     */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // Only positions present in both arrays are checked; for example, three types against two
        // files look at the first two. Enum.valueOf throws on a type name that TrackType lacks.
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before playlists are compared. Playlists compare by identity and by id, which need no
     * preparation.
     */
    static void prepare() {
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Gives null for any index outside the list, including -1.
     */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /**
     * Returns the first track whose uri equals the given one. Tracks with a null uri are skipped,
     * and a null argument finds nothing, giving -1.
     */
    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An out-of-range index, including -1, is ignored and the current track is kept.
     */
    void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * @return true when the other object is this very playlist.
     */
    boolean matches(Object other) {
        return this == other;
    }

    /**
     * @return true when the other playlist comes from the same source, though its tracks may have
     * been expanded or reloaded since.
     */
    boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids never count as the same.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Compares play orders element by element. Two unshuffled playlists of the same size always
     * match, whatever their tracks.
     */
    boolean hasSameOrder(Playlist other) {
        return other != null && order.equals(other.order);
    }

    /**
     * Puts the tracks in a new random play order; the current track stays current.
     */
    void shuffle() {
        // Only the order list is permuted; currentIndex is untouched, so the current track stays
        // but its play position moves.
        Collections.shuffle(order);
    }

    private int playPosition() {
        // Example: with order [2, 0, 1] and currentIndex 0 the position is 1. With no current
        // track, both modes give -1, so the next advance starts at position 0.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentIndex) : currentIndex;
    }

    private int indexAt(int position) {
        // Example: with order [2, 0, 1], position 2 maps to track index 1.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    /**
     * Moves to the next track in play order. A track that played to its end is played again when
     * one track repeats; after the last track the playlist starts over only when all tracks repeat.
     *
     * @return true when there is a track to play, false at the end of the playlist.
     */
    boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track, ONE_TRACK does not apply and the first track in play order is
        // chosen.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        int position = playPosition() + 1;
        // Example: 3 tracks, SEQUENTIAL, currentIndex 2. Position 3 is past the end, so OFF
        // returns false with currentIndex still 2, while ALL_TRACKS wraps to position 0.
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first track it goes to the last one
     * only when all tracks repeat.
     *
     * @return true when the current track changed.
     */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track the position is -2, so this wraps to the last track under
        // ALL_TRACKS and otherwise returns false.
        int position = playPosition() - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Example: 3 tracks, SEQUENTIAL, currentIndex 0 under ALL_TRACKS moves to index 2.
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Builds a playlist from a screen's track arrays, and expands its remote playlists into the
     * streams they list.
     */
    static class PlaylistExpander {

        /**
         * Values of state. cancel can set CANCELLED at any time, and expand checks for it between
         * tracks.
         */
        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int DONE = 2;
        private static final int CANCELLED = 3;
        private static final int FAILED = 4;

        /**
         * Used as the playlist id when the expander was made without one.
         */
        String cacheKey;
        String ownerClassName;
        String description = "";
        String author = "";
        String imageUrl = "";
        String category = "";
        String copyright = "";
        String link = "";
        String rootUrl = "";
        String outputPath = "";
        String outputFileName = "";
        String changed = "";
        /**
         * The current track of the built playlist; -1 for none.
         */
        int currentIndex = -1;
        int currentPosition;
        String created = "";
        String expires = "";
        String modified = "";
        String tracks = "";
        String album = "";
        String timestamp = "";
        String name = "";
        String type = "";
        String titles = "";
        String types = "";
        String settings = "";
        String extras = "";
        String attributes = "";
        ExpandMode expandMode = ExpandMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that a cancel from another thread is seen by the expand loop.
         */
        private volatile int state = PENDING;

        PlaylistExpander(Context context) {
            // The id is null, so build falls back to cacheKey. A context that is not an Activity
            // gives an empty title.
            this(null, context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : "");
        }

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds the tracks of the screen's arrays as they are, without expanding them.
         */
        PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            // Leaves state untouched, so the expander stays PENDING. The titles, descriptions and
            // types arrays must be at least as long as files, since all four are read at the same
            // index.
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(titles[i], files[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks, fetching each remote playlist and adding the streams it lists in its
         * place. A remote playlist that can't be read makes the expansion fail.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Fetches run on the calling thread, so on Android this belongs off the main thread.
            // The loop stops at the first failure or after a cancel, and tracks added before that
            // point remain.
            state = RUNNING;
            for (int i = 0; i < files.length && state == RUNNING; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                if (type == AudioItem.TrackType.PLAYLIST && expandMode == ExpandMode.AUTOMATIC) {
                    try {
                        items.addAll(readRemotePlaylist(files[i], titles[i], descriptions[i]));
                    } catch (IOException e) {
                        // Once FAILED, build returns null however many tracks were added before
                        // the failure.
                        state = FAILED;
                    }
                } else {
                    items.add(new AudioItem(titles[i], files[i], descriptions[i], type));
                }
            }
            // Only a run still RUNNING becomes DONE; a cancelled or failed run keeps its state,
            // and a cancelled one still builds from the tracks it added.
            if (state == RUNNING) {
                state = DONE;
            }
            return this;
        }

        /**
         * Reads an m3u or pls playlist: its entries become streams, titled by the playlist where
         * it names them and by the given title otherwise.
         */
        static List<AudioItem> readRemotePlaylist(String url, String title, String description) throws IOException {
            // m3u example: "#EXTINF:-1,Jazz" followed by a stream line gives one stream titled
            // Jazz. A stream line without a preceding #EXTINF is titled by the given title.
            List<AudioItem> streams = new ArrayList<>();
            String nextTitle = null;
            List<String> plsTitles = new ArrayList<>();
            for (String line : fetchLines(url)) {
                line = line.trim();
                if (line.startsWith("#EXTINF")) {
                    nextTitle = line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1).trim() : null;
                } else if (line.matches("(?i)file\\d+=.*")) {
                    streams.add(new AudioItem(title, line.substring(line.indexOf('=') + 1).trim(), description, AudioItem.TrackType.STREAM));
                } else if (line.matches("(?i)title\\d+=.*")) {
                    plsTitles.add(line.substring(line.indexOf('=') + 1).trim());
                } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && !line.matches("\\w+=.*")) {
                    streams.add(new AudioItem(nextTitle != null && nextTitle.length() > 0 ? nextTitle : title, line, description, AudioItem.TrackType.STREAM));
                    nextTitle = null;
                }
            }
            // pls titles are paired with streams by position of appearance, so the first Title
            // line renames the first stream. An empty Title line keeps the existing title.
            for (int i = 0; i < plsTitles.size() && i < streams.size(); i++) {
                if (plsTitles.get(i).length() > 0) {
                    streams.get(i).title = plsTitles.get(i);
                }
            }
            if (streams.isEmpty()) {
                // Thrown for a reply with no stream lines, which makes expand fail just like a
                // failed fetch.
                throw new IOException("No streams in " + url);
            }
            return streams;
        }

        private static List<String> fetchLines(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Any reply other than 200 becomes an IOException carrying the status and address.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                List<String> lines = new ArrayList<>();
                // The whole body is read into memory as UTF-8 lines before the connection is
                // closed in finally.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        lines.add(line);
                    }
                }
                return lines;
            } finally {
                connection.disconnect();
            }
        }

        /**
         * @return the playlist of the added tracks, or null when the expansion failed.
         */
        Playlist build() {
            if (state == FAILED) {
                return null;
            }
            // The track list is copied, so tracks added to the expander afterwards don't reach the
            // built playlist.
            Playlist playlist = new Playlist(id != null ? id : cacheKey, new ArrayList<>(items));
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.category = category;
            playlist.copyright = copyright;
            playlist.attributes = attributes;
            playlist.extras = extras;
            playlist.settings = settings;
            playlist.types = types;
            playlist.titles = titles;
            playlist.type = type;
            playlist.name = name;
            playlist.timestamp = timestamp;
            playlist.album = album;
            playlist.tracks = tracks;
            playlist.modified = modified;
            playlist.expires = expires;
            playlist.created = created;
            playlist.changed = changed;
            playlist.outputFileName = outputFileName;
            playlist.outputPath = outputPath;
            playlist.rootUrl = rootUrl;
            playlist.link = link;
            playlist.ownerClassName = ownerClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Shuffled before setCurrentIndex, so the chosen track stays current after the
            // shuffle.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            playlist.setCurrentIndex(currentIndex);
            playlist.currentPosition = currentPosition;
            return playlist;
        }

        void cancel() {
            // Also cancels a pending expander. A fetch already in progress finishes before expand
            // sees the new state.
            state = CANCELLED;
        }

        boolean isCancelled() {
            return state == CANCELLED;
        }

        boolean isRunning() {
            return state == RUNNING;
        }

        boolean isPending() {
            return state == PENDING;
        }
    }

    /**
     * Saves a playlist to a file of the app as JSON, with the time it was saved, and loads it back.
     */
    static class PlaylistLoader {

        enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile so that cancel from another thread stops the read loop in load.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the loaded file was saved, in milliseconds since the epoch.
         */
        long timestamp;

        /**
         * Given to the constructor for save, or replaced by each getPlaylist call.
         */
        private Playlist playlist;
        private JSONObject json;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A file that is not a saved playlist leaves the loader failed.
         *
         * @throws FileNotFoundException when there is no such file.
         */
        void load(Context context, String filename) throws IOException {
            // An IOException, such as a missing file, leaves the loader RUNNING when it
            // propagates.
            state = LoaderState.RUNNING;
            File file = new File(context.getFilesDir(), filename);
            StringBuilder text = new StringBuilder();
            try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                char[] buffer = new char[8192];
                // Checks state after every 8192 characters, so a cancel ends the read early.
                for (int n = in.read(buffer); n != -1 && state == LoaderState.RUNNING; n = in.read(buffer)) {
                    text.append(buffer, 0, n);
                }
            }
            // A cancelled read returns with state CANCELLED and json not set.
            if (state != LoaderState.RUNNING) {
                return;
            }
            try {
                json = new JSONObject(text.toString());
                // A file without a numeric savedTime key counts as not a saved playlist and leaves
                // the loader FAILED.
                timestamp = json.getLong("savedTime");
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
            }
        }

        /**
         * @return the loaded playlist, or null when nothing was loaded.
         */
        Playlist getPlaylist(Context context) {
            // Needs a successful load. Each call builds a fresh Playlist with its own tracks.
            if (json == null || state != LoaderState.DONE) {
                return null;
            }
            try {
                List<AudioItem> items = new ArrayList<>();
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // title, uri and type are required, and a missing one fails the whole load. A
                    // missing description becomes an empty string.
                    AudioItem item = new AudioItem(track.getString("title"), track.getString("uri"), track.optString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
                    // A null default keeps an absent album, artist or year as null rather than an
                    // empty string.
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                // folder is derived again from the id here. currentIndex stays -1 and the position
                // stays 0, because save writes neither.
                playlist = new Playlist(json.getString("id"), items);
                playlist.title = json.optString("title");
                playlist.description = json.optString("description");
                playlist.author = json.optString("author");
                playlist.imageUrl = json.optString("imageUrl");
                playlist.category = json.optString("category");
                playlist.copyright = json.optString("copyright");
                playlist.attributes = json.optString("attributes");
                playlist.extras = json.optString("extras");
                playlist.settings = json.optString("settings");
                playlist.types = json.optString("types");
                playlist.titles = json.optString("titles");
                playlist.type = json.optString("type");
                playlist.name = json.optString("name");
                playlist.timestamp = json.optString("timestamp");
                playlist.album = json.optString("album");
                playlist.tracks = json.optString("tracks");
                playlist.modified = json.optString("modified");
                playlist.expires = json.optString("expires");
                playlist.created = json.optString("created");
                playlist.changed = json.optString("changed");
                playlist.outputFileName = json.optString("outputFileName");
                playlist.outputPath = json.optString("outputPath");
                playlist.rootUrl = json.optString("rootUrl");
                playlist.link = json.optString("link");
                // Absent when saved as null, because org.json's put with a null value removes the
                // key; it loads back as null.
                playlist.ownerClassName = json.optString("ownerClassName", null);
                return playlist;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                return null;
            }
        }

        /**
         * Needs the playlist given to the constructor. It is run as RUNNING, then set DONE once
         * the file is written.
         */
        void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject out = new JSONObject();
                // Milliseconds since the epoch, which load reads back into timestamp.
                out.put("savedTime", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("description", playlist.description);
                out.put("author", playlist.author);
                out.put("imageUrl", playlist.imageUrl);
                out.put("category", playlist.category);
                out.put("copyright", playlist.copyright);
                out.put("attributes", playlist.attributes);
                out.put("extras", playlist.extras);
                out.put("settings", playlist.settings);
                out.put("types", playlist.types);
                out.put("titles", playlist.titles);
                out.put("type", playlist.type);
                out.put("name", playlist.name);
                out.put("timestamp", playlist.timestamp);
                out.put("album", playlist.album);
                out.put("tracks", playlist.tracks);
                out.put("modified", playlist.modified);
                out.put("expires", playlist.expires);
                out.put("created", playlist.created);
                out.put("changed", playlist.changed);
                out.put("outputFileName", playlist.outputFileName);
                out.put("outputPath", playlist.outputPath);
                out.put("rootUrl", playlist.rootUrl);
                out.put("link", playlist.link);
                out.put("ownerClassName", playlist.ownerClassName);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("title", item.title);
                    track.put("uri", item.uri);
                    track.put("description", item.description);
                    // Null album, artist or year values are dropped from the track object by put
                    // and come back as null.
                    track.put("album", item.album);
                    track.put("artist", item.artist);
                    track.put("year", item.year);
                    track.put("type", item.type.name());
                    tracks.put(track);
                }
                out.put("items", tracks);
                // Replaces any earlier file of the same name in the app's files directory.
                try (OutputStream stream = new FileOutputStream(new File(context.getFilesDir(), filename))) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // A JSON error marks the loader FAILED and reaches the caller as an IOException.
                // An IOException from the write itself leaves the loader RUNNING.
                throw new IOException(e);
            }
        }

        void cancel() {
            state = LoaderState.CANCELLED;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean isFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
