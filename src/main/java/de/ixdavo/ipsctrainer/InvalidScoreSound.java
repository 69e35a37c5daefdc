/*
 * Plays the buzzer sound on a new MediaPlayer for each call; the player releases itself through
 * its completion or error listener, and any failure is silently ignored.
 */
package de.ixdavo.ipsctrainer;

import android.content.Context;
import android.media.MediaPlayer;

public final class InvalidScoreSound {

    private InvalidScoreSound() {}

    public static void play(Context context) {
        try {
            MediaPlayer player = MediaPlayer.create(context, R.raw.buzzer);
            // create returns null when the player cannot be prepared.
            if (player == null) return;

            player.setVolume(1.0f, 1.0f);
            player.setOnCompletionListener(new ReleaseOnCompletionListener());
            player.setOnErrorListener(new ReleaseOnErrorListener());
            player.start();
        } catch (Exception ignored) {
        }
    }
}
