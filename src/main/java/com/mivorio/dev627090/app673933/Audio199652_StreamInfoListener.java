/*
 * Connects a MetadataFetchTask to an Audio199652. On load it calls showTrackInfo with the bound
 * item, and on error it may keep the returned text in lastBadHtml.
 */
package com.mivorio.dev627090.app673933;

/**
 * Metadata callback bound to one audio item. It passes the loaded info on for that item.
 */
final class Audio199652_StreamInfoListener implements MetadataFetchTask.LoadListener {
    final Audio199652 outer;
    final AudioItem item;

    Audio199652_StreamInfoListener(Audio199652 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastInfo) {
        // The item fixed at construction is passed, not whatever the outer object currently
        // tracks.
        this.outer.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the returned html. Other error codes are ignored.
        switch(code) {
        case -3:
        case -1:
            this.outer.lastBadHtml = html;
            break;
        default:
            break;
        }
    }
}
