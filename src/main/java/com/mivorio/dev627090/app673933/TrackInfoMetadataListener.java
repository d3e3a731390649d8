/*
 * Handles MetadataTask results for one AudioItem. Metadata is passed, with the item, to the
 * activity's showTrackInfo. For error status -3 or -1 the title is stored in lastBadHtml, and
 * other statuses are ignored.
 */
package com.mivorio.dev627090.app673933;

final class TrackInfoMetadataListener implements MetadataTask.ResultListener {
	final AudioItem item;
	final Audio199710 activity;

	TrackInfoMetadataListener(final Audio199710 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(final ShoutcastMetadata metadata) {
		this.activity.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(final String title, final int status) {
		switch (status) {
			case -3:
			case -1:
				this.activity.lastBadHtml = title;
				break;

			default:
				break;
		}
	}
}
