/*
 * Listener that passes a metadata fetch result for one audio item to its owner and, on two error
 * codes, keeps the returned error text.
 */
package com.mivorio.dev627090.app673933;

final class Audio199689$16 implements MetadataFetchTask.LoadListener {
	final Audio199689 owner;
	final AudioItem item;
	
	Audio199689$16(Audio199689 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo response) {
		owner.onShoutcastInfoLoaded(item, response);
	}

	@Override
	public final void onError(String data, int statusCode) {
		switch(statusCode) {
		// Only codes -3 and -1 store the error text in lastBadHtml; any other code is ignored.
		case -3:
		case -1:
			owner.lastBadHtml = data;
			break;

		}
	}
}
