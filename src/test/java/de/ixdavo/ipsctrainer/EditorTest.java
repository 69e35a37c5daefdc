/*
 * Drives the run editor through its views, as a user would, and checks the saved run's JSON:
 * counts, points, hit factor, per-target text, coordinates and stage. Each test starts the app via
 * the launcher, picks a shooter and may set the target count through the wheel popup. Precision
 * taps are given in the target picture's 797×1000 pixel frame and mapped onto the view.
 */
package de.ixdavo.ipsctrainer;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.*;

public class EditorTest extends AppTest {
    /**
     * Sets up an editor for one shooter with the given number of targets and a time entered as
     * text.
     */
    private void newRun(String shooter, int targets, String time) {
        launch(true);
        selectShooter(shooter);
        // The spinner opens as a wheel; it settles on the row scrolled to.
        android.widget.Spinner count = findSpinner("Anzahl Scheiben");
        // Lifting a touch on the spinner opens the wheel popup.
        count.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        idle(300);
        android.widget.ScrollView wheel = (android.widget.ScrollView) ((android.view.ViewGroup) app.wheelPopup.getContentView()).getChildAt(0);
        // Rows are 44 dp high; 10 dp more puts the scroll inside the wanted row, so the wheel
        // settles there. Example: targets = 2 scrolls 54 dp and selects position 1.
        wheel.scrollTo(0, (targets - 1) * app.dp(44) + app.dp(10));
        idle(500);
        assertEquals(targets - 1, count.getSelectedItemPosition());
        app.wheelPopup.dismiss();
        ((EditText) findHint(root(), "0,00")).setText(time);
        idle(500);
    }

    /**
     * Finds the spinner that shares a parent with the label text; it fails if there is none.
     */
    private android.widget.Spinner findSpinner(String label) {
        android.view.ViewGroup box = (android.view.ViewGroup) find(root(), label).get(0).getParent();
        for (int i = 0; i < box.getChildCount(); i++) if (box.getChildAt(i) instanceof android.widget.Spinner) return (android.widget.Spinner) box.getChildAt(i);
        throw new AssertionError(label);
    }

