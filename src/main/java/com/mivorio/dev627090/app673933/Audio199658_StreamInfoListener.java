/*
 * Metadata load callback that ties a MetadataFetchTask result to one AudioItem of an Audio199658,
 * so showTrackInfo receives both the loaded info and the item it was requested for.
 */
package com.mivorio.dev627090.app673933;

final class Audio199658_StreamInfoListener implements MetadataFetchTask.LoadListener {
	
	final Audio199658 outer;
	final AudioItem item;
	
	Audio199658_StreamInfoListener(Audio199658 audio, AudioItem audioItem) {
		super();
		outer = audio;
		item = audioItem;
	}

	/**
	 * Passes the metadata straight to the outer object for display.
	 */
	@Override
	public void onLoaded(ShoutcastInfo result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public void onError(String printedPage, int viewMode) {
		// Only modes -3 and -1 keep the page. Any other mode is ignored.
		switch (viewMode) {
		case -3:
		case -1:
			outer.lastBadHtml = printedPage;
			break;
		}
		
	}
}
