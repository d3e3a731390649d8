/*
 * Keeps a file's tags in the fields it inherits from AudioItem; readTags fills them in after
 * construction.
 */
package com.mivorio.dev627090.app673933;

/**
 * The tags of a track file: its title, artist, album and year. Tags carry no description, so it
 * is empty.
 */
class TrackInfo extends AudioItem {

    TrackInfo() {
        super(null, null, "", null);
    }
}
