/*
 * Translates the German texts of a splash screen into the user's saved language, and restyles the
 * navigation buttons so that the current section stands out. onCreate reads the stored language
 * before calling the parent. If that language is not German, it posts a runnable on the main
 * looper that rescans the content view every 120 ms for 14 seconds and replaces each exact German
 * match with the entry at the same index in the English, French or Spanish table. The overridden
 * shell lets the parent build a screen, then styles every button whose label names one of four
 * navigation roles in any supported language. The button whose role matches the screen title turns
 * orange.
 */
package de.ixdavo.ipsctrainer;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Extends PatchedMainActivityV41 and overrides onCreate, shell and dp; everything else added here
 * is private or package-private.
 */
public class PatchedMainActivityV43 extends PatchedMainActivityV41 {

    /**
     * Serves as the lookup key for the splash translation: translateSplashTree finds a German text
     * here and reuses its index in the other three tables, so all four must keep the same order
     * and length, or a shorter table throws ArrayIndexOutOfBoundsException.
     */
    static final String[] SPLASH_DE = {
            "Trefferzone wird großzügig ausgelegt", "Optimale Ausreden werden geladen", "Schützen-Ego wird stabilisiert",
            "Alpha-Treffer werden vorbereitet", "Präzisionsmodus wird überzeugend simuliert", "Schwerkraft wird vorübergehend deaktiviert",
            "Frustrationstoleranz der Schützen wird erhöht", "Munitionsausreden werden generiert", "Visierlinie wird neu diskutiert",
            "Abzugsfehler werden dem Wind zugerechnet", "Pulvermenge wird optimistisch geschätzt", "Streukreis wird kreativ interpretiert",
            "Trefferlage wird diplomatisch korrigiert", "Schützenfehler werden ballistisch bereinigt", "Alpha-Zone wird vorsorglich vergrößert",
            "Für die Tagesform wird das Visier beschuldigt", "Trefferbild wird schön gerechnet", "Abzugskontrolle wird stimuliert",
            "Ballistische Realität wird vorübergehend ausgeblendet", "Geschossflugbahn wird nachträglich begradigt",
            "Fehlschüsse werden statistisch verborgen", "Trefferwahrscheinlichkeit wird großzügig aufgerundet",
            "Trefferfehler werden dem Licht zugeschrieben", "Streukreis wird als Treffergruppe anerkannt",
            "Schützenruhe wird künstlich erzeugt", "Rückstoßkontrolle wird theoretisch vorbereitet", "Pulverrauch wird taktisch verteilt",
            "Sicherheit wird pädagogisch erklärt", "Seitenwind in der Halle wird berücksichtigt", "Scheibenposition wird bemängelt",
            "Rotpunkt wird auf Farbechtheit untersucht", "Bodenunebenheiten werden ballistisch ausgewertet",
            "Beleuchtung wird für den Fehlschuss verantwortlich gemacht", "Griffstück wird auf mangelnde Kooperation geprüft",
            "Treffer werden wegen technischer Differenzen nachverhandelt", "Schussabgabe wird nachträglich als Probeschuss deklariert",
            "Zeitmessung wird wegen gefühlter Bestzeit überprüft", "Schießbrille wird als Hauptverdächtige registriert",
            "Rückstoß wird als unerwartetes Ereignis eingestuft", "Konzentrationsverlust wird dem Standnachbarn zugerechnet",
            "Trefferabweichung wird mit Erdrotation begründet", "Schlechte Serie wird als statistischer Ausreißer verbucht",
            "Persönliche Verantwortung wird vorübergehend deaktiviert"};
    /**
     * Entry i is the English text shown in place of SPLASH_DE[i].
     */
    private static final String[] SPLASH_EN = {
            "Hit zone is being generously interpreted", "Optimal excuses are loading", "Shooter ego is being stabilised",
            "Alpha hits are being prepared", "Precision mode is being convincingly simulated", "Gravity is being temporarily disabled",
            "Shooter frustration tolerance is being increased", "Ammunition excuses are being generated", "Sight line is being renegotiated",
            "Trigger errors are being blamed on the wind", "Powder charge is being optimistically estimated", "Group size is being creatively interpreted",
            "Point of impact is being diplomatically corrected", "Shooter errors are being ballistically corrected", "Alpha zone is being enlarged as a precaution",
            "The sight is being blamed for today's form", "The group is being made to look pretty", "Trigger control is being stimulated",
            "Ballistic reality is being temporarily hidden", "Bullet trajectory is being straightened afterwards", "Misses are being statistically concealed",
            "Hit probability is being generously rounded up", "Impact errors are being blamed on the lighting", "The group is being recognised as a hit pattern",
            "Shooter calm is being artificially generated", "Recoil control is being theoretically prepared", "Powder smoke is being tactically distributed",
            "Safety is being explained pedagogically", "Indoor crosswind is being taken into account", "Target position is being criticised",
            "Red dot is being checked for colour accuracy", "Floor unevenness is being ballistically evaluated",
            "Lighting is being held responsible for the miss", "The grip is being checked for lack of cooperation",
            "Hits are being renegotiated due to technical differences", "The shot is being retrospectively declared a test shot",
            "Timing is being reviewed due to a perceived personal best", "Shooting glasses are being registered as the prime suspect",
            "Recoil is being classified as an unexpected event", "Loss of concentration is being blamed on the neighbouring shooter",
            "Impact deviation is being explained by Earth's rotation", "The bad string is being recorded as a statistical outlier",
            "Personal responsibility is being temporarily disabled"};
    /**
     * Entry i is the French text shown in place of SPLASH_DE[i].
     */
    private static final String[] SPLASH_FR = {
            "La zone d’impact est interprétée généreusement", "Les excuses optimales sont en cours de chargement",
            "L’ego du tireur est en cours de stabilisation", "Les impacts Alpha sont en préparation",
            "Le mode précision est simulé de façon convaincante", "La gravité est temporairement désactivée",
            "La tolérance à la frustration du tireur est augmentée", "Les excuses liées aux munitions sont générées",
            "La ligne de visée est renégociée", "Les erreurs de détente sont attribuées au vent",
            "La charge de poudre est estimée avec optimisme", "Le groupement est interprété avec créativité",
            "Le point d’impact est corrigé diplomatiquement", "Les erreurs du tireur sont corrigées balistiquement",
            "La zone Alpha est agrandie par précaution", "Le viseur est accusé de la forme du jour",
            "Le groupement est avantageusement présenté", "Le contrôle de la détente est stimulé",
            "La réalité balistique est temporairement masquée", "La trajectoire du projectile est redressée après coup",
            "Les ratés sont statistiquement dissimulés", "La probabilité d’impact est généreusement arrondie",
            "Les erreurs d’impact sont attribuées à l’éclairage", "Le groupement est reconnu comme une série d’impacts",
            "Le calme du tireur est artificiellement généré", "Le contrôle du recul est théoriquement préparé",
            "La fumée de poudre est répartie tactiquement", "La sécurité est expliquée pédagogiquement",
            "Le vent latéral intérieur est pris en compte", "La position de la cible est contestée",
            "Le point rouge est contrôlé pour sa fidélité des couleurs", "Les irrégularités du sol sont évaluées balistiquement",
            "L’éclairage est tenu responsable du raté", "La poignée est contrôlée pour manque de coopération",
            "Les impacts sont renégociés pour divergences techniques", "Le tir est requalifié après coup en tir d’essai",
            "Le chronométrage est vérifié en raison d’un record ressenti", "Les lunettes de tir deviennent le principal suspect",
            "Le recul est classé comme événement inattendu", "La perte de concentration est attribuée au voisin de pas de tir",
            "L’écart d’impact est expliqué par la rotation terrestre", "La mauvaise série est classée comme anomalie statistique",
            "La responsabilité personnelle est temporairement désactivée"};
    /**
     * Entry i is the Spanish text shown in place of SPLASH_DE[i]; it is also the fallback for any
     * stored language other than "en" or "fr".
     */
    private static final String[] SPLASH_ES = {
            "La zona de impacto se interpreta generosamente", "Se están cargando las excusas óptimas", "Se está estabilizando el ego del tirador",
            "Se están preparando impactos Alpha", "El modo de precisión se simula de forma convincente", "La gravedad se desactiva temporalmente",
            "Se aumenta la tolerancia a la frustración del tirador", "Se generan excusas sobre la munición", "La línea de mira se vuelve a negociar",
            "Los errores de disparador se atribuyen al viento", "La carga de pólvora se estima con optimismo", "La agrupación se interpreta creativamente",
            "El punto de impacto se corrige diplomáticamente", "Los errores del tirador se corrigen balísticamente", "La zona Alpha se amplía por precaución",
            "Se culpa a la mira por el estado del día", "La agrupación se presenta de forma favorecedora", "Se estimula el control del disparador",
            "La realidad balística se oculta temporalmente", "La trayectoria del proyectil se endereza después", "Los fallos se ocultan estadísticamente",
            "La probabilidad de impacto se redondea generosamente", "Los errores de impacto se atribuyen a la iluminación", "La agrupación se reconoce como patrón de impactos",
            "La calma del tirador se genera artificialmente", "El control del retroceso se prepara teóricamente", "El humo de pólvora se distribuye tácticamente",
            "La seguridad se explica pedagógicamente", "Se tiene en cuenta el viento lateral interior", "Se cuestiona la posición del blanco",
            "Se comprueba la fidelidad de color del punto rojo", "Las irregularidades del suelo se evalúan balísticamente",
            "Se responsabiliza a la iluminación por el fallo", "Se comprueba la falta de cooperación de la empuñadura",
            "Los impactos se renegocian por diferencias técnicas", "El disparo se declara posteriormente como disparo de prueba",
            "El cronometraje se revisa por una mejor marca percibida", "Las gafas de tiro se registran como principal sospechoso",
            "El retroceso se clasifica como un suceso inesperado", "La pérdida de concentración se atribuye al tirador vecino",
            "La desviación del impacto se explica por la rotación terrestre", "La mala serie se registra como anomalía estadística",
            "La responsabilidad personal se desactiva temporalmente"};

