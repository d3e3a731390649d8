/*
 * Passes a metadata task's result for one item to the activity's track-info display, and keeps the
 * HTML on the activity when the response status is -3 or -1.
 */
package com.mivorio.dev627090.app673933;

final class Audio199656$16 implements MetadataTask.ResultListener {
	final Audio199656 activity;
	final AudioItem item;
	Audio199656$16(Audio199656 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onResult(ShoutcastMetadata result) {
		activity.showTrackInfo(item, result);
	}
	@Override
	public final void onResponse(String html, int status) {
		switch (status) {
		case -3:
		case -1:
			activity.lastBad7Html = html;
			break;
		default:
			break;
		}
	}
}
