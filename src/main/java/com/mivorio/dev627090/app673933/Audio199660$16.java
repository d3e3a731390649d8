/*
 * Result listener for a metadata request about one item. Metadata goes to the owner's
 * showTrackInfo, while error codes -3 and -1 store the returned HTML in the owner's lastBadHtml
 * and other codes are ignored.
 */
package com.mivorio.dev627090.app673933;

final class Audio199660$16 implements MetadataTask.ResultListener {
	final Audio199660 owner;
	final AudioItem item;

	Audio199660$16(final Audio199660 listener, final AudioItem item) {
		this.owner = listener;
		this.item = item;
	}

	@Override
	public final void onMetadata(final ShoutcastMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(final String html, final int error) {
		switch (error) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
