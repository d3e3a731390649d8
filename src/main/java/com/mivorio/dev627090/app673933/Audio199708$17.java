/*
 * Handles track info arriving for one audio item: it removes dialog 3, fills the outer activity's
 * trackInfo fields from the item and the result, marks track info as showing and opens dialog 2.
 */
package com.mivorio.dev627090.app673933;

final class Audio199708$17 implements TrackInfoListener {
   final Audio199708 this$0;
   final AudioItem val$item;

   Audio199708$17(Audio199708 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.this$0.removeDialog(3);
      Audio199708.access$5000(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      // A null result blanks artist, album and year, so values from an earlier item never remain.
      if(trackInfo != null) {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Audio199708.access$4800(this.this$0);
      this.this$0.showingTrackInfo = true;
      Audio199708.access$5200(this.this$0);
      this.this$0.showDialog(2);
   }
}
