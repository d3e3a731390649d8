package com.mivorio.dev627090.app673933;

/**
 * The tags of a track file.
 */
class TrackInfo {
    String title;
    String artist;
    String album;
    String year;
}
