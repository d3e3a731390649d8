/*
 * Load callback bound to one Audio199675 and one AudioItem. Status codes -3 and -1 store the
 * reported url as the activity's streamUrl, and other codes are ignored. A finished load passes
 * the ShoutcastInfo to showTrackInfo for that item.
 */
package com.mivorio.dev627090.app673933;

final class Audio199675$16 implements PlaylistManager.LoadListener {
    final Audio199675 activity;
    final AudioItem audioItem;
    
    Audio199675$16(final Audio199675 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onStatus(final String url, final int statusCode) {
        switch (statusCode) {
            case -3:
            case -1: {
                this.activity.streamUrl = url;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    @Override
    public final void onLoaded(final ShoutcastInfo shoutcastInfo) {
        this.activity.showTrackInfo(this.audioItem, shoutcastInfo);
    }
}
