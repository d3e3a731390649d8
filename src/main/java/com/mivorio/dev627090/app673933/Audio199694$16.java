/*
 * Handles metadata results for one AudioItem on behalf of Audio199694. Received metadata goes to
 * showTrackInfo, and error codes -3 and -1 store the returned song info in lastBadHtml.
 */
package com.mivorio.dev627090.app673933;

final class Audio199694$16 implements MetadataTask.ResultListener
{
	private final Audio199694 owner;
	private final AudioItem item ;

	Audio199694$16(Audio199694 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataReceived(ShoutcastMetadata metadata)
	{
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String currentSongInfo, int errorCode)
	{
		// Any other error code is ignored.
		switch(errorCode)
		{
			case -3:
			case -1:
				owner.lastBadHtml = currentSongInfo;
				break;
		}
	}
}
