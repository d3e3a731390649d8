/*
 * Fills the activity's track-info fields from the item alone, using its title and description with
 * empty artist, album, year and shoutcast text. It clears the pending fetch and item, removes
 * dialog 3, then shows dialog 2.
 */
package com.mivorio.dev627090.app673933;

final class ShowTrackDialogTask implements Runnable {
  ShowTrackDialogTask(Audio199671 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    activity.pendingTrackItem = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // The scroll position is reset so the dialog opens at the top for this item.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }

  final Audio199671 activity;
  final AudioItem item;
}
