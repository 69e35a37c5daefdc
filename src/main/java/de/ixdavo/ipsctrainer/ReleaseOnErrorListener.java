/*
 * Releases the MediaPlayer on an error; returning true marks the error as handled, so the
 * completion listener is not called as well.
 */
package de.ixdavo.ipsctrainer;

import android.media.MediaPlayer;

final class ReleaseOnErrorListener implements MediaPlayer.OnErrorListener {
    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        player.release();
        return true;
    }
}
