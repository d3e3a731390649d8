/*
 * Shows the info dialog for the captured item with no track details. It closes dialog 3, releases
 * the pending request and prepares the dialog. It then sets the item's name and description,
 * blanks every track field, and shows dialog 2.
 */
package com.mivorio.dev627090.app673933;

final class Audio199681$18 implements Runnable {
    final Audio199681 activity;
    final AudioItem item;

    Audio199681$18(Audio199681 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio199681.releaseTrackInfoRequest(this.activity);
        Audio199681.prepareInfoDialog(this.activity);
        this.activity.infoItemName = this.item.name;
        this.activity.infoTrackTitle = "";
        this.activity.infoTrackSubtitle = "";
        this.activity.infoTrackDetails = "";
        this.activity.infoExtra = "";
        this.activity.infoItemDescription = this.item.description;
        Audio199681.refreshInfoDialog(this.activity);
        this.activity.infoDialogPending = true;
        this.activity.showDialog(2);
    }
}
