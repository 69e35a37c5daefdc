/*
 * Restyles the activity's whole view tree after the inherited shell method builds each screen,
 * then repeats that pass twice through posted ApplyDesignRunnable tasks. styleTree walks the tree
 * depth-first and sends each widget to a step for its type. Buttons are sorted by their exact or
 * contained text in German, English, French or Spanish into navigation tabs, icon buttons, tall
 * timer buttons and green or red action buttons. Icons are drawn in code by the nested
 * IconDrawable, and navigationRole, iconFor and setIcon share its kind numbers. Labels follow the
 * language code stored in shared preferences, with German as the default.
 */
package de.ixdavo.ipsctrainer;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

public class PatchedMainActivityV44 extends PatchedMainActivityV43 {
    /**
     * Palette shared by the backgrounds: ORANGE marks the active tab, GREEN and RED the confirming
     * and deleting actions, and SLATE and BORDER the neutral fill and outline.
     */
    private static final int NAVY = Color.rgb(19, 29, 38);
    private static final int ORANGE = Color.rgb(239, 106, 0);
    private static final int GREEN = Color.rgb(20, 145, 70);
    private static final int RED = Color.rgb(198, 42, 48);
    private static final int SLATE = Color.rgb(52, 63, 72);
    private static final int BORDER = Color.rgb(103, 116, 126);

    @Override
    void shell(String title) {
        super.shell(title);
        // The content container holds every view of the screen, so one recursive pass from it
        // reaches all of them.
        View root = findViewById(android.R.id.content);
        // An immediate pass styles whatever super.shell has already built.
        applyDesign(root, title);
        // Second and third passes for the views that the posted editor passes (220 ms, 420 ms) add.
        root.postDelayed(new ApplyDesignRunnable(this, root, title), 300);
        root.postDelayed(new ApplyDesignRunnable(this, root, title), 600);
    }

    /**
     * Upper-cases the title once so activeRole can match it against upper-case keywords; it is
     * called both here and from ApplyDesignRunnable.
     */
    final void applyDesign(View view, String screenTitle) {
        styleTree(view, screenTitle.toUpperCase());
    }

