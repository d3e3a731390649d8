/*
 * Passes fetched shoutcast info to the activity's showTrackInfo for the stored item, and keeps any
 * returned HTML for two specific response codes.
 */
package com.mivorio.dev627090.app673933;

final class TrackMetadataListener implements
		MetadataFetchTask.LoadListener {

	final Audio199673 owner;
	final AudioItem item;

	TrackMetadataListener (Audio199673 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(ShoutcastInfo info) {
		Audio199673.showTrackInfo(owner, item, info);
	}

	@Override
	public void onHtml(String html, int responseCode) {
		// Only codes -3 and -1 store the HTML in owner.lastHtml; any other code leaves the earlier
		// value unchanged.
		switch (responseCode) {
			case -3:
			case -1:
				owner.lastHtml = html;
				break;
		}
	}

}
