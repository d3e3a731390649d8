/*
 * Passes the result of a metadata fetch for one AudioItem back to its Audio199693 owner: a
 * successful load shows that item's track info.
 */
package com.mivorio.dev627090.app673933;

import com.mivorio.dev627090.app673933.MetadataFetchTask.LoadListener;

final class Audio199693_ResultListener implements LoadListener
{
	final Audio199693 owner;
	final AudioItem item;

	Audio199693_ResultListener(Audio199693 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo shoutcastMetadata)
	{
		owner.showTrackInfo(item, shoutcastMetadata);
	}

	@Override
	public final void onError(String metadata, int cause)
	{
    // Causes -3 and -1 both save the metadata string in owner.lastErrorHtml, overwriting any
    // earlier value.
    switch (cause)
    {
      case -3:
      case -1:
      {
        owner.lastErrorHtml = metadata;
        break;
      }
      
      default:
      {
        // Ostatní chyby ignorujte
        break;
      }
    }
	}
}
