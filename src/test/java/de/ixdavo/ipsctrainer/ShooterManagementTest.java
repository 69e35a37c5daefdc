/*
 * Drives the shooters screen through its UI: adding, renaming, merging, deleting and selecting
 * shooters, and the portrait shown from the photo dialog. card locates a shooter's card from the
 * first view showing the name. add and rename fill their dialogs by hint and press the positive
 * button. The checks read app.shooters, app.sessions and the texts on the cards.
 */
package de.ixdavo.ipsctrainer;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

import static org.junit.Assert.*;

public class ShooterManagementTest extends AppTest {
    /**
     * Takes the first view with the name as text and treats its grandparent as the card. If the
     * name appears earlier elsewhere on screen, the wrong view is used.
     */
    private View card(String name) { return (View) find(root(), name).get(0).getParent().getParent(); }

    private void add(String name) {
        click("Neuen Schützen anlegen");
        AlertDialog d = latestDialog();
        EditText field = (EditText) findHint(d.getWindow().getDecorView(), "Name des neuen Schützen");
        field.setText(name);
        press(d, AlertDialog.BUTTON_POSITIVE);
        // A dialog still showing after OK means the name was rejected. The field must then carry
        // the error, and the dialog is dismissed so the next add starts clean.
        if (d.isShowing()) { assertEquals("Bitte Namen eingeben", String.valueOf(field.getError())); d.dismiss(); }
    }

    private void rename(String from, String to) {
        click(card(from), "Umbenennen");
        AlertDialog d = latestDialog();
        ((EditText) findHint(d.getWindow().getDecorView(), "Neuer Name")).setText(to);
        press(d, AlertDialog.BUTTON_POSITIVE);
    }

    @Test public void shootersAreAddedRenamedMergedDeletedAndSelected() throws Exception {
        launch(true);
        saveRun("Anna", "5", "Alpha", "Alpha");
        click("Schützen");
        // "anna" duplicates Anna and "  " is blank, so only Bernd is added. That gives 2 shooters,
        // Anna coming from the saved run.
        add("Bernd"); add("anna"); add("  ");
        assertEquals(2, app.shooters.size());
        rename("Anna", "bernd");
        // The toast quotes the existing spelling "Bernd", not the typed "bernd".
        assertEquals("Der Name „Bernd“ ist bereits vergeben.", lastToast());
        rename("Anna", "");
        assertEquals("Bitte einen Namen eingeben.", lastToast());
        rename("Anna", "Anja");
        // Renaming also rewrites the shooter field of past sessions, and the old name no longer
        // matches anyone.
        assertEquals("Anja", app.sessions.getJSONObject(0).getString("shooter"));
        assertNull(app.matchingShooter("Anna"));
        assertTrue(allText(card("Anja")).contains("1 Ergebnisse"));
        click(card("Anja"), "Zusammenführen");
        // Bernd is the only other shooter, so he is item 0 of the merge list; the idle lets the
        // merge finish.
        latestDialog().getListView().performItemClick(null, 0, 0); // Bernd
        idle(700);
        assertEquals("Bernd", app.sessions.getJSONObject(0).getString("shooter"));
        assertEquals(1, app.shooters.size());
        assertTrue(allText(card("Bernd")).contains("1 Ergebnisse"));
        click(card("Bernd"), "Schützen löschen");
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(app.shooters.isEmpty());
        assertEquals(1, app.sessions.length()); // the run stays in the history
        add("Clara");
        // Selecting leads back to the entry screen; dismissDialogs closes any dialog still open
        // before its texts are read.
        click(card("Clara"), "Schütze auswählen");
        idle(1000);
        dismissDialogs();
        assertTrue(allText(root()).contains("NEUES ERGEBNIS"));
        assertEquals("Clara", app.activeShooterField.getText().toString());
        assertFalse(find(root(), "Clara").isEmpty());
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void portraitShowsOverItsDialogAndFollowsASlowRename() throws Exception {
        launch(true);
        click("Schützen");
        add("Anna");
        click(card("Anna"), "Foto hinzufügen");
        AlertDialog photo = latestDialog();
        click(photo.getWindow().getDecorView(), "Aus Galerie auswählen");
        answerPicker(40, 40, Color.BLUE);
        // Pressing the portrait shows it large over the dialog; lifting the finger closes it.
        ArrayList<View> portraits = new ArrayList<>();
        // The portrait is found by its content description, the shooter's name, not by its text.
        photo.getWindow().getDecorView().findViewsWithText(portraits, "Anna", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ViewGroup dialogWindow = (ViewGroup) photo.getWindow().getDecorView();
        // The number of children of the dialog's decor view before the touch. Pressing adds
        // exactly one layer, the large portrait, and lifting removes it again.
        int layers = dialogWindow.getChildCount();
        // true means the portrait consumed the touch.
        assertTrue(portraits.get(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
        assertEquals(layers + 1, dialogWindow.getChildCount());
        portraits.get(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(layers, dialogWindow.getChildCount());
        press(photo, AlertDialog.BUTTON_POSITIVE);
        // The new name is typed only after a while; the portrait still moves to it.
        click(card("Anna"), "Umbenennen");
        // The dialog is left open for 3 s before the new name is typed.
        idle(3000);
        AlertDialog d = latestDialog();
        ((EditText) findHint(d.getWindow().getDecorView(), "Neuer Name")).setText("Anja");
        press(d, AlertDialog.BUTTON_POSITIVE);
        idle(1500);
        click("Schützen");
        // The card offers "Foto ändern" instead of "Foto hinzufügen", so the photo now belongs to
        // Anja.
        assertFalse(find(card("Anja"), "Foto ändern").isEmpty());
    }
}
