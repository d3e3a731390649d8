/*
 * Track-info callback that removes dialog 3, fills the outer object's info fields from the item
 * and the received TrackInfo, marks track info ready, then shows dialog 2.
 */
package com.mivorio.dev627090.app673933;

final class Audio199679$17 implements TrackInfoListener
{
	final Audio199679 outer;
	final AudioItem item;
	
	Audio199679$17(Audio199679 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		Audio199679.access$5000(this.outer);
		outer.infoTitle = item.title;
		// A null TrackInfo still leads to dialog 2, with empty artist, album and year.
		if (trackInfo != null)
		{
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoYear = trackInfo.year;
		}
		else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audio199679.access$4800(outer);
		outer.trackInfoReady = true;
		Audio199679.access$5200(outer);
		outer.showDialog(2);
	}
}
