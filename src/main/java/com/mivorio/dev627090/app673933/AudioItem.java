/*
 * Data for one playlist track, passed between components as a Parcelable. Identity depends only on
 * type and uri: isSameTrack and areSame ignore the title and the other text. The TrackType decides
 * whether a track can be downloaded, whether it is live and whether it can be shared.
 */
package com.mivorio.dev627090.app673933;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file of the app, a remote file, or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * How a track is reached. The names are the values of the screens' track type arrays.
     */
    enum TrackType {
        /** a file in the app's assets, under the playlist's folder */
        ASSET,
        /** a remote file that can be downloaded */
        REMOTE,
        /** a live stream */
        STREAM,
        /** a remote m3u or pls playlist that expands into live streams */
        PLAYLIST;

        boolean isLiveStream() {
            // Both the stream and the playlist type count as live.
            return this == STREAM || this == PLAYLIST;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    /**
     * Only title, uri, description and type are set by the constructor. Album, artist and year
     * stay null until assigned.
     */
    String title;
    String uri;
    String description;
    String album;
    String artist;
    String year;
    TrackType type;

    AudioItem(String title, String uri, String description, TrackType type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    static boolean areSame(AudioItem first, AudioItem second) {
        // Two nulls, or the same object, count as the same track. A null first argument against a
        // non-null second gives false.
        return first == second || (first != null && first.isSameTrack(second));
    }

    boolean isSameTrack(AudioItem other) {
        // For example, the same uri typed REMOTE and STREAM gives false. A null uri never matches
        // another item, not even one that also has a null uri.
        return other != null && type == other.type && uri != null && uri.equals(other.uri);
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /**
     * @return true when the track's address means something outside the app, so sharing the track
     * shares it too.
     */
    boolean hasShareableUri() {
        // Asset tracks and empty or null uris give false.
        return type != TrackType.ASSET && uri != null && uri.length() > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // The type is written last, so the reader has to restore it last as well.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, which matches the write order of title,
            // uri and description. The type is passed as null because it is read only after album,
            // artist and year.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
