/*
 * Called once per tag task, on the main thread, from TrackInfoTask.onPostExecute.
 */
package com.mivorio.dev627090.app673933;

/**
 * Gets the tags of a track file from AssetInfoTask or RemoteInfoTask: the tags, or null when the
 * file can't be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