    /**
     * Bound to the main looper, so splashTranslator reads and changes views on the UI thread.
     */
    private final Handler splashLanguageHandler = new Handler(Looper.getMainLooper());
    /**
     * Deadline on the SystemClock.uptimeMillis clock; it stays zero, and the translator is never
     * posted, while the language is German.
     */
    private long splashTranslationUntil;
    /**
     * Overwritten in onCreate from preferences; only "en" and "fr" get their own table, and every
     * other non-German value gets Spanish.
     */
    private String splashLanguage = "de";
    // Re-scans the view tree every 120 ms until the deadline, replacing German splash texts as they appear.
    private final Runnable splashTranslator = new Runnable() { @Override public void run() {
        // A null root only skips this pass; the repost below still runs, so the next pass tries
        // again.
        View root = findViewById(android.R.id.content);
        if (root != null) translateSplashTree(root);
        // Each pass schedules the next one only while the deadline is ahead, so the first pass
        // that runs at or after the deadline is the last.
        if (SystemClock.uptimeMillis() < splashTranslationUntil) splashLanguageHandler.postDelayed(this, 120);
    }};

    @Override protected void onCreate(Bundle savedInstanceState) {
        // With no stored preference the default "de" applies, and the translator is not started at
        // all.
        splashLanguage = getSharedPreferences("ipsc_language_preferences", MODE_PRIVATE).getString("selected_language", "de");
        super.onCreate(savedInstanceState);
        if (!"de".equals(splashLanguage)) {
            // A 14000 ms window at 120 ms spacing allows roughly 117 passes; texts set after the
            // window stay German.
            splashTranslationUntil = SystemClock.uptimeMillis() + 14000;
            // Posting, rather than calling directly, runs the first scan only after onCreate and
            // the parent's setup have returned to the looper.
            splashLanguageHandler.post(splashTranslator);
        }
    }

