/*
 * Hands a ShoutcastMetadata result, with its AudioItem, to Audio199679.access$3000, and stores a
 * status message on the outer object only for severities -3 and -1.
 */
package com.mivorio.dev627090.app673933;

final class Audio199679$16 implements MetadataTask.ResultListener {
	final Audio199679 outer;
	final AudioItem item;
	
	Audio199679$16(Audio199679 _this, AudioItem audioItem) {
		outer = _this;
		item = audioItem;
	}

	@Override
	public final void onResult(ShoutcastMetadata shoutcastMetadata) {
		Audio199679.access$3000(this.outer, this.item, shoutcastMetadata);
	}

	@Override
	public final void onStatus(String message, int severity) {
		switch (severity) {
			default:
				break;
			case -3:
			case -1:
				{
					this.outer.metadataMessage = message;
					break;
				}
		}
		
	}
}
