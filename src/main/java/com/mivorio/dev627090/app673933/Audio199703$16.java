/*
 * Callback for Shoutcast info lookups on one AudioItem: a successful result goes to the activity's
 * showTrackInfo.
 */
package com.mivorio.dev627090.app673933;

final class Audio199703$16 implements ShoutcastInfoLoader.Listener {
    final Audio199703 activity;
    final AudioItem item;

    Audio199703$16(Audio199703 audio199703, AudioItem audioItem) {
        activity = audio199703;
        item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastInfo) {
        activity.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int errorId) {
        // Only error ids -3 and -1 keep the returned html in lastBadHtml; other ids are dropped.
        switch (errorId) {
            case -3:
            case -1: {
                activity.lastBadHtml = html;
                break;
            }
            default:
                break;
        }
    }
}