    /**
     * Walks the tree depth-first; a view that is both a TextView and a ViewGroup gets both its own
     * text and its children checked.
     */
    private void translateSplashTree(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // String.valueOf turns a null text into the string "null", which matches no table
            // entry and leaves the view unchanged.
            String value = String.valueOf(text.getText());
            for (int i = 0; i < SPLASH_DE.length; i++) {
                if (SPLASH_DE[i].equals(value)) {
                    // The first matching index wins. Once replaced, the text no longer equals any
                    // German entry, so later passes skip it until the parent sets German text on
                    // it again.
                    text.setText("en".equals(splashLanguage) ? SPLASH_EN[i] : "fr".equals(splashLanguage) ? SPLASH_FR[i] : SPLASH_ES[i]);
                    break;
                }
            }
            // Compares the value read before any replacement; the skip hint is not in SPLASH_DE,
            // so at most one of the two replacements fires for a view.
            if ("Antippen – Berechnung überspringen".equals(value)) {
                text.setText("en".equals(splashLanguage) ? "Tap to skip calculation" : "fr".equals(splashLanguage) ? "Touchez pour passer le calcul" : "Toca para omitir el cálculo");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) translateSplashTree(group.getChildAt(i));
        }
    }

    /**
     * Runs after every parent shell call, so navigation styling is reapplied each time a screen is
     * built, over the whole content tree.
     */
    @Override void shell(String title) { super.shell(title); configureNavigation(findViewById(android.R.id.content), title); }

    private void configureNavigation(View root, String title) {
        // Buttons are collected first and styled afterwards, so the tree is not walked while
        // backgrounds are being replaced.
        ArrayList<Button> buttons = new ArrayList<Button>();
        collectNavigation(root, buttons);
        // A null title becomes "", for which activeRole returns 3, so the settings button is
        // highlighted.
        String current = title == null ? "" : title.toUpperCase();
        for (Button button : buttons) {
            // The role is looked up again per button; collectNavigation already kept only roles of
            // zero or more, so the skip below is a guard.
            int role = navigationRole(String.valueOf(button.getText()));
            if (role < 0) continue;
            button.setSingleLine(true); button.setMaxLines(1);
            // Autosizing shrinks a long translated label from 12 sp down to 8 sp in 1 sp steps, so
            // it fits on the single line.
            button.setAutoSizeTextTypeUniformWithConfiguration(8, 12, 1, TypedValue.COMPLEX_UNIT_SP);
            button.setTextColor(Color.WHITE);
            // Example: title "Ergebnis erfassen" becomes "ERGEBNIS ERFASSEN". That contains
            // "ERGEBNIS", so activeRole gives 0, and the Erfassen, Capture, Saisie or Registrar
            // button gets the orange fill and light orange border.
            boolean active = role == activeRole(current);
            GradientDrawable d = new GradientDrawable(); d.setColor(active ? Color.rgb(239,106,0) : Color.rgb(52,63,72));
            // The stroke width and corner radius go through dp, so they scale with screen density.
            d.setStroke(dp(1), active ? Color.rgb(255,167,76) : Color.rgb(103,116,126)); d.setCornerRadius(dp(12)); button.setBackground(d);
        }
    }
    /**
     * Checks German upper-case substrings in a fixed order, and the first hit wins. For example,
     * "TIMER STATISTIK" yields 1 because the timer test runs before the history test. Any title
     * matching none of them yields 3.
     */
    private int activeRole(String current) { if (current.contains("ERGEBNIS") || current.contains("ERFASS")) return 0; if (current.contains("TIMER")) return 1; if (current.contains("VERLAUF") || current.contains("STATISTIK")) return 2; return 3; }
    /**
     * Labels must match exactly and with case; "Timer" is listed for both German and Spanish. Any
     * other label returns -1 and is left unstyled.
     */
    private int navigationRole(String label) { if (equalsOne(label, "Erfassen", "Capture", "Saisie", "Registrar")) return 0; if (equalsOne(label, "Timer", "Minuteur", "Temporizador", "Timer")) return 1; if (equalsOne(label, "Auswertung", "Analysis", "Analyse", "Análisis")) return 2; if (equalsOne(label, "Einstellungen", "Settings", "Paramètres", "Ajustes")) return 3; return -1; }
    /**
     * Uses the constants as receivers, so a null label returns false instead of throwing.
     */
    private boolean equalsOne(String label, String de, String en, String fr, String es) { return de.equals(label) || en.equals(label) || fr.equals(label) || es.equals(label); }
    /**
     * Collects matching buttons depth-first in child order, which is also the order they are
     * styled in.
     */
    private void collectNavigation(View view, ArrayList<Button> buttons) {
        if (view instanceof Button) { Button button = (Button) view; if (navigationRole(String.valueOf(button.getText())) >= 0) buttons.add(button); }
        if (view instanceof ViewGroup) { ViewGroup group = (ViewGroup) view; for (int i = 0; i < group.getChildCount(); i++) collectNavigation(group.getChildAt(i), buttons); }
    }
    /**
     * Rounds half up by adding 0.5 before truncating. Example: 12 at density 2.625 gives 31.5 +
     * 0.5 = 32.0, so 32 px.
     */
    @Override int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }
}