    /**
     * The three clicks Alpha, Alpha, Charlie fill target 1 up to its two hits, so the next hits go
     * to target 2.
     */
    @Test public void wholeRunIsScoredUndoneSavedAndShown() throws Exception {
        newRun("Max Muster", 2, "10,00");
        for (String tier : new String[]{"Alpha", "Alpha", "Charlie", "Delta"}) click(tier);
        // Undo removes only the Delta; the Charlie after it takes its place on target 2.
        click("Letzte löschen");
        click("Charlie");
        click("Ergebnis speichern");
        JSONObject r = lastRun();
        assertEquals("Max Muster", r.getString("shooter"));
        assertEquals(2, r.getInt("a")); assertEquals(2, r.getInt("c")); assertEquals(0, r.getInt("d"));
        // 5 + 5 + 3 + 3 = 16 points over 10 s gives HF 1,6.
        assertEquals(16, r.getInt("points")); assertEquals(1.6, r.getDouble("hf"), 1e-9);
        assertEquals("Scheibe 1: Alpha · Alpha\nScheibe 2: Charlie · Charlie", PatchedMainActivity.readableTargets(r));
        assertTrue(app.shooters.contains("Max Muster"));
        AlertDialog result = latestDialog();
        assertTrue(allText(result.getWindow().getDecorView()).contains("Max Muster"));
        // "OK, nächster Schütze" opens a fresh editor on the same stage.
        press(result, AlertDialog.BUTTON_POSITIVE);
        idle(1000);
        // The new editor's stage field, whose hint names today's date, must hold the stage of the
        // run just saved.
        assertEquals(r.getString("stage"), ((EditText) findHint(root(), "Stage vom " + new java.text.SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date()))).getText().toString());
    }

    @Test public void precisionTapsRecordPointAndZone() throws Exception {
        newRun("Anna", 2, "5");
        click("Präzision");
        // The four taps give one each of Alpha, Delta, Miss and No-Shoot, two hits per target.
        tap(398, 340); tap(100, 500); tap(780, 40); tap(398, 930);
        click("Ergebnis speichern");
        JSONObject r = lastRun();
        assertEquals(1, r.getInt("a")); assertEquals(1, r.getInt("d")); assertEquals(1, r.getInt("m")); assertEquals(1, r.getInt("n"));
        assertEquals(4, r.getJSONArray("hitCoords").length());
        // Coordinates are stored in the picture frame, not in view pixels.
        assertEquals("398,340", r.getJSONArray("hitCoords").getString(0));
        assertTrue(r.getBoolean("precisionMode"));
        assertEquals("Scheibe 1: Alpha · Delta\nScheibe 2: Miss + No-Shoot", PatchedMainActivity.readableTargets(r));
    }

    /**
     * Maps a point in the 797×1000 picture onto the view, allowing for a centred fit. Example: on
     * an 797×1200 view the scale is 1 and y moves down by 100.
     */
    private void tap(float x, float y) {
        android.widget.ImageView target = app.targetImageView;
        float scale = Math.min(target.getWidth() / 797f, target.getHeight() / 1000f);
        float px = (target.getWidth() - 797f * scale) / 2f + x * scale, py = (target.getHeight() - 1000f * scale) / 2f + y * scale;
        target.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, px, py, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, px, py, 0));
        idle(300);
    }

    @Test public void editingARunAfterChoosingAnotherShooterKeepsTheRun() throws Exception {
        newRun("Emil", 1, "5");
        click("Präzision");
        tap(398, 340); tap(100, 500);
        // Opens the special scoring dialog; its maximum points must survive the later edit.
        root().findViewWithTag("compact-max-points").performClick(); // Sonderwertung
        AlertDialog special = latestDialog();
        ((EditText) findHint(special.getWindow().getDecorView(), "Maximale Punkte")).setText("99");
        press(special, AlertDialog.BUTTON_POSITIVE);
        click("Ergebnis speichern");
        dismissDialogs();
        // Writes discipline and division straight into the stored run; the edited view must still
        // show them.
        app.sessions.getJSONObject(0).put("discipline", 3).put("division", "Modified");
        selectShooter("Finn");
        click("Zonen");
        ((EditText) findHint(root(), "0,00")).setText("4");
        click("Alpha");
        click("Ergebnis speichern");
        dismissDialogs();
        click("Analyse");
        // Emil's run: Alpha + Delta = 6 points over 5 s gives HF 1,20.
        click("HF 1,20 · 6 Pkt · 5,00 s");
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE); // Bearbeiten
        idle(1000);
        assertFalse(find(root(), "Emil").isEmpty());
        assertFalse(find(root(), "Flinte").isEmpty());
        // Undo removes the Delta together with its coordinate, leaving one Alpha at "398,340".
        click("Letzte löschen");
        click("Änderungen speichern");
        JSONObject r = app.sessions.getJSONObject(0);
        assertEquals("Emil", r.getString("shooter"));
        assertEquals(99, r.getInt("maxPoints"));
        assertTrue(r.getBoolean("precisionMode"));
        assertEquals(1, r.getInt("a")); assertEquals(0, r.getInt("d"));
        assertEquals("[\"398,340\"]", r.getJSONArray("hitCoords").toString());
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE); // OK, nächster Schütze
        idle(1000);
        // After editing, the editor returns to the shooter chosen before the edit.
        assertEquals("Finn", app.activeShooterField.getText().toString());
    }

    @Test public void majorPowerAndPenaltiesNeverGoBelowZero() throws Exception {
        newRun("Major Tom", 2, "4");
        findSpinner("Power-Faktor").setSelection(1);
        idle(300);
        for (String tier : new String[]{"Alpha", "Charlie", "Delta", "No-Shoot", "Procedural"}) click(tier);
        click("Ergebnis speichern");
        JSONObject r = lastRun();
        assertEquals("Major", r.getString("power"));
        // Major scores Alpha 5, Charlie 4, Delta 2 and each penalty −10, giving −9 raw points.
        assertEquals(5 + 4 + 2 - 20, r.getInt("rawPoints"));
        // Points, and so the hit factor, are floored at zero.
        assertEquals(0, r.getInt("points")); assertEquals(0, r.getDouble("hf"), 0);
    }

    /**
     * Each refusal shows a toast and saves nothing; the checks run in the order the editor tests
     * them: shooter, time, hits per target, steel.
     */
    @Test public void refusalsKeepTheRunUnsaved() {
        launch(true);
        click("Ergebnis speichern");
        assertEquals("Bitte einen Schützen auswählen.", lastToast());
        selectShooter("Eva");
        click("Ergebnis speichern");
        assertEquals("Bitte die Zeit in Sekunden eingeben.", lastToast());
        click("Alpha"); click("Alpha"); click("Charlie");
        // With one target by default, a third hit on target 1 is refused.
        assertEquals("Scheibe 1 hat bereits 2 Treffer.", lastToast());
        ((EditText) findHint(root(), "0,00")).setText("3");
        findSpinner("Stahlziele").setSelection(2);
        idle(500);
        click("Ergebnis speichern");
        assertTrue(lastToast().startsWith("Stahlwertung unvollständig"));
        // The incomplete steel scoring must block the save.
        assertEquals(0, app.sessions.length());
        click("Treffer");
        // Index 1 is the steel panel's Miss; index 0 is the tier button.
        find(root(), "Miss").get(1).performClick(); // the steel panel's Miss, after the tier button
        click("Ergebnis speichern");
        // The expected raw points are two Alphas (10) plus 5 and −10 from the steel panel.
        assertEquals(10 + 5 - 10, lastRun().optInt("rawPoints"));
    }

    @Test public void dqSavesReasonWithoutPoints() throws Exception {
        newRun("Dirk", 1, "7");
        click("Alpha");
        // DQ opens a dialog asking for the reason, and confirming it saves the run with the reason
        // and zero points.
        click("DQ");
        AlertDialog ask = latestDialog();
        assertTrue(allText(ask.getWindow().getDecorView()).contains("DQ – Durchgang wird nicht gewertet"));
        ((EditText) findHint(ask.getWindow().getDecorView(), "Grund der Disqualifikation")).setText("Sweeping");
        press(ask, AlertDialog.BUTTON_POSITIVE);
        JSONObject r = lastRun();
        assertTrue(r.getBoolean("dq")); assertEquals("Sweeping", r.getString("dqReason")); assertEquals(0, r.getInt("points"));
        assertTrue(allText(latestDialog().getWindow().getDecorView()).contains("Lauf ungültig"));
    }

    @Test public void resultDialogStartsANewStageAndMovesARun() throws Exception {
        newRun("Max", 1, "5");
        click("Alpha");
        click("Ergebnis speichern");
        // The negative button moves the saved run to a stage named in the next dialog.
        press(latestDialog(), AlertDialog.BUTTON_NEGATIVE); // Stage verschieben
        AlertDialog move = latestDialog();
        ((EditText) findHint(move.getWindow().getDecorView(), "Stage")).setText("Stage 7");
        press(move, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Stage 7", lastRun().getString("stage"));
        click("Alpha");
        ((EditText) findHint(root(), "0,00")).setText("5");
        // Sets the shooter field directly instead of going through the shooter management.
        app.activeShooterField.setText("Max");
        click("Ergebnis speichern");
        // The neutral button starts a new stage, which the app keeps in its preferences under
        // "activeStage".
        press(latestDialog(), AlertDialog.BUTTON_NEUTRAL); // Neue Stage
        AlertDialog stage = latestDialog();
        ((EditText) findHint(stage.getWindow().getDecorView(), "Stage vom " + new java.text.SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date()))).setText("Stage 8");
        press(stage, AlertDialog.BUTTON_POSITIVE);
        idle(1000);
        assertEquals("Stage 8", app.prefs.getString("activeStage", ""));
        assertTrue(allText(root()).contains("Stage 8"));
    }
}
