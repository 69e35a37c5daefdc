/*
 * Drives the analysis screens through the real UI after saving three runs, and checks the run
 * history and the per-shooter statistics against hit factors worked out by hand. Dialogs are
 * answered through their buttons.
 */
package de.ixdavo.ipsctrainer;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;

import static org.junit.Assert.*;

public class AnalysisTest extends AppTest {
    /**
     * Gives hit factors 10/10 = 1,00 and 10/4 = 2,50 for Max (two Alphas at 5 points) and (5+3)/5
     * = 1,60 for Eva.
     */
    private void threeRuns() {
        launch(true);
        saveRun("Max", "10", "Alpha", "Alpha");
        saveRun("Eva", "5", "Alpha", "Charlie");
        saveRun("Max", "4", "Alpha", "Alpha");
    }

    @Test public void historyListsNewestFirstAndEditsAndDeletesRuns() throws Exception {
        threeRuns();
        click("Analyse");
        String list = allText(root());
        // The run saved last (HF 2,50) must come before the earlier ones.
        assertTrue(list.indexOf("HF 2,50") < list.indexOf("HF 1,60"));
        assertTrue(list.indexOf("HF 1,60") < list.indexOf("HF 1,00"));
        click("HF 1,60 · 8 Pkt · 5,00 s");
        AlertDialog run = latestDialog();
        press(run, AlertDialog.BUTTON_POSITIVE); // Bearbeiten
        idle(1000);
        assertFalse(find(root(), "Änderungen speichern").isEmpty());
        ((EditText) findHint(root(), "0,00")).setText("8");
        click("Änderungen speichern");
        dismissDialogs();
        // Eva's run is at index 1 in save order; 8 points over the new 8 seconds gives HF 1,00.
        assertEquals(1.0, app.sessions.getJSONObject(1).getDouble("hf"), 1e-9);
        assertEquals(3, app.sessions.length());
        click("Analyse");
        click("HF 2,50 · 10 Pkt · 4,00 s");
        press(latestDialog(), AlertDialog.BUTTON_NEGATIVE); // Löschen
        // The second dialog asks to confirm the deletion; without it no run is removed.
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE); // confirm
        assertEquals(2, app.sessions.length());
        assertFalse(allText(root()).contains("HF 2,50"));
    }

    @Test public void statisticsShowFiguresPerShooterAndHideExcludedOnes() {
        threeRuns();
        click("Analyse");
        click("Entwicklung");
        String stats = allText(root());
        // Max: best 2,50, mean (1,00 + 2,50) / 2 = 1,75.
        assertTrue(stats.contains("2 Läufe · Beste HF 2,50 · Ø HF 1,75"));
        assertTrue(stats.contains("1 Läufe · Beste HF 1,60 · Ø HF 1,60"));
        // Eva's one Alpha and one Charlie give the 50/50 split.
        assertTrue(stats.contains("A 50 % · C 50 % · D 0 % · M 0 %"));
        assertFalse(find(root(), "Ergebnisse + Gesamtstatistik senden").isEmpty());
        click("Max");
        assertTrue(allText(root()).contains("STATISTIK – MAX"));
        assertTrue(allText(root()).contains("A 100 % · C 0 % · D 0 % · M 0 %"));
        app.setExcludedFromStats("Eva", true);
        app.showStats();
        idle(700);
        assertFalse(allText(root()).contains("Eva"));
        // Exclusion only hides Eva in the statistics; the results list still shows her.
        click("Ergebnisse");
        assertTrue(allText(root()).contains("Eva"));
    }
}
