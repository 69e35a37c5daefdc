/*
 * Layers a runtime language choice over the activity it extends. German screen texts are
 * translated in place into English, French or Spanish by walking the content view tree, and a
 * drawn flag button inserted before the gear button opens a picker. The chosen code is kept in
 * shared preferences; an empty stored value means no choice yet, which makes the next shell call
 * open a picker that can't be dismissed without choosing. Each TextView's German text and hint are
 * cached in weak maps together with the last translation shown, so later passes translate from
 * German again and switching back to German restores the originals. Navigation buttons are
 * recognised by their German labels and recoloured to mark the active screen.
 */
package de.ixdavo.ipsctrainer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class PatchedMainActivityV41 extends PatchedMainActivityV38 {
    /**
     * Preference file and key are read in onCreate and written in selectLanguage; both places must
     * use the same pair or the choice is not found again on the next start.
     */
    private static final String LANGUAGE_PREFS = "ipsc_language_preferences";
    private static final String LANGUAGE_KEY = "selected_language";
    /**
     * German source text per view, filled by translateView the first time a view is translated and
     * again whenever it shows a new text. Weak keys let entries disappear once a view is no longer
     * referenced elsewhere. The navigation code also reads it to recognise buttons whose labels
     * are already translated.
     */
    private final WeakHashMap<TextView, String> originalTexts = new WeakHashMap<>();
    /**
     * German hint per view, stored on the first translation that sees a hint and not refreshed
     * afterwards.
     */
    private final WeakHashMap<TextView, String> originalHints = new WeakHashMap<>();
    /**
     * Last translated text written into each view; comparing it with the current text tells
     * translateView whether the app has since put a new German text there.
     */
    private final WeakHashMap<TextView, String> shownTexts = new WeakHashMap<>();
    /**
     * Code of the chosen language; onCreate replaces this initial value with the stored one, where
     * the empty string means none has been chosen yet.
     */
    private String selectedLanguage = "de";
    /**
     * Screen label handed to shell, kept for styleNavigation to decide which tab is highlighted.
     */
    private String activeScreen = "";
    /**
     * Stops showLanguageDialog from opening a second picker while one is up; cleared on dismiss
     * and in selectLanguage.
     */
    private boolean languageDialogVisible;
    /**
     * The open picker, kept so selectLanguage can dismiss it; set back to null by the dismiss
     * listener.
     */
    private android.app.AlertDialog languageDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The stored choice is read before super.onCreate, so it is already in place for anything
        // the superclass runs during creation.
        selectedLanguage = getSharedPreferences(LANGUAGE_PREFS, MODE_PRIVATE)
                .getString(LANGUAGE_KEY, "");
        super.onCreate(savedInstanceState);
        final View root = findViewById(android.R.id.content);

        // A pass 550 ms after creation translates views that were added after the first layout. It
        // is skipped while no language has been chosen, because the picker covers that case.
        root.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (selectedLanguage.length() != 0) {
                    applyLanguage(root);
                }
            }
        }, 550);
    }

    @Override
    void shell(String active) {
        // Recorded before super.shell rebuilds the screen, so styleNavigation below sees the new
        // screen label.
        activeScreen = active;
        super.shell(active);
        final View root = findViewById(android.R.id.content);
        // Button install, translation and navigation styling run after super.shell because they
        // work on the views it has just put in place. Styling comes after translation so it can
        // read the German originals that the translation pass cached.
        installLanguageButton(root);
        applyLanguage(root);
        styleNavigation(root);
        // With nothing stored, the mandatory picker opens. Repeated shell calls don't stack
        // pickers because showLanguageDialog checks languageDialogVisible.
        if (selectedLanguage.length() == 0) {
            showLanguageDialog(true);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after a dialog closes, re-runs translation 80 ms later so
        // texts set in the meantime are translated too; the null check covers a missing content
        // view.
        if (hasFocus) {
            final View root = findViewById(android.R.id.content);
            if (root != null) {
                root.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        applyLanguage(root);
                    }
                }, 80);
            }
        }
    }

    private void installLanguageButton(View root) {
        // The tag marks an installed flag, so repeated shell calls don't add a second one.
        // selectLanguage removes the tagged view first to get a flag drawn for the new code.
        if (root.findViewWithTag("language-flag-button") != null) {
            return;
        }
        Button gear = findGear(root);
        // Without a gear button that sits inside a ViewGroup there is no place to insert the flag,
        // and the method does nothing.
        if (gear == null || !(gear.getParent() instanceof ViewGroup)) {
            return;
        }
        // Before any choice the flag is drawn for German, matching languageOrGerman.
        FlagView flag = new FlagView(this, languageOrGerman());
        flag.setTag("language-flag-button");
        flag.setContentDescription(languageName(languageOrGerman()) + " – Sprache ändern");
        flag.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showLanguageDialog(false);
            }
        });
        ViewGroup parent = (ViewGroup) gear.getParent();
        // Inserting at the gear's own index puts the flag directly before it; the gear and every
        // later sibling move one place on.
        int position = parent.indexOfChild(gear);
        parent.addView(flag, position, new ViewGroup.LayoutParams(dpLang(50), dpLang(48)));
    }

    /**
     * Searches depth-first in child order for the first Button whose text is the gear character,
     * and returns null if the tree has none.
     */
    private Button findGear(View view) {
        if (view instanceof Button) {
            Button button = (Button) view;
            CharSequence text = button.getText();
            // contentEquals compares characters of any CharSequence, so styled text matches too,
            // but the text must consist of exactly that one character.
            if ("⚙".contentEquals(text)) {
                return button;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = findGear(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void showLanguageDialog(boolean required) {
        // A second picker never opens on top of a visible one, and no dialog is created for an
        // activity that is finishing.
        if (languageDialogVisible || isFinishing()) {
            return;
        }
        languageDialogVisible = true;
        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(2);
        grid.setPadding(dpLang(12), dpLang(4), dpLang(12), dpLang(8));
        addChoice(grid, "de", "Deutsch");
        addChoice(grid, "en", "English");
        addChoice(grid, "fr", "Français");
        addChoice(grid, "es", "Español");

        // When required, the title is bilingual because no language is known yet, and a null
        // negative label leaves out the cancel button. Otherwise title and cancel label follow the
        // current language.
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this)
                .setTitle(required ? "Sprache auswählen · Choose language" : dialogTitle())
                .setView(grid)
                .setNegativeButton(required ? null : cancelText(), null)
                .create();
        // A required picker can't be closed by back or by touching outside, so it only goes away
        // through a choice in selectLanguage.
        dialog.setCancelable(!required);
        dialog.setCanceledOnTouchOutside(!required);
        // Dismissal by any route (cancel, back, outside touch or a selection) resets both fields
        // so the picker can be opened again.
        dialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
            @Override public void onDismiss(android.content.DialogInterface d) {
                languageDialogVisible = false;
                languageDialog = null;
            }
        });
        languageDialog = dialog;
        dialog.show();
    }

    /**
     * Builds one tappable card with a flag over a label and adds it to the two-column grid; the
     * four calls give two rows of two.
     */
    private void addChoice(GridLayout grid, final String code, String label) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setPadding(dpLang(10), dpLang(10), dpLang(10), dpLang(10));
        FlagView flag = new FlagView(this, code);
        // The flag inside a card is made non-clickable, overriding FlagView's default, so taps
        // fall through to the card's listener.
        flag.setClickable(false);
        flag.setFocusable(false);
        card.addView(flag, new LinearLayout.LayoutParams(dpLang(76), dpLang(48)));
        TextView text = new TextView(this);
        text.setText(label);
        text.setTextSize(17);
        text.setTextColor(Color.rgb(35, 40, 44));
        text.setGravity(Gravity.CENTER);
        text.setPadding(0, dpLang(5), 0, 0);
        card.addView(text, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        card.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                selectLanguage(code);
            }
        });
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        // Zero width with column weight 1 makes both columns share the grid's width equally,
        // whatever the label lengths.
        params.width = 0;
        params.height = dpLang(96);
        params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        params.setMargins(dpLang(4), dpLang(4), dpLang(4), dpLang(4));
        grid.addView(card, params);
    }

    /**
     * Persists the choice, closes the picker, rebuilds the flag button and translates the whole
     * screen from the cached German originals.
     */
    private void selectLanguage(String code) {
        selectedLanguage = code;
        // apply writes the preference asynchronously; the field set above is what the rest of this
        // pass reads.
        getSharedPreferences(LANGUAGE_PREFS, MODE_PRIVATE).edit()
                .putString(LANGUAGE_KEY, selectedLanguage).apply();
        languageDialogVisible = false;
        if (languageDialog != null) {
            languageDialog.dismiss();
        }
        final View root = findViewById(android.R.id.content);
        if (root != null) {
            // The old flag has to go first because installLanguageButton returns early while a
            // tagged view exists; the replacement is drawn for the new code.
            View old = root.findViewWithTag("language-flag-button");
            if (old != null && old.getParent() instanceof ViewGroup) {
                ((ViewGroup) old.getParent()).removeView(old);
            }
            installLanguageButton(root);
            applyLanguage(root);
        }
    }

    private String languageOrGerman() {
        // Empty means no choice yet and is treated as German for drawing and translating.
        return selectedLanguage.length() == 0 ? "de" : selectedLanguage;
    }

    /**
     * Any code other than en, fr or es, including the empty string, is named Deutsch.
     */
    private String languageName(String code) {
        if ("en".equals(code)) return "English";
        if ("fr".equals(code)) return "Français";
        if ("es".equals(code)) return "Español";
        return "Deutsch";
    }

    /**
     * Title for the optional picker in the current language, falling back to German.
     */
    private String dialogTitle() {
        if ("en".equals(selectedLanguage)) return "Select language";
        if ("fr".equals(selectedLanguage)) return "Choisir la langue";
        if ("es".equals(selectedLanguage)) return "Seleccionar idioma";
        return "Sprache auswählen";
    }

    /**
     * Cancel label for the optional picker, with the same German fallback as dialogTitle.
     */
    private String cancelText() {
        if ("en".equals(selectedLanguage)) return "Cancel";
        if ("fr".equals(selectedLanguage)) return "Annuler";
        if ("es".equals(selectedLanguage)) return "Cancelar";
        return "Abbrechen";
    }

    /**
     * Visits the view and every descendant depth-first. Any TextView subclass, such as a Button,
     * is translated, and a view that is both a TextView and a ViewGroup is translated and then
     * descended into.
     */
    private void applyLanguage(View view) {
        if (view instanceof TextView) {
            translateView((TextView) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyLanguage(group.getChildAt(i));
            }
        }
    }

    private void translateSpinner(Spinner spinner) {
        SpinnerAdapter source = spinner.getAdapter();
        if (source == null || source instanceof TranslatedSpinnerAdapter) {
            if (source instanceof BaseAdapter) {
                ((BaseAdapter) source).notifyDataSetChanged();
            }
            return;
        }
        int selected = spinner.getSelectedItemPosition();
        spinner.setAdapter(new TranslatedSpinnerAdapter(source));
        if (selected >= 0) {
            spinner.setSelection(selected, false);
        }
    }

    /**
     * Recolours the navigation buttons found under root: a button matching activeScreen gets the
     * orange fill and border, the rest get the grey ones. Matching uses the cached German label,
     * because the visible text may already be translated.
     */
    private void styleNavigation(View root) {
        ArrayList<Button> buttons = new ArrayList<>();
        collectNavigationButtons(root, buttons);
        // Upper-casing the label lets the tests below use upper-case fragments. For example
        // "Timer" becomes "TIMER" and selects the Timer button, while a label containing none of
        // the fragments, the empty one included, selects Einstellungen.
        String active = activeScreen == null ? "" : activeScreen.toUpperCase();
        for (Button button : buttons) {
            String original = originalTexts.containsKey(button)
                    ? originalTexts.get(button)
                    : String.valueOf(button.getText());
            boolean selected =
                    ("Erfassen".equals(original) && (active.contains("ERGEBNIS") || active.contains("ERFASS")))
                            || ("Timer".equals(original) && active.contains("TIMER"))
                            || ("Auswertung".equals(original) && (active.contains("VERLAUF") || active.contains("STATISTIK")))
                            || ("Einstellungen".equals(original) && !active.contains("ERGEBNIS") && !active.contains("ERFASS") && !active.contains("TIMER") && !active.contains("VERLAUF") && !active.contains("STATISTIK"));
            // Each button gets its own drawable, because views sharing one drawable instance would
            // share its colour state.
            android.graphics.drawable.GradientDrawable drawable = new android.graphics.drawable.GradientDrawable();
            drawable.setColor(selected ? Color.rgb(239, 106, 0) : Color.rgb(52, 63, 72));
            drawable.setStroke(dpLang(1), selected ? Color.rgb(255, 167, 76) : Color.rgb(103, 116, 126));
            drawable.setCornerRadius(dpLang(12));
            button.setBackground(drawable);
            button.setTextColor(Color.WHITE);
        }
    }

    /**
     * Collects depth-first every Button whose German label, taken from the cache or else from its
     * current text, is one of the four navigation labels, so translated buttons are still found.
     */
    private void collectNavigationButtons(View view, ArrayList<Button> result) {
        if (view instanceof Button) {
            String original = originalTexts.containsKey((Button) view)
                    ? originalTexts.get((Button) view)
                    : String.valueOf(((Button) view).getText());
            if ("Erfassen".equals(original) || "Timer".equals(original)
                    || "Auswertung".equals(original) || "Einstellungen".equals(original)) {
                result.add((Button) view);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectNavigationButtons(group.getChildAt(i), result);
            }
        }
    }

    /**
     * Translates one TextView from its German text. In German it restores the cached originals
     * instead.
     */
    private void translateView(TextView textView) {
        CharSequence current = textView.getText();
        // For German the method always stops here after restoring.
        if ("de".equals(languageOrGerman())) {
            // Only views that were translated before have cached entries, and a text is restored
            // only while the view still shows its translation, so newer texts and input stay.
            if (originalTexts.containsKey(textView) && current != null
                    && current.toString().equals(shownTexts.get(textView))) {
                textView.setText(originalTexts.get(textView));
            }
            if (originalHints.containsKey(textView)) {
                textView.setHint(originalHints.get(textView));
            }
            return;
        }
        // Empty text is never cached or translated, but the hint still is.
        if (current != null && current.length() > 0) {
            // The German source is cached per view and replaced only when the view shows a text
            // other than its last translation. Switching between languages therefore always
            // translates from German, never from an earlier translation.
            String original = originalTexts.get(textView);
            if (original == null || !current.toString().equals(shownTexts.get(textView))) {
                original = current.toString();
                originalTexts.put(textView, original);
            }
            // translate returns the source unchanged when no key matches, so unknown German texts
            // stay German. Recording them in shownTexts still lets the next pass see the view as
            // unchanged.
            String shown = translate(original, languageOrGerman());
            textView.setText(shown);
            shownTexts.put(textView, shown);
        }

        // Hints follow a simpler rule than texts: the first hint seen is kept as the German source
        // and later hint changes aren't picked up, so German mode restores that first hint.
        CharSequence hint = textView.getHint();
        if (hint != null && hint.length() > 0) {
            String originalHint = originalHints.get(textView);
            if (originalHint == null) {
                originalHint = hint.toString();
                originalHints.put(textView, originalHint);
            }
            textView.setHint(translate(originalHint, languageOrGerman()));
        }
    }

    /**
     * Looks the text up in the table for code. An exact key wins; otherwise every key of at least
     * five characters is replaced wherever it occurs, longest key first.
     */
    private String translate(String source, String code) {
        Map<String, String> map = translations(code);
        String direct = map.get(source);
        if (direct != null) {
            return direct;
        }
        // No exact match: replace known phrases inside the text, longest first
        String result = source;
        // Sorting by descending key length replaces a longer phrase before a shorter key it
        // contains could split it, e.g. "Stage-Einstellungen anzeigen" before "Einstellungen".
        // Collections.sort is stable, so keys of equal length keep their table order.
        ArrayList<Map.Entry<String, String>> entries = new ArrayList<>(map.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<String, String>>() {
            @Override public int compare(Map.Entry<String, String> a, Map.Entry<String, String> b) {
                return b.getKey().length() - a.getKey().length();
            }
        });
        for (Map.Entry<String, String> entry : entries) {
            // Keys shorter than five characters only work as exact matches. In English,
            // "Restlaufzeit: 12 Tage" has no exact entry; "Restlaufzeit" becomes "Remaining time"
            // and the four-letter "Tage" stays, giving "Remaining time: 12 Tage".
            if (entry.getKey().length() >= 5) {
                result = result.replace(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /**
     * Builds a new ordered table on each call. Codes other than en, fr or es, German included, get
     * an empty table, so translate returns the source unchanged.
     */
    private Map<String, String> translations(String code) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        if ("en".equals(code)) {
            fillEnglish(map);
        } else if ("fr".equals(code)) {
            fillFrench(map);
        } else if ("es".equals(code)) {
            fillSpanish(map);
        }
        return map;
    }

    /**
     * Puts the fifteen entries all three languages share, starting with the four navigation
     * labels; the values are positional and must be passed in parameter order.
     */
    private void common(Map<String, String> m,
                        String capture, String timer, String analyse, String settings,
                        String targetAbbr, String keypad, String undo, String save, String steel,
                        String hit, String shooter, String stage, String sec, String cancel, String close) {
        // These four keys are also the exact labels that styleNavigation and
        // collectNavigationButtons look for.
        m.put("Erfassen", capture);
        m.put("Timer", timer);
        m.put("Auswertung", analyse);
        m.put("Einstellungen", settings);
        m.put("Scheibe", targetAbbr);
        m.put("Tastatur", keypad);
        m.put("Letzte löschen", undo);
        m.put("Ergebnis speichern", save);
        m.put("Stahlwertung", steel);
        m.put("Treffer", hit);
        m.put("Schütze", shooter);
        m.put("Stage / Übung", stage);
        m.put("Zeit in Sekunden", sec);
        m.put("Abbrechen", cancel);
        m.put("Schließen", close);
    }


    /**
     * English table. Keys are German texts, so an entry only takes effect where a view's text
     * equals the key or, for keys of five or more characters, contains it.
     */
    private void fillEnglish(Map<String, String> m) {
        common(m, "Capture", "Timer", "Analysis", "Settings", "Target", "Keypad",
                "Undo last", "Save result", "Steel scoring", "Hit", "Shooter", "Stage / drill",
                "Time in seconds", "Cancel", "Close");
        m.put("NEUES ERGEBNIS", "NEW RESULT");
        m.put("Trefferaufnahme", "Scoring");
        m.put("Noch keine Wertung", "No score yet");
        m.put("Stahlziele", "Steel targets");
        m.put("Wertungsscheiben", "Scoring targets");
        m.put("Treffer je Scheibe", "Hits per target");
        m.put("Maximale Stage-Punkte", "Maximum stage points");
        m.put("Automatisch berechnet", "Calculated automatically");
        m.put("Division", "Division");
        m.put("Power-Faktor", "Power factor");
        m.put("Schützen", "Shooters");
        m.put("Verlauf", "History");
        m.put("Statistik", "Statistics");
        m.put("Zur Trefferaufnahme", "Go to scoring");
        m.put("Änderungen speichern", "Save changes");
        m.put("Ergebnis", "Result");
        m.put("Nächster Schütze", "Next shooter");
        m.put("Keine Wertung mehr vorhanden.", "No score left to remove.");
        m.put("Noch keine Stahlwertung vorhanden.", "No steel score has been entered yet.");
        m.put("Punkte", "Points");
        m.put("Platz", "Rank");
        m.put("Startsignal und Aufnahme", "Start (beep)");
        m.put("Stopp", "Stop");
        m.put("Zeit übernehmen", "Use time");
        m.put("Schießtimer", "Shot timer");
        m.put("Kommandos", "Commands");
        m.put("Zufällige Verzögerung", "Random delay");
        m.put("Empfindlichkeit", "Sensitivity");
        m.put("Einstellungen anzeigen", "Show settings");
        m.put("Einstellungen ausblenden", "Hide settings");
        m.put("Stage-Einstellungen anzeigen", "Show stage settings");
        m.put("Stage-Einstellungen ausblenden", "Hide stage settings");
        m.put("Gespeicherte Schützen", "Saved shooters");
        m.put("Schütze hinzufügen", "Add shooter");
        m.put("Bearbeiten", "Edit");
        m.put("Löschen", "Delete");
        m.put("Keine Ergebnisse vorhanden", "No results available");
        m.put("Noch keine Ergebnisse gespeichert.", "No results saved yet.");
        m.put("Antippen zum Überspringen", "Tap to skip");
        m.put("Restlaufzeit", "Remaining time");
        m.put("Tage", "days");
        m.put("Update suchen", "Check for update");
        m.put("Programminformationen", "App information");
        m.put("Bedienungsanleitung", "User guide");
        m.put("Ja", "Yes");
        m.put("Nein", "No");
        m.put("OK, nächster Schütze", "OK, next shooter");
        m.put("Zeit - Trefferaufnahme", "Record time and hits");
        m.put("Name des Schützen", "Shooter name");
        // The trailing space lets this key act inside longer texts through phrase replacement:
        // "Stage vom " followed by any other text becomes "Stage dated " followed by the same
        // text.
        m.put("Stage vom ", "Stage dated ");
        m.put("Erkannte Schüsse", "Detected shots");
        m.put("Noch keine Schüsse erkannt", "No shots detected yet");
        m.put("Ergebnisse filtern", "Filter results");
        m.put("Schütze oder Stage suchen", "Search shooter or stage");
        m.put("Zeitraum: Heute", "Period: Today");
        m.put("Zeitraum: Monat", "Period: Month");
        m.put("Zeitraum: Jahr", "Period: Year");
        m.put("Zeitraum: Alle", "Period: All");
        m.put("Schütze: Alle", "Shooter: All");
        m.put("Division: Alle", "Division: All");
        m.put("Sortierung: Neueste", "Sort: Newest");
        m.put("Sortierung: Beste HF", "Sort: Best HF");
        m.put("Sortierung: Name A–Z", "Sort: Name A–Z");
        m.put("Sortierung: Schnellste Zeit", "Sort: Fastest time");
        m.put("Trainings-Dashboard", "Training dashboard");
        m.put("Heutiges Ranking", "Today's ranking");
        m.put("Heutiger Rang", "Today's rank");
        m.put("Schützen verwalten", "Manage shooters");
        m.put("Schützen und App-Update", "Shooters and app update");
        m.put("Statistik, Export und Datensicherung", "Statistics, export and backup");
        m.put("Export, Import und Server", "Export, import and server");
        m.put("E-Mail & Versand", "Email and delivery");
        m.put("SMTP-E-Mail-Zugangsdaten", "SMTP email credentials");
        m.put("SMTP-Server", "SMTP server");
        m.put("SMTP-Zugangsdaten speichern", "Save SMTP credentials");
        m.put("E-Mail-Adresse", "Email address");
        m.put("Absender-E-Mail-Adresse", "Sender email address");
        m.put("Benutzername", "Username");
        m.put("Passwort", "Password");
        m.put("Port", "Port");
        m.put("Betreff", "Subject");
        m.put("E-Mail-Text", "Email text");
        m.put("E-Mail-Vorlage", "Email template");
        m.put("E-Mail-Vorlage speichern", "Save email template");
        m.put("Automatischer E-Mail-Versand", "Automatic email delivery");
        m.put("Auswertungen automatisch per E-Mail senden", "Send reports automatically by email");
        m.put("SFTP / FTPS Zugangsdaten", "SFTP / FTPS credentials");
        m.put("Server / Hostname", "Server / hostname");
        m.put("Zugangsdaten verschlüsselt speichern", "Save credentials securely");
        m.put("Verschlüsselter PDF-Upload", "Encrypted PDF upload");
        m.put("PDF-Statistik lokal speichern", "Save PDF statistics locally");
        m.put("PDF-Statistik auf Server hochladen", "Upload PDF statistics to server");
        m.put("Ausführliche PDF-Analyse erstellen", "Create detailed PDF analysis");
        m.put("CSV / Excel exportieren", "Export CSV / Excel");
        m.put("Datensicherung als JSON exportieren", "Export backup as JSON");
        m.put("JSON-Daten importieren und zusammenführen", "Import and merge JSON data");
        m.put("Backup-Datei vom Gerät importieren", "Import backup file from device");
        m.put("Backup vom Server laden", "Load backup from server");
        m.put("Verschlüsselte Datensicherung", "Encrypted backup");
        m.put("Verschlüsseltes Backup", "Encrypted backup");
        m.put("Backup-Passwort", "Backup password");
        m.put("Backup-Passwort festlegen", "Set backup password");
        m.put("Passwort wiederholen", "Repeat password");
        m.put("Jetzt nach Update suchen", "Check for update now");
        m.put("Jetzt nach Updates suchen", "Check for updates now");
        m.put("App ist aktuell", "App is up to date");
        m.put("Update verfügbar", "Update available");
        m.put("Update-Prüfung fehlgeschlagen", "Update check failed");
        m.put("Keine Angabe", "Not specified");
        // Counts one to six have exact entries, which take precedence over the shorter "Treffer"
        // key from common.
        m.put("1 Treffer", "1 hit");
        m.put("2 Treffer", "2 hits");
        m.put("3 Treffer", "3 hits");
        m.put("4 Treffer", "4 hits");
        m.put("5 Treffer", "5 hits");
        m.put("6 Treffer", "6 hits");
        m.put("1 Scheibe", "1 target");
        // With its leading space this key rewrites a plural count through phrase replacement: "3
        // Scheiben" has no exact entry, and " Scheiben" (nine characters) is replaced before the
        // shorter "Scheibe", giving "3 targets"; "1 Scheibe" has its own exact entry.
        m.put(" Scheiben", " targets");
        m.put("Noch keine Schützen gespeichert", "No shooters saved yet");
        m.put("Neuen Schützen anlegen?", "Create new shooter?");
        m.put("Schützen umbenennen", "Rename shooter");
        m.put("Schützen löschen", "Delete shooter");
        m.put("Umbenennen", "Rename");
        m.put("Zusammenführen", "Merge");
        m.put("Entfernen", "Remove");
        m.put("Empfindlichkeit ändern?", "Change sensitivity?");
        m.put("Möchtest du die Mikrofonempfindlichkeit wirklich verändern?", "Do you really want to change microphone sensitivity?");
        m.put("Start (Piep)", "Start (beep)");
        m.put("Startsignal …", "Start signal …");
        m.put("Gesamtzeit erster bis letzter Schuss", "Total time from first to last shot");
        m.put("Sonderwertung", "Special scoring");
        m.put("DQ – Durchgang wird nicht gewertet", "DQ – run will not be scored");
    }

    /**
     * French table, built the same way. Keys present only in the English table, such as
     * "Umbenennen" or "Zusammenführen", stay German here unless a longer listed phrase covers part
     * of the text.
     */
    private void fillFrench(Map<String, String> m) {
        common(m, "Saisie", "Minuteur", "Analyse", "Paramètres", "Cible", "Clavier",
                "Annuler la dernière", "Enregistrer le résultat", "Notation acier", "Touché",
                "Tireur", "Stage / exercice", "Temps en secondes", "Annuler", "Fermer");
        m.put("NEUES ERGEBNIS", "NOUVEAU RÉSULTAT");
        m.put("Trefferaufnahme", "Saisie des impacts");
        m.put("Noch keine Wertung", "Aucun score");
        m.put("Stahlziele", "Cibles acier");
        m.put("Wertungsscheiben", "Cibles papier");
        m.put("Treffer je Scheibe", "Impacts par cible");
        m.put("Maximale Stage-Punkte", "Points maximum du stage");
        m.put("Automatisch berechnet", "Calculé automatiquement");
        m.put("Power-Faktor", "Facteur de puissance");
        m.put("Schützen", "Tireurs");
        m.put("Verlauf", "Historique");
        m.put("Statistik", "Statistiques");
        m.put("Zur Trefferaufnahme", "Passer à la saisie");
        m.put("Änderungen speichern", "Enregistrer les modifications");
        m.put("Ergebnis", "Résultat");
        m.put("Nächster Schütze", "Tireur suivant");
        m.put("Keine Wertung mehr vorhanden.", "Aucun score à supprimer.");
        m.put("Noch keine Stahlwertung vorhanden.", "Aucun score acier saisi.");
        m.put("Punkte", "Points");
        m.put("Platz", "Classement");
        m.put("Startsignal und Aufnahme", "Démarrer (bip)");
        m.put("Stopp", "Arrêter");
        m.put("Zeit übernehmen", "Utiliser le temps");
        m.put("Schießtimer", "Minuteur de tir");
        m.put("Kommandos", "Commandements");
        m.put("Zufällige Verzögerung", "Délai aléatoire");
        m.put("Empfindlichkeit", "Sensibilité");
        m.put("Einstellungen anzeigen", "Afficher les paramètres");
        m.put("Einstellungen ausblenden", "Masquer les paramètres");
        m.put("Stage-Einstellungen anzeigen", "Afficher les réglages du stage");
        m.put("Stage-Einstellungen ausblenden", "Masquer les réglages du stage");
        m.put("Gespeicherte Schützen", "Tireurs enregistrés");
        m.put("Schütze hinzufügen", "Ajouter un tireur");
        m.put("Bearbeiten", "Modifier");
        m.put("Löschen", "Supprimer");
        m.put("Keine Ergebnisse vorhanden", "Aucun résultat disponible");
        m.put("Antippen zum Überspringen", "Toucher pour passer");
        m.put("Restlaufzeit", "Temps restant");
        m.put("Tage", "jours");
        m.put("Update suchen", "Rechercher une mise à jour");
        m.put("Programminformationen", "Informations sur l’application");
        m.put("Bedienungsanleitung", "Mode d’emploi");
        m.put("Ja", "Oui");
        m.put("Nein", "Non");
        m.put("Zeit - Trefferaufnahme", "Saisir le temps et les impacts");
        m.put("Name des Schützen", "Nom du tireur");
        m.put("Stage vom ", "Stage du ");
        m.put("Erkannte Schüsse", "Tirs détectés");
        m.put("Noch keine Schüsse erkannt", "Aucun tir détecté");
        m.put("Ergebnisse filtern", "Filtrer les résultats");
        m.put("Schütze oder Stage suchen", "Rechercher un tireur ou un stage");
        m.put("Zeitraum: Heute", "Période : Aujourd’hui");
        m.put("Zeitraum: Monat", "Période : Mois");
        m.put("Zeitraum: Jahr", "Période : Année");
        m.put("Zeitraum: Alle", "Période : Toutes");
        m.put("Schütze: Alle", "Tireur : Tous");
        m.put("Division: Alle", "Division : Toutes");
        m.put("Sortierung: Neueste", "Tri : Plus récents");
        m.put("Sortierung: Beste HF", "Tri : Meilleur HF");
        m.put("Sortierung: Name A–Z", "Tri : Nom A–Z");
        m.put("Sortierung: Schnellste Zeit", "Tri : Temps le plus rapide");
        m.put("Trainings-Dashboard", "Tableau de bord d’entraînement");
        m.put("Heutiges Ranking", "Classement du jour");
        m.put("Heutiger Rang", "Classement du jour");
        m.put("Schützen verwalten", "Gérer les tireurs");
        m.put("Schützen und App-Update", "Tireurs et mise à jour");
        m.put("Statistik, Export und Datensicherung", "Statistiques, export et sauvegarde");
        m.put("Export, Import und Server", "Export, import et serveur");
        m.put("E-Mail & Versand", "E-mail et envoi");
        m.put("SMTP-E-Mail-Zugangsdaten", "Identifiants e-mail SMTP");
        m.put("SMTP-Server", "Serveur SMTP");
        m.put("SMTP-Zugangsdaten speichern", "Enregistrer les identifiants SMTP");
        m.put("E-Mail-Adresse", "Adresse e-mail");
        m.put("Absender-E-Mail-Adresse", "Adresse e-mail de l’expéditeur");
        m.put("Benutzername", "Nom d’utilisateur");
        m.put("Passwort", "Mot de passe");
        m.put("Betreff", "Objet");
        m.put("E-Mail-Text", "Texte de l’e-mail");
        m.put("SFTP / FTPS Zugangsdaten", "Identifiants SFTP / FTPS");
        m.put("Server / Hostname", "Serveur / nom d’hôte");
        m.put("Zugangsdaten verschlüsselt speichern", "Enregistrer les identifiants de façon sécurisée");
        m.put("PDF-Statistik lokal speichern", "Enregistrer les statistiques PDF");
        m.put("PDF-Statistik auf Server hochladen", "Téléverser les statistiques PDF");
        m.put("Ausführliche PDF-Analyse erstellen", "Créer une analyse PDF détaillée");
        m.put("CSV / Excel exportieren", "Exporter en CSV / Excel");
        m.put("Datensicherung als JSON exportieren", "Exporter la sauvegarde en JSON");
        m.put("JSON-Daten importieren und zusammenführen", "Importer et fusionner les données JSON");
        m.put("Backup-Datei vom Gerät importieren", "Importer une sauvegarde de l’appareil");
        m.put("Backup vom Server laden", "Charger la sauvegarde du serveur");
        m.put("Backup-Passwort", "Mot de passe de sauvegarde");
        m.put("Passwort wiederholen", "Répéter le mot de passe");
        m.put("Jetzt nach Update suchen", "Rechercher une mise à jour");
        m.put("Jetzt nach Updates suchen", "Rechercher des mises à jour");
        m.put("Keine Angabe", "Non spécifié");
        m.put("1 Treffer", "1 impact");
        m.put("2 Treffer", "2 impacts");
        m.put("3 Treffer", "3 impacts");
        m.put("4 Treffer", "4 impacts");
        m.put("5 Treffer", "5 impacts");
        m.put("6 Treffer", "6 impacts");
        m.put("1 Scheibe", "1 cible");
        m.put(" Scheiben", " cibles");
        m.put("Noch keine Schützen gespeichert", "Aucun tireur enregistré");
        m.put("Start (Piep)", "Démarrer (bip)");
        m.put("Gesamtzeit erster bis letzter Schuss", "Temps total du premier au dernier tir");
    }

    /**
     * Spanish table, with the same shared keys through common and roughly the same set of further
     * entries as the French one.
     */
    private void fillSpanish(Map<String, String> m) {
        common(m, "Registrar", "Temporizador", "Análisis", "Ajustes", "Blanco", "Teclado",
                "Deshacer última", "Guardar resultado", "Puntuación de acero", "Impacto",
                "Tirador", "Stage / ejercicio", "Tiempo en segundos", "Cancelar", "Cerrar");
        m.put("NEUES ERGEBNIS", "NUEVO RESULTADO");
        m.put("Trefferaufnahme", "Registro de impactos");
        m.put("Noch keine Wertung", "Sin puntuación");
        m.put("Stahlziele", "Blancos de acero");
        m.put("Wertungsscheiben", "Blancos de puntuación");
        m.put("Treffer je Scheibe", "Impactos por blanco");
        m.put("Maximale Stage-Punkte", "Puntos máximos del stage");
        m.put("Automatisch berechnet", "Calculado automáticamente");
        m.put("Power-Faktor", "Factor de potencia");
        m.put("Schützen", "Tiradores");
        m.put("Verlauf", "Historial");
        m.put("Statistik", "Estadísticas");
        m.put("Zur Trefferaufnahme", "Ir al registro");
        m.put("Änderungen speichern", "Guardar cambios");
        m.put("Ergebnis", "Resultado");
        m.put("Nächster Schütze", "Siguiente tirador");
        m.put("Keine Wertung mehr vorhanden.", "No queda ninguna puntuación para borrar.");
        m.put("Noch keine Stahlwertung vorhanden.", "Aún no hay puntuación de acero.");
        m.put("Punkte", "Puntos");
        m.put("Platz", "Posición");
        m.put("Startsignal und Aufnahme", "Iniciar (pitido)");
        m.put("Stopp", "Detener");
        m.put("Zeit übernehmen", "Usar tiempo");
        m.put("Schießtimer", "Temporizador de tiro");
        m.put("Kommandos", "Comandos");
        m.put("Zufällige Verzögerung", "Retraso aleatorio");
        m.put("Empfindlichkeit", "Sensibilidad");
        m.put("Einstellungen anzeigen", "Mostrar ajustes");
        m.put("Einstellungen ausblenden", "Ocultar ajustes");
        m.put("Stage-Einstellungen anzeigen", "Mostrar ajustes del stage");
        m.put("Stage-Einstellungen ausblenden", "Ocultar ajustes del stage");
        m.put("Gespeicherte Schützen", "Tiradores guardados");
        m.put("Schütze hinzufügen", "Añadir tirador");
        m.put("Bearbeiten", "Editar");
        m.put("Löschen", "Eliminar");
        m.put("Keine Ergebnisse vorhanden", "No hay resultados disponibles");
        m.put("Antippen zum Überspringen", "Toca para omitir");
        m.put("Restlaufzeit", "Tiempo restante");
        m.put("Tage", "días");
        m.put("Update suchen", "Buscar actualización");
        m.put("Programminformationen", "Información de la aplicación");
        m.put("Bedienungsanleitung", "Manual de usuario");
        m.put("Ja", "Sí");
        m.put("Nein", "No");
        m.put("Zeit - Trefferaufnahme", "Registrar tiempo e impactos");
        m.put("Name des Schützen", "Nombre del tirador");
        m.put("Stage vom ", "Stage del ");
        m.put("Erkannte Schüsse", "Disparos detectados");
        m.put("Noch keine Schüsse erkannt", "Aún no se han detectado disparos");
        m.put("Ergebnisse filtern", "Filtrar resultados");
        m.put("Schütze oder Stage suchen", "Buscar tirador o stage");
        m.put("Zeitraum: Heute", "Período: Hoy");
        m.put("Zeitraum: Monat", "Período: Mes");
        m.put("Zeitraum: Jahr", "Período: Año");
        m.put("Zeitraum: Alle", "Período: Todos");
        m.put("Schütze: Alle", "Tirador: Todos");
        m.put("Division: Alle", "División: Todas");
        m.put("Sortierung: Neueste", "Orden: Más recientes");
        m.put("Sortierung: Beste HF", "Orden: Mejor HF");
        m.put("Sortierung: Name A–Z", "Orden: Nombre A–Z");
        m.put("Sortierung: Schnellste Zeit", "Orden: Tiempo más rápido");
        m.put("Trainings-Dashboard", "Panel de entrenamiento");
        m.put("Heutiges Ranking", "Clasificación de hoy");
        m.put("Heutiger Rang", "Posición de hoy");
        m.put("Schützen verwalten", "Gestionar tiradores");
        m.put("Schützen und App-Update", "Tiradores y actualización");
        m.put("Statistik, Export und Datensicherung", "Estadísticas, exportación y copia de seguridad");
        m.put("Export, Import und Server", "Exportación, importación y servidor");
        m.put("E-Mail & Versand", "Correo y envío");
        m.put("SMTP-E-Mail-Zugangsdaten", "Credenciales de correo SMTP");
        m.put("SMTP-Server", "Servidor SMTP");
        m.put("SMTP-Zugangsdaten speichern", "Guardar credenciales SMTP");
        m.put("E-Mail-Adresse", "Dirección de correo");
        m.put("Absender-E-Mail-Adresse", "Correo del remitente");
        m.put("Benutzername", "Usuario");
        m.put("Passwort", "Contraseña");
        m.put("Betreff", "Asunto");
        m.put("E-Mail-Text", "Texto del correo");
        m.put("SFTP / FTPS Zugangsdaten", "Credenciales SFTP / FTPS");
        m.put("Server / Hostname", "Servidor / nombre de host");
        m.put("Zugangsdaten verschlüsselt speichern", "Guardar credenciales de forma segura");
        m.put("PDF-Statistik lokal speichern", "Guardar estadísticas PDF");
        m.put("PDF-Statistik auf Server hochladen", "Subir estadísticas PDF al servidor");
        m.put("Ausführliche PDF-Analyse erstellen", "Crear análisis PDF detallado");
        m.put("CSV / Excel exportieren", "Exportar CSV / Excel");
        m.put("Datensicherung als JSON exportieren", "Exportar copia de seguridad JSON");
        m.put("JSON-Daten importieren und zusammenführen", "Importar y combinar datos JSON");
        m.put("Backup-Datei vom Gerät importieren", "Importar copia desde el dispositivo");
        m.put("Backup vom Server laden", "Cargar copia desde el servidor");
        m.put("Backup-Passwort", "Contraseña de la copia");
        m.put("Passwort wiederholen", "Repetir contraseña");
        m.put("Jetzt nach Update suchen", "Buscar actualización");
        m.put("Jetzt nach Updates suchen", "Buscar actualizaciones");
        m.put("Keine Angabe", "Sin especificar");
        m.put("1 Treffer", "1 impacto");
        m.put("2 Treffer", "2 impactos");
        m.put("3 Treffer", "3 impactos");
        m.put("4 Treffer", "4 impactos");
        m.put("5 Treffer", "5 impactos");
        m.put("6 Treffer", "6 impactos");
        m.put("1 Scheibe", "1 blanco");
        m.put(" Scheiben", " blancos");
        m.put("Noch keine Schützen gespeichert", "No hay tiradores guardados");
        m.put("Start (Piep)", "Iniciar (pitido)");
        m.put("Gesamtzeit erster bis letzter Schuss", "Tiempo total del primer al último disparo");
    }

    /**
     * Converts dp to pixels with the screen density, adding 0.5 before truncation to round to
     * nearest. At density 2.625, 50 dp gives 131.25 + 0.5 = 131.75, i.e. 131 px.
     */
    private int dpLang(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Draws a small flag for a language code on the canvas instead of using an image. Any code
     * other than de, fr and es, en included, gets the crossed design of the last branch.
     */
    private static final class FlagView extends View {
        private final String code;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * Clickable by default so the toolbar instance reacts to taps; addChoice turns this off
         * for the copies inside picker cards.
         */
        FlagView(Context context, String code) {
            super(context);
            this.code = code;
            setClickable(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The flag is inset 12% at each side and 20% at top and bottom, keeping a margin
            // inside the view. A 100 × 50 px view gives the rectangle 12..88 by 10..40.
            float left = getWidth() * 0.12f;
            float top = getHeight() * 0.20f;
            float right = getWidth() * 0.88f;
            float bottom = getHeight() * 0.80f;
            paint.setStyle(Paint.Style.FILL);

            if ("de".equals(code)) {
                // Three equal horizontal bands, each a third of the flag height; with the 30 px
                // height above, each band is 10 px.
                float h = (bottom - top) / 3f;
                stripe(canvas, left, top, right, top + h, Color.BLACK);
                stripe(canvas, left, top + h, right, top + h * 2f, Color.rgb(210, 0, 0));
                stripe(canvas, left, top + h * 2f, right, bottom, Color.rgb(255, 206, 0));
            } else if ("fr".equals(code)) {
                // Three equal vertical bands, each a third of the flag width.
                float w = (right - left) / 3f;
                stripe(canvas, left, top, left + w, bottom, Color.rgb(0, 85, 164));
                stripe(canvas, left + w, top, left + w * 2f, bottom, Color.WHITE);
                stripe(canvas, left + w * 2f, top, right, bottom, Color.rgb(239, 65, 53));
            } else if ("es".equals(code)) {
                // Bands in the ratio 1:2:1: the middle one spans from a quarter to three quarters
                // of the flag height.
                float h = (bottom - top);
                stripe(canvas, left, top, right, top + h * 0.25f, Color.rgb(170, 21, 27));
                stripe(canvas, left, top + h * 0.25f, right, top + h * 0.75f, Color.rgb(255, 196, 0));
                stripe(canvas, left, top + h * 0.75f, right, bottom, Color.rgb(170, 21, 27));
            } else {
                // Each cross is drawn twice, first a wide white stroke, then a narrower red one on
                // top, so the red shows with a white edge. The Math.max floors keep the lines
                // visible on very small views.
                stripe(canvas, left, top, right, bottom, Color.rgb(1, 33, 105));
                paint.setColor(Color.WHITE);
                paint.setStrokeWidth(Math.max(3f, getHeight() * 0.12f));
                canvas.drawLine(left, top, right, bottom, paint);
                canvas.drawLine(right, top, left, bottom, paint);
                paint.setColor(Color.rgb(200, 16, 46));
                paint.setStrokeWidth(Math.max(2f, getHeight() * 0.055f));
                canvas.drawLine(left, top, right, bottom, paint);
                canvas.drawLine(right, top, left, bottom, paint);
                paint.setColor(Color.WHITE);
                paint.setStrokeWidth(Math.max(5f, getHeight() * 0.18f));
                float centerX = (left + right) / 2f;
                float centerY = (top + bottom) / 2f;
                canvas.drawLine(centerX, top, centerX, bottom, paint);
                canvas.drawLine(left, centerY, right, centerY, paint);
                paint.setColor(Color.rgb(200, 16, 46));
                paint.setStrokeWidth(Math.max(3f, getHeight() * 0.10f));
                canvas.drawLine(centerX, top, centerX, bottom, paint);
                canvas.drawLine(left, centerY, right, centerY, paint);
            }
            // A thin grey outline is drawn last and frames every design; the style is switched
            // from FILL, which stripe and the branch above leave set.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.5f);
            paint.setColor(Color.rgb(80, 80, 80));
            canvas.drawRect(left, top, right, bottom, paint);
        }

        /**
         * Sets FILL itself, so callers don't depend on the paint's previous style.
         */
        private void stripe(Canvas canvas, float left, float top, float right, float bottom, int color) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(left, top, right, bottom, paint);
        }
    }

    /**
     * Wraps another SpinnerAdapter, delegating counts, items, ids, view types and observers to it,
     * and translates each row view it hands out. Because observers are registered on the source,
     * the source's own change notifications still reach whoever observes this wrapper.
     */
    private final class TranslatedSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
        private final SpinnerAdapter source;

        TranslatedSpinnerAdapter(SpinnerAdapter source) {
            this.source = source;
        }

        @Override public int getCount() {
            return source.getCount();
        }

        @Override public Object getItem(int position) {
            return source.getItem(position);
        }

        @Override public long getItemId(int position) {
            return source.getItemId(position);
        }

        @Override public boolean hasStableIds() {
            return source.hasStableIds();
        }

        /**
         * The source creates or recycles the row, and its text is then overwritten in place with
         * the translation; getDropDownView below does the same for the open list.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            View view = source.getView(position, convertView, parent);
            translateAdapterView(view);
            return view;
        }

        @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = source.getDropDownView(position, convertView, parent);
            translateAdapterView(view);
            return view;
        }

        @Override public int getItemViewType(int position) {
            return source.getItemViewType(position);
        }

        @Override public int getViewTypeCount() {
            return source.getViewTypeCount();
        }

        @Override public boolean isEmpty() {
            return source.isEmpty();
        }

        @Override public void registerDataSetObserver(android.database.DataSetObserver observer) {
            source.registerDataSetObserver(observer);
        }

        @Override public void unregisterDataSetObserver(android.database.DataSetObserver observer) {
            source.unregisterDataSetObserver(observer);
        }

        /**
         * A plain TextView row is translated from whatever text it shows now, without the caches;
         * rows built as a ViewGroup go through applyLanguage and its caches. In German, translate
         * gets the empty table, so the row text stays as it is.
         */
        private void translateAdapterView(View view) {
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                String original = String.valueOf(textView.getText());
                textView.setText(translate(original, languageOrGerman()));
            } else if (view instanceof ViewGroup) {
                applyLanguage(view);
            }
        }
    }

}
