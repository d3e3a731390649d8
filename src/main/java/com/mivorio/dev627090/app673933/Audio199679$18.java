/*
 * Fallback that fills the info fields from the item alone, leaving the rest empty. Unlike
 * Audio199679$17, it calls access$5200 before filling the fields and setting trackInfoReady.
 */
package com.mivorio.dev627090.app673933;

final class Audio199679$18 implements Runnable
{
	final Audio199679 outer;
	final AudioItem item;
	
	Audio199679$18(Audio199679 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio199679.access$5000(outer);
		Audio199679.access$5200(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audio199679.access$4800(outer);
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
