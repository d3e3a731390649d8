/*
 * Fills the trackInfo fields of Audio199666 for one AudioItem without looked-up details: the title
 * and description come from the item and the other fields are blank, then dialog 2 is shown in
 * place of dialog 3.
 */
package com.mivorio.dev627090.app673933;

final class Audio199666$18 implements Runnable
{
    final Audio199666 outer;
    final AudioItem item;
    
    Audio199666$18(Audio199666 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio199666.access$5000(outer);
        // Unlike the track-info listener, this calls access$5200 before the fields are set.
        Audio199666.access$5200(outer);
        outer.trackInfoTitle = this.item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoComment = "";
        outer.trackInfoDescription = this.item.description;
        Audio199666.access$4800(outer);
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }
}
