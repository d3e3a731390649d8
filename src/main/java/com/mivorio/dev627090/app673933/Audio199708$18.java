/*
 * Runs when no track info is available for an item: the same steps as the track info listener, but
 * artist, album, year and Shoutcast are blank and only the item's title and description are kept.
 */
package com.mivorio.dev627090.app673933;

final class Audio199708$18 implements Runnable {
   final Audio199708 this$0;
   final AudioItem val$item;

   Audio199708$18(Audio199708 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Audio199708.access$5000(this.this$0);
      Audio199708.access$5200(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Audio199708.access$4800(this.this$0);
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
