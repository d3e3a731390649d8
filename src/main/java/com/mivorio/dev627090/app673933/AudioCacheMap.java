/*
 * In-memory store of cache entries keyed by track uri, shared through the CacheLoader interface
 * and passed between components as a Parcelable. Setters create entries on demand through entry();
 * getters check hasItem first, so a query never adds a track. Status changes are the only events
 * sent to the listener.
 */
package com.mivorio.dev627090.app673933;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivorio.dev627090.app673933.CacheItem.CacheState;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's entries by track uri. Setting a track's status or file path adds the
 * track; a status change is reported to the listener.
 */
class AudioCacheMap implements CacheLoader, Parcelable {

    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Insertion order is kept, so the parcel and the saved JSON list tracks in the order they were
     * first added. The field is package-visible so that AudioCacheSaver can walk it.
     */
    final Map<String, CacheItem> items = new LinkedHashMap<>();
    private CacheListener listener;

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * Get-or-create: every setter goes through this method, so setting any single field is enough
     * to add a track.
     */
    private CacheItem entry(String fromPath) {
        CacheItem item = items.get(fromPath);
        if (item == null) {
            item = new CacheItem();
            items.put(fromPath, item);
        }
        return item;
    }

    @Override
    public boolean hasItem(String fromPath) {
        return items.containsKey(fromPath);
    }

    @Override
    public boolean isCached(String fromPath) {
        // A track counts as cached only when it has an entry and that entry's downloaded flag is
        // set.
        return hasItem(fromPath) && items.get(fromPath).downloaded;
    }

    @Override
    public CacheState getStatus(String fromPath) {
        return hasItem(fromPath) ? items.get(fromPath).state : CacheState.NONE;
    }

    @Override
    public String getFilePath(String fromPath) {
        return hasItem(fromPath) ? items.get(fromPath).filePath : "";
    }

    @Override
    public String getFileName(String fromPath) {
        // For an unknown track the path is "", and the name of an empty File is also "".
        return new File(getFilePath(fromPath)).getName();
    }

    /**
     * The file is named by a hash of the uri and the uri's own file name, so two tracks of the
     * same name from different places don't share a file.
     */
    @Override
    public String createFilePath(String fromPath) {
        // Keeps the text after the last '/', or the whole uri when it has none, and turns any
        // character outside letters, digits, dot, underscore and dash into '_'. For example "a
        // b.mp3" becomes "a_b.mp3". A negative hashCode is printed by toHexString as eight hex
        // digits with no minus sign.
        String name = fromPath.substring(fromPath.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return getCacheDirectory() + "/" + Integer.toHexString(fromPath.hashCode()) + "_" + name;
    }

    @Override
    public CacheItem getItem(String fromPath) {
        // Returns the live entry, so changing it changes the map. An unknown track gets
        // CacheItem.emptyItem() and no entry is added.
        return hasItem(fromPath) ? items.get(fromPath) : CacheItem.emptyItem();
    }

    @Override
    public void setProgress(String fromPath, int progress) {
        entry(fromPath).progress = progress;
    }

    @Override
    public void setStatusAndProgress(String fromPath, int progress, CacheState state) {
        // Progress is stored before the status, so a listener that reads the item when it is
        // notified already sees the new progress.
        setProgress(fromPath, progress);
        setStatus(fromPath, state);
    }

    @Override
    public void setStatus(String fromPath, CacheState state) {
        CacheItem item = entry(fromPath);
        // Setting the state the entry already has sends no notification.
        if (item.state != state) {
            item.state = state;
            if (listener != null) {
                listener.onStatusChanged(fromPath, state);
            }
        }
    }

    @Override
    public void setFilePath(String fromPath, String toPath) {
        entry(fromPath).filePath = toPath;
    }

    @Override
    public void setDownloaded(String url, boolean downloaded) {
        entry(url).downloaded = downloaded;
    }

    /**
     * @return the folder of the downloaded copies, in the app's external files.
     */
    @Override
    public String getCacheDirectory() {
        Context context = MivorioApplication.appContext;
        // getExternalFilesDir returns null when external storage is unavailable, and the internal
        // files directory is used instead. With no context, base stays null and the result is the
        // relative path "audio_cache".
        File base = context != null ? context.getExternalFilesDir(null) : null;
        if (base == null && context != null) {
            base = context.getFilesDir();
        }
        return new File(base, "audio_cache").getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The layout is a count followed by five values per entry. createFromParcel must read them
        // in exactly this order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            out.writeString(entry.getKey());
            out.writeString(entry.getValue().filePath);
            out.writeInt(entry.getValue().downloaded ? 1 : 0);
            out.writeInt(entry.getValue().progress);
            out.writeString(entry.getValue().state.name());
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--) {
                // Entries are filled directly rather than through setStatus, so reading a parcel
                // never notifies anyone. A repeated uri merges into one entry.
                CacheItem item = map.entry(in.readString());
                item.filePath = in.readString();
                item.downloaded = in.readInt() == 1;
                item.progress = in.readInt();
                // valueOf throws IllegalArgumentException when the name is not a CacheState
                // constant.
                item.state = CacheState.valueOf(in.readString());
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
