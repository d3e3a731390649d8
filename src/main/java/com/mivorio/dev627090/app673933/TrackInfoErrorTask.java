/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev627090.app673933;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
  TrackInfoErrorTask(Audio199671 activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Audio199671 activity;
}
