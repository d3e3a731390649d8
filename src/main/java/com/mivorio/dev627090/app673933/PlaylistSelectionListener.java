/*
 * Hands a fetched metadata result for one item to the activity's track-info display. Error codes
 * -3 and -1 store the message in lastHtml, and other codes are ignored.
 */
package com.mivorio.dev627090.app673933;

final class PlaylistSelectionListener implements MetadataFetchTask.LoadListener {
	PlaylistSelectionListener(Audio199671 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(ShoutcastInfo result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int responseCode) {
		switch (responseCode)
		{
		case -3:
			activity.lastHtml = message;
			break;
		case -1:
			activity.lastHtml = message;
			break;
		}
	}
	
	final Audio199671 activity;
	final AudioItem item;
}
