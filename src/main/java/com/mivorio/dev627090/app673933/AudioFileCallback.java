/*
 * Listener for one AudioItem's Shoutcast info load: a result is passed to the owner's
 * showTrackInfo, while error codes -3 and -1 store the failing URL in owner.lastBadHtml and other
 * codes are ignored.
 */
package com.mivorio.dev627090.app673933;

final class AudioFileCallback implements ShoutcastInfoLoader.LoadListener {

    final Audio199677 owner;
    final AudioItem item;

    AudioFileCallback(final Audio199677 activity, final AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(final ShoutcastInfo result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String url, final int erroCode) {
        switch (erroCode) {
            case -3:
            case -1:
                owner.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
