package de.ixdavo.ipsctrainer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** Starts the app as its launcher does and finds views by their text, as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    PatchedMainActivityV59 app;

    /** Launches the manifest's launcher activity; with a language chosen beforehand, as on any start after the first. */
    PatchedMainActivityV59 launch(boolean languageChosen) {
        Context c = RuntimeEnvironment.getApplication();
        // Written with commit, which writes synchronously, so the language is stored before the
        // activity reads it on start.
        if (languageChosen) c.getSharedPreferences("ipsc_language_preferences", Context.MODE_PRIVATE).edit().putString("selected_language", "de").commit();
        // The cast fails unless the manifest's launcher is a PatchedMainActivityV59.
        app = (PatchedMainActivityV59) launcherActivity();
        // Advances the main looper by 4 s so delayed start-up work has run before views are
        // checked.
        idle(4000);
        if (languageChosen) dismissDialogs();
        return app;
    }

    /** Builds the activity that the manifest names as launcher, with the launcher's intent. */
    static android.app.Activity launcherActivity() {
        Context c = RuntimeEnvironment.getApplication();
        // The launcher is read from the manifest, so tests start whichever activity a device
        // would.
        Intent intent = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        try {
            Class<? extends android.app.Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Activity.class);
            // setup() takes the activity through create, start and resume.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) { throw new AssertionError(e); }
    }

    static void idle(long ms) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); }

    /** Lets background work (microphone, mail) run on, handling what it posts to the UI, until the condition holds. */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Sleeping lets background threads work, and idling runs what they post; 1200 × 50 ms
        // gives about a minute.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) { Thread.sleep(50); idle(20); }
        // The condition is checked once more so that one met on the last pass still counts.
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    /**
     * The shown-dialog list keeps closed dialogs too, so only those still showing are dismissed.
     */
    static void dismissDialogs() { for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) d.dismiss(); }

    View root() { return app.findViewById(android.R.id.content); }

    static ArrayList<View> find(View root, String text) {
        ArrayList<View> out = new ArrayList<>();
        collect(root, text, out);
        return out;
    }

    private static void collect(View v, String text, ArrayList<View> out) {
        // Matches the whole text or the content description exactly; a missing description
        // compares as "null".
        if (v instanceof TextView && (text.contentEquals(((TextView) v).getText()) || text.equals(String.valueOf(v.getContentDescription())))) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), text, out);
    }

    static String allText(View v) {
        StringBuilder b = new StringBuilder();
        // Hidden views are skipped, so text on screens not in view never reaches an assertion.
        if (v instanceof TextView && v.isShown()) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(allText(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    void click(String text) { click(root(), text); }

    static void click(View root, String text) {
        // The first match is taken in depth-first order.
        ArrayList<View> views = find(root, text);
        if (views.isEmpty()) throw new AssertionError("no view with text " + text);
        // A tap lands on the nearest clickable view, as on a device.
        View target = views.get(0);
        while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
        target.performClick();
        idle(700);
    }

    static AlertDialog latestDialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    static void press(AlertDialog d, int which) { d.getButton(which).performClick(); idle(700); }

    /** Adds a shooter in the shooter management and takes him into a fresh editor. */
    void selectShooter(String name) {
        click("Schützen");
        click("Neuen Schützen anlegen");
        AlertDialog add = latestDialog();
        ((android.widget.EditText) findHint(add.getWindow().getDecorView(), "Name des neuen Schützen")).setText(name);
        press(add, AlertDialog.BUTTON_POSITIVE);
        // The newest card with this name is the last match; its grandparent limits the button
        // search to that card.
        ArrayList<View> cards = find(root(), name);
        click((View) cards.get(cards.size() - 1).getParent().getParent(), "Schütze auswählen");
        idle(1000);
        dismissDialogs();
    }

    /** Scores one run on a single target through the editor and saves it. */
    org.json.JSONObject saveRun(String shooter, String time, String... tiers) {
        selectShooter(shooter);
        ((android.widget.EditText) findHint(root(), "0,00")).setText(time);
        // Each click adds one hit of that tier.
        for (String t : tiers) click(t);
        click("Ergebnis speichern");
        dismissDialogs();
        return lastRun();
    }

    static TextView findHint(View v, String hint) {
        // A missing hint compares as "null"; the first match in depth-first order is returned.
        if (v instanceof TextView && hint.equals(String.valueOf(((TextView) v).getHint()))) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = findHint(((ViewGroup) v).getChildAt(i), hint);
            if (t != null) return t;
        }
        return null;
    }

    /** Answers the picker that the app just opened with a solid picture, as a gallery would. */
    void answerPicker(int width, int height, int color) throws java.io.IOException {
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888); picture.eraseColor(color);
        java.io.File png = new java.io.File(app.getCacheDir(), "picked.png");
        // PNG is lossless, so the quality value of 100 has no effect.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) { picture.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out); }
        // Fails with a null result when the app started no activity for a result.
        Intent pick = org.robolectric.Shadows.shadowOf(app).getNextStartedActivityForResult().intent;
        org.robolectric.Shadows.shadowOf(app).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(png)));
    }

    static String lastToast() { return org.robolectric.shadows.ShadowToast.getTextOfLatestToast(); }

    /**
     * On an empty list the index is -1 and the result is null.
     */
    org.json.JSONObject lastRun() { return app.sessions.optJSONObject(app.sessions.length() - 1); }
}
