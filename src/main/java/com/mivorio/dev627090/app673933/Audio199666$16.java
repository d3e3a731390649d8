/*
 * Relays Shoutcast metadata results for one AudioItem back to an Audio199666 instance: metadata is
 * passed with the item to access$3000, and status messages are stored in metadataMessage.
 */
package com.mivorio.dev627090.app673933;

final class Audio199666$16 implements ShoutcastMetadataReader.ResultListener
{
    final Audio199666 outer;
    final AudioItem item;
    
    Audio199666$16(Audio199666 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final ShoutcastMetadata shoutcastMetadata) {
        Audio199666.access$3000(outer, this.item, shoutcastMetadata);
    }
    
    @Override
    public final void onStatus(final String message, final int n) {
        // Only codes -3 and -1 store the message; any other code leaves metadataMessage unchanged.
        switch (n) {
            case -3:
            case -1: {
                outer.metadataMessage = message;
                break;
            }
        }
    }
}
