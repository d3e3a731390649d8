/*
 * Listener for Shoutcast info that hands loaded info for the given AudioItem to
 * Audio199697.access$3000 and records the stream url on some errors.
 */
package com.mivorio.dev627090.app673933;

final class Audio199697$16 implements ShoutcastInfoLoader.LoadListener {
    Audio199697$16(final Audio199697 audio, final AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }


    @Override
    public final void onLoaded(final ShoutcastInfo info) {
        Audio199697.access$3000(audio, audioItem, info);
    }

    @Override
    public final void onError(final String url, final int errorCode) {
        // Only error codes -3 and -1 store the url in failedStreamUrl; any other code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                audio.failedStreamUrl = url;
                break;
        }
    }

	final Audio199697 audio;
	final AudioItem audioItem;

}
