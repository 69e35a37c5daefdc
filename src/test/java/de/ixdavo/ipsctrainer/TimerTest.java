/*
 * Feeds the timer synthetic microphone input through Robolectric's ShadowAudioRecord and checks
 * detected shot times, sensitivity and the permission path. microphone builds 2 s of silence at
 * 44100 Hz with a 200-sample burst alternating between +level and −level at each given second,
 * served in chunks until the samples run out. clear removes the source after each test. Runs wait
 * until the display reads "2,52 s".
 */
package de.ixdavo.ipsctrainer;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class TimerTest extends AppTest {
    static final int RATE = 44100;

    /** Two seconds of microphone samples with a spike of the given level at each time (seconds after recording starts). */
    private static void microphone(int level, double... at) {
        final short[] samples = new short[2 * RATE];
        // A burst at 0.48 s fills samples 21168 to 21367. Any time above about 1.995 s (88000 of
        // 88200 samples) indexes past the array.
        for (double t : at) for (int i = 0; i < 200; i++) samples[(int) (t * RATE) + i] = (short) (i % 2 == 0 ? level : -level);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int pos;
            @Override public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                // Once all samples are served, -1 is returned.
                if (pos >= samples.length) return -1;
                int n = Math.min(size, samples.length - pos);
                System.arraycopy(samples, pos, buf, off, n);
                pos += n;
                return n;
            }
        });
    }

    @After public void clear() { ShadowAudioRecord.clearSource(); }

    private void runTimer() throws Exception {
        click("Start (Piep)");
        idle(5000); // random delay up to 4 s, then the signal and recording after 520 ms
        awaitRecordingEnd();
    }

    /** The two seconds of samples end 2,52 s after the signal. */
    private void awaitRecordingEnd() throws Exception { await(() -> "2,52 s".contentEquals(app.timerDisplay.getText())); }

    @Test public void shotsAreTimedFromTheSignalAndTheTimeGoesToTheEditor() throws Exception {
        launch(true);
        microphone(30000, 0.48, 1.23);
        click("Timer");
        click("Start (Piep)");
        // The first start only requests permission with code 9. The test grants it and delivers
        // the result itself.
        assertEquals(9, shadowOf(app).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        app.onRequestPermissionsResult(9, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle(5000);
        awaitRecordingEnd();
        assertEquals(2, app.shotTimes.size());
        // Recording starts 520 ms after the signal, so 0.48 + 0.52 = 1.00 s and 1.23 + 0.52 = 1.75
        // s. The split is 0.75 s, and 2.00 + 0.52 gives the closing 2,52 s.
        assertEquals(1.00, app.shotTimes.get(0), 0.005);
        assertEquals(1.75, app.shotTimes.get(1), 0.005);
        assertTrue(allText(app.shotListContainer).contains("2. Schuss  1,75 s  (Split 0,75 s)"));
        click("Stopp");
        click("Zeit übernehmen");
        idle(1000);
        // The editor receives 0,75, the time between the two shots, not the 1,75 s counted from
        // the signal.
        assertEquals("0,75", ((EditText) findHint(root(), "0,00")).getText().toString());
    }

    @Test public void lowerSensitivityIgnoresAQuietNoise() throws Exception {
        launch(true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // At sensitivity 30 a burst of level 8000 is ignored; at 90 the same burst counts as one
        // shot.
        app.prefs.edit().putInt("sens", 30).commit();
        microphone(8000, 0.5);
        click("Timer");
        runTimer();
        assertTrue(app.shotTimes.isEmpty());
        app.prefs.edit().putInt("sens", 90).commit();
        // The first run consumed all samples, so the source is set up again.
        microphone(8000, 0.5);
        click("Erfassen");
        click("Timer");
        runTimer();
        assertEquals(1, app.shotTimes.size());
    }

    @Test public void refusedPermissionStartsNothing() {
        launch(true);
        click("Timer");
        app.onRequestPermissionsResult(9, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        idle(5000);
        assertEquals("Ohne Mikrofon-Berechtigung kann der Timer keine Schüsse erkennen.", lastToast());
        // After 5 s, longer than the 4 s delay plus 520 ms, the display is still at zero.
        assertEquals("0,00 s", app.timerDisplay.getText().toString());
    }
}
