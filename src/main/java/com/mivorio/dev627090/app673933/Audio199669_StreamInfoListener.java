/*
 * Connects a MetadataFetchTask to audio for one item. A loaded ShoutcastInfo goes to showTrackInfo
 * together with the item held since construction, and an error may leave the returned html in
 * lastBadHtml.
 */
package com.mivorio.dev627090.app673933;

/**
 * Forwards the metadata result for one item back to audio.
 */
final class Audio199669_StreamInfoListener
		implements MetadataFetchTask.LoadListener
{
	final Audio199669 audio;
	final AudioItem item;

	Audio199669_StreamInfoListener( Audio199669 audio_, AudioItem item_ )
	{
		this.audio = audio_;
		this.item = item_;
	}
	
	@Override
	public final void onLoaded( ShoutcastInfo shoutcastMetadata )
	{
		this.audio.showTrackInfo( this.item, shoutcastMetadata );
	}

	@Override
	public final void onError( String html, int cancelReason )
	{
		// Only reasons -1 and -3 keep the html in lastBadHtml; all other reasons discard it.
		switch( cancelReason )
		{
			case -1:
			case -3:
				this.audio.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
}
