/*
 * Checks start-up from a launcher intent: splash then home with navigation and a one-time SMTP
 * reminder, the first-start language choice with English texts, a restart in English, and an offer
 * of a stored crash log. Preferences in "ipsc_language_preferences" and "ipsc_trainer", and the
 * crash log file, are written before the activity is created. Results are read from view texts and
 * from the dialogs Robolectric recorded.
 */
package de.ixdavo.ipsctrainer;

import android.app.AlertDialog;
import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import static org.junit.Assert.*;

public class StartTest extends AppTest {
    @Test public void launcherStartsSplashThenHomeWithNavigation() {
        Context c = RuntimeEnvironment.getApplication();
        // Storing "de" before the activity exists makes the home screen come up in German.
        c.getSharedPreferences("ipsc_language_preferences", Context.MODE_PRIVATE).edit().putString("selected_language", "de").commit();
        app = (PatchedMainActivityV59) launcherActivity();
        // 300 ms is short enough that the splash is still showing. The English restart test idles
        // 4000 ms and finds it gone.
        idle(300);
        assertTrue(allText(root()).contains("Antippen – Berechnung überspringen"));
        click("Antippen – Berechnung überspringen");
        String screen = allText(root());
        assertTrue(screen.contains("NEUES ERGEBNIS"));
        for (String nav : new String[]{"Erfassen", "Timer", "Analyse", "Einstellung", "Trefferaufnahme", "Ergebnis speichern"})
            assertFalse(nav, find(root(), nav).isEmpty());
        // No SMTP server yet: the start reminds once and leads to the settings.
        AlertDialog reminder = latestDialog();
        // The reminder is the latest dialog; its positive button leads to the export and settings
        // screen.
        assertEquals("Zu den Einstellungen", reminder.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        press(reminder, AlertDialog.BUTTON_POSITIVE);
        assertTrue(allText(root()).contains("EXPORT / EINSTELLUNGEN"));
    }

    @Test public void firstStartAsksForLanguageAndEnglishTranslatesHome() {
        launch(false);
        AlertDialog language = latestDialog();
        assertTrue(language.isShowing());
        click(language.getWindow().getDecorView(), "English");
        assertTrue(allText(root()).contains("NEW RESULT"));
        assertFalse(find(root(), "Save result").isEmpty());
        // A later pass, when the window regains focus, keeps what was typed since the last one.
        android.widget.EditText time = (android.widget.EditText) findHint(root(), "0,00");
        time.setText("5"); app.onWindowFocusChanged(true); idle(100);
        time.setText("7"); app.onWindowFocusChanged(true); idle(100);
        // Only the second focus pass runs after "7" is typed, and the field must still read "7".
        assertEquals("7", time.getText().toString());
    }

    @Test public void restartInEnglishTranslatesTheHomeScreenBehindTheSplash() {
        Context c = RuntimeEnvironment.getApplication();
        c.getSharedPreferences("ipsc_language_preferences", Context.MODE_PRIVATE).edit().putString("selected_language", "en").commit();
        // A stored SMTP host removes the reminder, so after 4 s no dialog was shown at all.
        c.getSharedPreferences("ipsc_trainer", Context.MODE_PRIVATE).edit().putString("smtp_host", "127.0.0.1").commit();
        app = (PatchedMainActivityV59) launcherActivity();
        idle(4000);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(find(root(), "Tap to skip calculation").isEmpty());
        assertFalse(find(root(), "Save result").isEmpty());
        // No German label remains on the home screen.
        assertTrue(find(root(), "Ergebnis speichern").isEmpty());
    }

    @Test public void crashLogIsOfferedOnNextStart() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // The log is written to internal storage, where openFileOutput places it, before the
        // activity starts.
        try (FileOutputStream out = c.openFileOutput("bullet-score-ipsc-crash.log", Context.MODE_PRIVATE)) { out.write("Absturz".getBytes()); }
        c.getSharedPreferences("ipsc_language_preferences", Context.MODE_PRIVATE).edit().putString("selected_language", "de").commit();
        app = (PatchedMainActivityV59) launcherActivity();
        idle(1500);
        boolean offered = false;
        // Every shown dialog is searched, so the offer is found even when it is not the latest
        // one.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            offered |= allText(d.getWindow().getDecorView()).contains("Die App hat einen lokalen Fehlerbericht gespeichert");
        assertTrue(offered);
    }
}
