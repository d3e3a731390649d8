/*
 * Relays the result of a metadata fetch for one item back to the Audio199691 activity, and keeps
 * the error text only for some status codes.
 */
package com.mivorio.dev627090.app673933;

final class Audio199691$16 implements MetadataFetchTask.LoadListener {
    final Audio199691 activity;
    final AudioItem item;

    Audio199691$16(Audio199691 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        Audio199691.access$3000(activity, item, info);
    }

    @Override
    public final void onError(String error, int status) {
        // Only status -1 or -3 stores the text in lastBadHtml; any other status leaves the earlier
        // value in place.
        switch (status) {
            case -3:
            case -1:
                // Keep the error text for these two status codes
                activity.lastBadHtml = error;
                break;
            default:
                break;
        }
    }
}
