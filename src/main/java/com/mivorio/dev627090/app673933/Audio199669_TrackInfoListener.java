/*
 * Receives the TrackInfo result for one item and copies it into the track-info fields of audio
 * before swapping dialog 3 for dialog 2. The title and description always come from the item given
 * at construction; trackInfo supplies only artist, album and year, and a null trackInfo blanks
 * them.
 */
package com.mivorio.dev627090.app673933;

final class Audio199669_TrackInfoListener
		implements TrackInfoListener
{
	final Audio199669 audio;
	final AudioItem item;

	Audio199669_TrackInfoListener( Audio199669 audio, AudioItem item )
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo( TrackInfo trackInfo )
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this.audio.removeDialog( 3 );
		this.audio.trackInfoTask = null;
		this.audio.trackInfoTitle = this.item.title;
		// With null info these fields are set to empty, so values from an earlier track never
		// appear.
		if( trackInfo != null )
		{
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		// Shoutcast text is cleared on both paths, because only a live-stream result fills it.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		// Set before showDialog, after the scroll position is reset.
		this.audio.showingTrackInfo = true;
		this.audio.trackInfoItem = null;
		this.audio.showDialog( 2 );
	}
}
