/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev627090.app673933;

import android.widget.Toast;

final class Audio199708$19 implements Runnable {
   final Audio199708 this$0;

   Audio199708$19(Audio199708 audio) {
      this.this$0 = audio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