    private void styleTree(View view, String screenTitle) {
        // Button and EditText both extend TextView, so they must be tested before the plain
        // TextView branch or they would only get the line-spacing change.
        if (view instanceof Spinner) {
            // px converts dp to pixels: 52 dp at density 2.0 gives (int)(104 + 0.5) = 104 px.
            view.setMinimumHeight(px(52));
            view.setPadding(px(12), 0, px(10), 0);
        } else if (view instanceof EditText) {
            view.setMinimumHeight(px(52));
            EditText edit = (EditText) view;
            // String.valueOf turns a missing hint into the text "null", which matches none of the
            // four hints, so such fields keep their hint.
            String hint = String.valueOf(edit.getHint());
            // Only the four translated shooter-name hints are replaced, by the short label for the
            // saved language. A hint replaced in an earlier pass no longer matches, so later
            // passes leave it alone.
            if ("Name des Schützen".equals(hint) || "Shooter name".equals(hint)
                    || "Nom du tireur".equals(hint) || "Nombre del tirador".equals(hint)) {
                edit.setHint(nameLabel());
            }
        } else if (view instanceof Button) {
            styleButton((Button) view, screenTitle);
        } else if (view instanceof TextView) {
            TextView label = (TextView) view;
            // Converts the pixel text size back to scaled units: 40 px at a scaledDensity of 2.0
            // is 20 sp, which reaches the 19 sp threshold.
            float sp = label.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
            // Large labels get 8% extra line spacing, except a label whose text begins with the
            // BULLET SCORE IPSC heading.
            if (sp >= 19f && !String.valueOf(label.getText()).startsWith("BULLET SCORE IPSC")) {
                label.setLineSpacing(0f, 1.08f);
            }
        }
        // Recursion runs after the widget's own styling, so a ViewGroup such as a Spinner is
        // styled first and its children after it.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                styleTree(group.getChildAt(index), screenTitle);
            }
        }
    }

    /**
     * Checks run in a fixed order. Navigation tabs and the shooters button return early, and the
     * gear glyph returns after its icon swap. Every other button can then receive, in turn, an
     * icon, a click handler, a taller size and a coloured background.
     */
    private void styleButton(Button button, String screenTitle) {
        String text = String.valueOf(button.getText());
        int role = navigationRole(text);
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        // Both the TextView minimum and the View minimum are set, so neither of them leaves the
        // button below 48 dp.
        button.setMinHeight(px(48));
        button.setMinimumHeight(px(48));

        // navigationRole also accepts the replacement labels, so a tab relabelled in an earlier
        // pass still maps to its role here.
        if (role >= 0) {
            if (role == 2) {
                button.setText(analysisLabel());
            } else if (role == 3) {
                button.setText(settingsLabel());
            }
            // A title containing TIMER makes role 1 active, and a title that matches none of
            // activeRole's keywords makes the settings tab, role 3, active.
            boolean active = role == activeRole(screenTitle);
            button.setSingleLine(true);
            // A single line with uniform auto-size from 8 to 12 sp in 1 sp steps lets long tab
            // labels shrink instead of wrapping.
            button.setAutoSizeTextTypeUniformWithConfiguration(8, 12, 1, TypedValue.COMPLEX_UNIT_SP);
            button.setTextColor(Color.WHITE);
            button.setCompoundDrawablePadding(px(3));
            // Role and icon kind share numbers 0 to 3, so each role gets the icon of the same number.
            setIcon(button, role, Color.WHITE, true);
            // The active tab gets an orange fill with a lighter orange outline; the other tabs get
            // the slate fill and border.
            button.setBackground(round(active ? ORANGE : SLATE, active ? Color.rgb(255, 167, 76) : BORDER, 12));
            return;
        }

        // The shooters button becomes icon-only: its text is cleared but kept as the content
        // description so it can still be read out.
        if (one(text, "Schützen", "Shooters", "Tireurs", "Tiradores")) {
            button.setText("");
            button.setContentDescription(text);
            button.setCompoundDrawablePadding(0);
            setIcon(button, 4, Color.WHITE, false);
            button.setBackground(round(SLATE, BORDER, 12));
            return;
        }
        // The gear glyph is swapped for the drawn settings icon on the left, and the button keeps
        // its existing background.
        if ("⚙".equals(text)) {
            button.setText("");
            setIcon(button, 3, Color.WHITE, false);
            return;
        }

        // Matching is by keyword, so one button can get an icon here and also match the size and
        // colour checks below.
        int icon = iconFor(text);
        if (icon >= 0) {
            button.setCompoundDrawablePadding(px(8));
            setIcon(button, icon, Color.WHITE, false);
        }

        String lower = text.toLowerCase();
        // setOnClickListener replaces any listener the button already had, so the app-information
        // button opens this dialog instead.
        if (containsAny(lower, "programminformation", "app information", "informations sur l’application", "información de la aplicación")) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View ignored) {
                    showCleanProgramInformation();
                }
            });
        }
        // "stop" also matches "stopp". These buttons are made 62 dp tall and may wrap to two
        // lines.
        if (containsAny(lower, "zeit übernehmen", "use time", "utiliser le temps", "usar tiempo", "stopp", "stop")) {
            ViewGroup.LayoutParams params = button.getLayoutParams();
            // Layout params are null while the button has no parent; in that case only the minimum
            // heights below apply.
            if (params != null) {
                params.height = px(62);
                button.setLayoutParams(params);
            }
            button.setMinHeight(px(62));
            button.setMinimumHeight(px(62));
            button.setSingleLine(false);
            button.setMaxLines(2);
            button.setGravity(Gravity.CENTER);
        }
        // Green is checked first, so text that matches both lists comes out green. The neutral
        // slate background is used only when neither list matches but an icon was found.
        if (containsAny(lower, "start", "ergebnis speichern", "save result", "résultat", "guardar resultado", "ok, nächster", "änderungen speichern")) {
            button.setTextColor(Color.WHITE);
            button.setBackground(round(GREEN, Color.rgb(64, 183, 105), 12));
        } else if (containsAny(lower, "stopp", "stop", "löschen", "delete", "supprimer", "eliminar")) {
            button.setTextColor(Color.WHITE);
            button.setBackground(round(RED, Color.rgb(236, 88, 92), 12));
        } else if (icon >= 0) {
            button.setTextColor(Color.WHITE);
            button.setBackground(round(SLATE, BORDER, 12));
        }
    }

    // Returns the IconDrawable kind matching the button text, or -1 for none.
    private int iconFor(String text) {
        // Lists are tried top to bottom and the first hit wins. "Timer testen" contains both
        // "timer" and "test" and returns 1, because the timer list comes first; "Ergebnis
        // speichern" returns 5.
        String lower = text.toLowerCase();
        if (containsAny(lower, "schütz", "shooter", "tireur", "tirador", "benutzer")) return 4;
        if (containsAny(lower, "timer", "zeit übernehmen", "time", "temps", "tiempo")) return 1;
        if (containsAny(lower, "speichern", "save", "enregistrer", "guardar")) return 5;
        if (containsAny(lower, "löschen", "delete", "supprimer", "eliminar", "letzte")) return 6;
        if (containsAny(lower, "update", "aktual")) return 7;
        if (containsAny(lower, "backup", "datensicherung", "json", "sicherung")) return 8;
        if (containsAny(lower, "mail", "smtp")) return 9;
        if (containsAny(lower, "pdf", "csv", "excel", "export")) return 10;
        if (containsAny(lower, "test", "prüfen", "connexion", "probar")) return 11;
        if (containsAny(lower, "scheibe", "target", "cible", "blanco", "trefferaufnahme")) return 0;
        if (containsAny(lower, "startsignal", "start signal")) return 12;
        // Kind 13 has no branch of its own in IconDrawable.draw and is drawn by its final square
        // branch.
        if (containsAny(lower, "stopp", "stop")) return 13;
        return -1;
    }

    /**
     * This is a plain case-sensitive substring search, so callers pass lower-case text and
     * lower-case needles.
     */
    private boolean containsAny(String value, String... needles) {
        for (String needle : needles) if (value.contains(needle)) return true;
        return false;
    }

    private String language() {
        // Reads the code saved under selected_language, which is "de" when nothing is saved. Each
        // label method falls back to its German text for any code other than en, fr or es.
        return getSharedPreferences("ipsc_language_preferences", MODE_PRIVATE).getString("selected_language", "de");
    }

    private String nameLabel() {
        String code = language();
        return "en".equals(code) ? "Name" : ("fr".equals(code) ? "Nom" : ("es".equals(code) ? "Nombre" : "Name"));
    }

    private String analysisLabel() {
        String code = language();
        return "en".equals(code) ? "Analysis" : ("fr".equals(code) ? "Analyse" : ("es".equals(code) ? "Análisis" : "Analyse"));
    }

    private String settingsLabel() {
        String code = language();
        return "en".equals(code) ? "Settings" : ("fr".equals(code) ? "Réglage" : ("es".equals(code) ? "Ajuste" : "Einstellung"));
    }

    /**
     * Reads the version name and code from the package manager. If the lookup throws, the dialog
     * shows an empty version and build 0.
     */
    private void showCleanProgramInformation() {
        String version = "";
        int build = 0;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = info.versionName;
            build = info.versionCode;
        } catch (Exception ignored) {
        }
        String code = language();
        // The title, the field labels and the change notes all follow the saved language, with
        // German for any other code.
        String title = "en".equals(code) ? "App information" : ("fr".equals(code) ? "Informations sur l’application" : ("es".equals(code) ? "Información de la aplicación" : "Programminformationen"));
        String versionLabel = "en".equals(code) || "fr".equals(code) ? "Version" : ("es".equals(code) ? "Versión" : "Programmversion");
        String buildLabel = "en".equals(code) || "fr".equals(code) ? "Build" : ("es".equals(code) ? "Compilación" : "VersionCode");
        String dateLabel = "en".equals(code) ? "Release" : ("fr".equals(code) ? "Mise à jour" : ("es".equals(code) ? "Actualización" : "Stand"));
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(versionLabel + ": " + version + "\n" + buildLabel + ": " + build + "\n"
                        + dateLabel + ": 10.09.2026\n\nEntwicklung: Lena Musterfeld"
                        + "\n\n" + recentChangesText())
                .setPositiveButton("OK", null)
                .show();
    }

    // Maps the upper-cased screen title to the navigation tab shown as active.
    private int activeRole(String title) {
        // Partial keywords such as ERFASS, ANALY and EVALU match any title that contains them.
        // Order matters: a title that matches several lists gets the first one.
        if (title.contains("ERGEBNIS") || title.contains("ERFASS") || title.contains("CAPTURE") || title.contains("SAISIE")) return 0;
        if (title.contains("TIMER") || title.contains("MINUTEUR") || title.contains("TEMPORIZADOR")) return 1;
        if (title.contains("VERLAUF") || title.contains("STATISTIK") || title.contains("ANALY") || title.contains("EVALU")) return 2;
        return 3;
    }

    /**
     * Unlike iconFor, tabs need an exact text match, so a longer text that merely contains Timer
     * is not treated as a tab.
     */
    private int navigationRole(String text) {
        if (one(text, "Erfassen", "Capture", "Saisie", "Registrar")) return 0;
        if (one(text, "Timer", "Minuteur", "Temporizador", "Timer")) return 1;
        if (one(text, "Auswertung", "Analysis", "Analyse", "Análisis")) return 2;
        // The extra single words are the labels settingsLabel writes, so a tab relabelled in an
        // earlier pass is still recognised in the next one.
        if (one(text, "Einstellungen", "Settings", "Paramètres", "Ajustes") || "Einstellung".equals(text) || "Réglage".equals(text) || "Ajuste".equals(text)) return 3;
        return -1;
    }

    private boolean one(String value, String de, String en, String fr, String es) {
        return de.equals(value) || en.equals(value) || fr.equals(value) || es.equals(value);
    }

    /**
     * Builds a background with a 1 dp outline and a corner radius in dp, each converted through
     * px. A radius of 12 at density 1.5 is (int)(18 + 0.5) = 18 px.
     */
    private GradientDrawable round(int fill, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setStroke(px(1), stroke);
        drawable.setCornerRadius(px(radius));
        return drawable;
    }

    /**
     * setCompoundDrawables uses the drawable's own bounds, which the IconDrawable constructor
     * sets. Top icons are 20 dp and sit above the text; side icons are 22 dp and sit to its left.
     */
    private void setIcon(Button button, int iconId, int color, boolean top) {
        IconDrawable icon = new IconDrawable(iconId, color, px(top ? 20 : 22));
        if (top) button.setCompoundDrawables(null, icon, null, null);
        else button.setCompoundDrawables(icon, null, null, null);
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 1 dp at density 1.5 gives (int)2.0
     * = 2.
     */
    private int px(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Returns the change notes in the saved language; any code other than en, fr or es gets the
     * German text.
     */
    private String recentChangesText() {
        String code = language();
        if ("en".equals(code)) {
            return "New since the last version:\n"
                + "- The previous version unfortunately made the app crash. This version undoes that change "
                + "and returns to the last known-stable version. The blank area below a result that some of you have seen is still unresolved - we're sorry, "
                + "and we're continuing to look into it. If the app crashed for you, please try this version "
                + "and let us know if it happens again.";
        }
        if ("fr".equals(code)) {
            return "Nouveautés depuis la dernière version :\n"
                + "- La version précédente provoquait malheureusement un plantage de l'application. Cette version annule "
                + "cette modification et revient à la dernière version stable connue. La zone vide sous un résultat que certains d'entre vous ont constatée "
                + "reste non résolue - nous en sommes désolés et continuons nos recherches. Si l'application plantait chez vous, merci de "
                + "tester cette version et de nous signaler si cela se reproduit.";
        }
        if ("es".equals(code)) {
            return "Novedades desde la última versión:\n"
                + "- Lamentablemente, la versión anterior provocaba que la aplicación se cerrara inesperadamente. Esta versión revierte "
                + "ese cambio y vuelve a la última versión estable conocida. El área en blanco debajo de un resultado que algunos de ustedes han visto sigue sin resolverse - lo sentimos "
                + "y seguimos investigando. Si la aplicación se cerraba en su caso, por favor pruebe esta versión y avísenos si vuelve a ocurrir.";
        }
        return "Neu seit der letzten Version:\n"
            + "- Die letzte Version hat die App leider zum Absturz gebracht. Diese Version macht die "
            + "entsprechende Änderung rückgängig und kehrt zur letzten bekannt stabilen Version zurück. Der "
            + "bei manchen von Ihnen auftretende leere Bereich unterhalb eines Ergebnisses ist weiterhin ungelöst - das tut uns leid, wir untersuchen das Problem weiter. "
            + "Falls die App bei Ihnen abgestürzt ist, testen Sie bitte diese Version und melden Sie sich bitte, falls es "
            + "erneut passiert.";
    }

    /**
     * Square line-art icon drawn with a single stroked paint. kind selects the figure and size is
     * its side length in pixels.
     */
    static final class IconDrawable extends Drawable {
        private final int kind;
        private final int size;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        IconDrawable(int kind, int color, int size) {
            this.kind = kind;
            this.size = size;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            // The stroke scales with the icon but never drops below 2 px: a 44 px icon gets 4 px
            // and a 20 px icon gets 2 px.
            paint.setStrokeWidth(Math.max(2f, size / 11f));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // The icon is attached with setCompoundDrawables, which does not size the drawable, so
            // its bounds are set here.
            setBounds(0, 0, size, size);
        }

        @Override public int getIntrinsicWidth() { return size; }
        @Override public int getIntrinsicHeight() { return size; }

        @Override public void draw(Canvas canvas) {
            Rect b = getBounds();
            float cx = b.left + b.width() / 2f;
            float cy = b.top + b.height() / 2f;
            // All coordinates are fractions of the shorter side r, measured from the centre, so a
            // factor of .34 gives a circle 68% of the side wide.
            float r = Math.min(b.width(), b.height());
            Path path = new Path();
            // Kind 0: two concentric circles with four short ticks along the axes.
            if (kind == 0) {
                canvas.drawCircle(cx, cy, r * .34f, paint);
                canvas.drawCircle(cx, cy, r * .10f, paint);
                canvas.drawLine(cx, cy - r * .46f, cx, cy - r * .23f, paint);
                canvas.drawLine(cx, cy + r * .23f, cx, cy + r * .46f, paint);
                canvas.drawLine(cx - r * .46f, cy, cx - r * .23f, cy, paint);
                canvas.drawLine(cx + r * .23f, cy, cx + r * .46f, cy, paint);
            } else if (kind == 1) {
                canvas.drawCircle(cx, cy + r * .04f, r * .34f, paint);
                canvas.drawLine(cx, cy + r * .04f, cx + r * .15f, cy - r * .10f, paint);
                canvas.drawLine(cx - r * .12f, b.top + r * .08f, cx + r * .12f, b.top + r * .08f, paint);
                canvas.drawLine(cx, cy - r * .42f, cx, cy - r * .31f, paint);
            } else if (kind == 2) {
                float x0 = cx - r * .38f, y0 = cy + r * .35f, x1 = cx + r * .40f, y1 = cy - r * .28f;
                canvas.drawLine(x0, y0, x0, y1, paint);
                canvas.drawLine(x0, y0, x1, y0, paint);
                path.moveTo(cx - r * .28f, cy + r * .18f);
                path.lineTo(cx - r * .05f, cy - r * .02f);
                path.lineTo(cx + r * .12f, cy + r * .06f);
                path.lineTo(cx + r * .36f, cy - r * .28f);
                canvas.drawPath(path, paint);
            } else if (kind == 3) {
                canvas.drawCircle(cx, cy, r * .18f, paint);
                canvas.drawCircle(cx, cy, r * .36f, paint);
                for (int i = 0; i < 8; i++) {
                    double angle = Math.PI * i / 4;
                    canvas.drawLine(cx + (float) Math.cos(angle) * r * .36f, cy + (float) Math.sin(angle) * r * .36f,
                            cx + (float) Math.cos(angle) * r * .47f, cy + (float) Math.sin(angle) * r * .47f, paint);
                }
            } else if (kind == 4) {
                canvas.drawCircle(cx, cy - r * .18f, r * .16f, paint);
                path.moveTo(cx - r * .31f, cy + r * .35f);
                path.quadTo(cx, cy, cx + r * .31f, cy + r * .35f);
                canvas.drawPath(path, paint);
            } else if (kind == 5) {
                path.moveTo(cx - r * .34f, cy);
                path.lineTo(cx - r * .08f, cy + r * .27f);
                path.lineTo(cx + r * .38f, cy - r * .29f);
                canvas.drawPath(path, paint);
            } else if (kind == 6) {
                path.moveTo(cx + r * .30f, cy - r * .25f);
                path.quadTo(cx - r * .23f, cy - r * .31f, cx - r * .30f, cy + r * .12f);
                path.lineTo(cx - r * .42f, cy);
                path.moveTo(cx - r * .30f, cy + r * .12f);
                path.lineTo(cx - r * .15f, cy + r * .29f);
                canvas.drawPath(path, paint);
            } else if (kind == 7) {
                canvas.drawLine(cx, cy - r * .40f, cx, cy + r * .18f, paint);
                path.moveTo(cx - r * .22f, cy);
                path.lineTo(cx, cy + r * .23f);
                path.lineTo(cx + r * .22f, cy);
                canvas.drawPath(path, paint);
                canvas.drawLine(cx - r * .34f, cy + r * .36f, cx + r * .34f, cy + r * .36f, paint);
            } else if (kind == 8) {
                canvas.drawRect(cx - r * .31f, cy - r * .36f, cx + r * .31f, cy + r * .36f, paint);
                canvas.drawLine(cx - r * .18f, cy - r * .36f, cx - r * .18f, cy - r * .08f, paint);
                canvas.drawLine(cx + r * .15f, cy - r * .36f, cx + r * .15f, cy - r * .08f, paint);
                canvas.drawCircle(cx, cy + r * .16f, r * .10f, paint);
            } else if (kind == 9) {
                canvas.drawRect(cx - r * .40f, cy - r * .27f, cx + r * .40f, cy + r * .28f, paint);
                path.moveTo(cx - r * .40f, cy - r * .27f);
                path.lineTo(cx, cy + r * .04f);
                path.lineTo(cx + r * .40f, cy - r * .27f);
                canvas.drawPath(path, paint);
            } else if (kind == 10) {
                canvas.drawRect(cx - r * .30f, cy - r * .40f, cx + r * .30f, cy + r * .40f, paint);
                canvas.drawLine(cx - r * .18f, cy - r * .12f, cx + r * .18f, cy - r * .12f, paint);
                canvas.drawLine(cx - r * .18f, cy + r * .05f, cx + r * .18f, cy + r * .05f, paint);
                canvas.drawLine(cx - r * .18f, cy + r * .22f, cx + r * .08f, cy + r * .22f, paint);
            } else if (kind == 11) {
                canvas.drawCircle(cx, cy, r * .34f, paint);
                path.moveTo(cx - r * .18f, cy);
                path.lineTo(cx - r * .03f, cy + r * .16f);
                path.lineTo(cx + r * .22f, cy - r * .18f);
                canvas.drawPath(path, paint);
            } else if (kind == 12) {
                path.moveTo(cx - r * .30f, cy + r * .20f);
                path.lineTo(cx - r * .30f, cy - r * .20f);
                path.lineTo(cx + r * .04f, cy - r * .20f);
                path.lineTo(cx + r * .30f, cy);
                path.lineTo(cx + r * .04f, cy + r * .20f);
                path.close();
                canvas.drawPath(path, paint);
            } else {
                canvas.drawRect(cx - r * .25f, cy - r * .25f, cx + r * .25f, cy + r * .25f, paint);
            }
        }

        /**
         * Alpha and colour filter act on the shared paint, so they affect every later draw of this
         * icon.
         */
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
        /**
         * Reported as translucent because only stroked lines are painted and the rest of the
         * bounds stays transparent.
         */
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }
}
