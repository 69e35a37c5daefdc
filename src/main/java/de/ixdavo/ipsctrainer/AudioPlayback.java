/*
 * Plays short bundled voice clips for score names and two fixed phrases through one shared
 * MediaPlayer. playScore and playGerman map a text to a raw resource and pass it to play, which
 * first stops and frees any clip still running, so a new call cuts off the previous one. Each
 * player releases itself on completion or error.
 */
package de.ixdavo.ipsctrainer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

final class AudioPlayback {
    /**
     * At most one live player at a time; it is only touched under the class lock, either from
     * static synchronized methods or from play, which only they call.
     */
    private static MediaPlayer player;

    private AudioPlayback() {
    }

    static synchronized void playScore(Context context, String score) {
        if (score == null) return;
        int res;
        // The suffix check comes first, so any text ending in " removed" plays the deletion clip
        // whatever precedes it; unknown texts return before play and leave the current clip
        // running.
        if (score.endsWith(" removed")) res = R.raw.wertung_geloescht;
        else if ("Alpha".equals(score)) res = R.raw.alpha;
        else if ("Charlie".equals(score)) res = R.raw.charlie;
        else if ("Delta".equals(score)) res = R.raw.delta;
        else if ("Miss".equals(score)) res = R.raw.miss;
        else if ("No Shoot".equals(score)) res = R.raw.no_shoot;
        else if ("Procedural".equals(score)) res = R.raw.procedural;
        else if ("Double Alpha".equals(score)) res = R.raw.double_alpha;
        else if ("Alpha Charlie".equals(score)) res = R.raw.alpha_charlie;
        else if ("Double Charlie".equals(score)) res = R.raw.double_charlie;
        else if ("Charlie Delta".equals(score)) res = R.raw.charlie_delta;
        else if ("Alpha Delta".equals(score)) res = R.raw.alpha_delta;
        else if ("Double Delta".equals(score)) res = R.raw.double_delta;
        else return;
        play(context, res);
    }

    /**
     * Any other text, including null, plays nothing, since equals is called on the literal.
     */
    static synchronized void playGerman(Context context, String text) {
        if ("Bestes Ergebnis".equals(text)) {
            play(context, R.raw.bestes_ergebnis);
        } else if ("Full House".equals(text)) {
            play(context, R.raw.full_house);
        }
    }

    private static void play(Context context, int res) {
        AssetFileDescriptor fd = null;
        try {
            // Freeing the old player before opening the new resource keeps only one player alive
            // even when the open fails.
            releaseCurrent();
            fd = context.getResources().openRawResourceFd(res);
            if (fd == null) return;
            player = new MediaPlayer();
            //noinspection deprecation
            player.setAudioStreamType(android.media.AudioManager.STREAM_MUSIC);
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            player.setVolume(1.0f, 1.0f);
            // prepare blocks until the local resource is ready; a failure throws into the catch,
            // which frees the half-built player.
            player.prepare();
            // Callbacks use the player passed in, not the field, so each one frees its own
            // instance.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer mp) { release(mp); }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                    release(mp);
                    // Returning true marks the error handled, so the completion listener is not
                    // called as well.
                    return true;
                }
            });
            player.start();
        } catch (Exception ignored) {
            releaseCurrent();
        } finally {
            try { if (fd != null) fd.close(); } catch (Exception ignored) {}
        }
    }

    private static synchronized void release(MediaPlayer mp) {
        try { mp.release(); } catch (Exception ignored) {}
        // Clears the field only if it still holds this player, so a late callback from an older
        // clip cannot drop a newer one.
        if (player == mp) player = null;
    }

    private static synchronized void releaseCurrent() {
        if (player == null) return;
        try { player.stop(); } catch (Exception ignored) {}
        try { player.release(); } catch (Exception ignored) {}
        player = null;
    }

}
