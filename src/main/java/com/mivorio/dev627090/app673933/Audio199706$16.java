/*
 * Forwards Shoutcast info results to the owner: loaded info is shown for the captured item.
 */
package com.mivorio.dev627090.app673933;

final class Audio199706$16 implements ShoutcastInfoLoader.LoadListener {
    final Audio199706              owner;
    final AudioItem 				item;

	Audio199706$16(Audio199706 listener, AudioItem audioItem) {
		owner = listener; 
		item = audioItem;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onLoadFailed(String html, int type) {
		// Only failure types -3 and -1 keep the HTML in lastBadHtml; every other type is ignored.
		switch(type) {
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
}
