/*
 * Receives the outcome of a metadata lookup for one audio item: a result goes with that item to
 * the outer activity, and error codes -3 and -1 keep the returned HTML in lastBadHtml.
 */
package com.mivorio.dev627090.app673933;

final class Audio199708$16 implements MetadataTask.ResultListener {
   final Audio199708 this$0;
   final AudioItem val$item;

   Audio199708$16(Audio199708 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onError(String html, int errorCode) {
      switch(errorCode) {
      case -3:
      case -1:
         this.this$0.lastBadHtml = html;
      default:
      }
   }

   @Override
   public final void onResult(ShoutcastMetadata metadata) {
      Audio199708.access$3000(this.this$0, this.val$item, metadata);
   }
}
