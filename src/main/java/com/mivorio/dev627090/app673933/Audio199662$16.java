/*
 * Passes the fetched Shoutcast info for the captured item to showTrackInfoDialog; on error code -3
 * or -1 it stores the message in lastHtml and ignores other codes.
 */
package com.mivorio.dev627090.app673933;

final class Audio199662$16 implements MetadataFetchTask.LoadListener {

	Audio199662$16(Audio199662 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo info) {
		audio.showTrackInfoDialog(item, info);
	}

	@Override
	public final void onError(String msg, int code) {
		switch(code) {
		case -3:
		case -1:
			audio.lastHtml = msg;
		}
	}
	final Audio199662 audio;
	final AudioItem item;
}
