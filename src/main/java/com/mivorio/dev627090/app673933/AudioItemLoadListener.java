/*
 * Passes loaded Shoutcast info to the owner's showTrackInfo together with the stored item. On
 * error it keeps the returned HTML in owner.lastBadHtml.
 */
package com.mivorio.dev627090.app673933;

final class AudioItemLoadListener implements MetadataFetchTask.LoadListener {
	final Audio199649 owner;
	final AudioItem item;

	AudioItemLoadListener(Audio199649 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int loadError) {
		// Only error codes -3 and -1 store the HTML; other codes are ignored.
		switch (loadError) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
		}
	}
}
