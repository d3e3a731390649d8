/*
 * Holds a stream server's counters, parsed from a comma-separated status body. parse builds a
 * fresh instance for each body, while empty returns one shared instance with every counter at zero
 * and an empty song title.
 */
package com.mivorio.dev627090.app673933;

/**
 * The status of a SHOUTcast stream, as its server reports it on its 7.html page: current
 * listeners, status, peak listeners, maximum listeners, unique listeners, bitrate and the song now
 * playing.
 */
class ShoutcastInfo {

    /**
     * Shared by every caller of empty(); its fields are package-visible, so a write to it would be
     * seen by all of them.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int currentListeners;
    /** 1 when the stream is up, 0 when it is down */
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * @param body the body of a 7.html page: seven comma separated fields, of which the song
     *             title may itself hold commas.
     * @return the stream's status, or null when the body is not such a list.
     */
    static ShoutcastInfo parse(String body) {
        // The limit of 7 keeps any commas in the song title: "5,1,9,100,7,128,Artist, Song" gives
        // seven fields, and the last one is "Artist, Song".
        String[] fields = body.trim().split(",", 7);
        // A shorter list such as "5,1,9" splits into three fields and returns null.
        if (fields.length < 7) {
            return null;
        }
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    String getSongTitle() {
        return songTitle;
    }
}
