/*
 * Releases the MediaPlayer as soon as playback finishes, so a one-shot player frees its resources.
 */
package de.ixdavo.ipsctrainer;

import android.media.MediaPlayer;

final class ReleaseOnCompletionListener implements MediaPlayer.OnCompletionListener {
    @Override
    public void onCompletion(MediaPlayer player) {
        player.release();
    }
}
