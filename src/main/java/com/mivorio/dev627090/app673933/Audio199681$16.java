/*
 * Receives the result of a stream metadata load. It passes loaded metadata to the activity for the
 * captured item, and records the error message only for codes -3 and -1.
 */
package com.mivorio.dev627090.app673933;

final class Audio199681$16 implements ShoutcastMetadataLoader.LoadListener {
    final Audio199681 activity;
    final AudioItem item;

    Audio199681$16(Audio199681 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastMetadata metaData) {
        Audio199681.applyMetadata(this.activity, this.item, metaData);
    }

    @Override
    public final void onError(String error, int code) {
        switch (code) {
            case -3:
            case -1:
                this.activity.metadataError = error;
            default:
        }
    }
}
