/*
 * Tracks which of four navigation roles (0–3) the current screen belongs to, and makes navigation
 * buttons animate between screens in the right direction. shell records the role from keywords in
 * the upper-cased screen name, lets the superclass build the screen, and then walks the whole
 * content view tree. Every Button whose exact label maps to a role gets a new click listener. At
 * click time, that listener compares its target with activeNavigationRole and picks a direction
 * around a ring of four roles.
 */
package de.ixdavo.ipsctrainer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class PatchedMainActivityV46 extends PatchedMainActivityV44 {
    private int activeNavigationRole;

    @Override void shell(String screen) {
        // A null screen becomes "" and so role 0. Upper-casing is needed because every keyword in
        // roleForScreen is upper-case.
        activeNavigationRole = roleForScreen(screen == null ? "" : screen.toUpperCase());
        super.shell(screen);
        View root = findViewById(android.R.id.content);
        if (root != null) {
            installFixedNavigation(root);
        }
    }

    private void installFixedNavigation(View view) {
        if (view instanceof Button) {
            Button button = (Button) view;
            int target = roleForButton(String.valueOf(button.getText()));
            if (target >= 0) {
                // This replaces whatever click listener the superclass set. Buttons with role -1
                // keep their original listener.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Tapping the button of the screen already shown does nothing.
                        if (target == activeNavigationRole) {
                            return;
                        }
                        // Adding 4 keeps the modulo non-negative. For example, active 3 and target
                        // 0 gives (0-3+4)%4=1, so the move goes forward; active 0 and target 3
                        // gives 3, so it goes backward. A distance of 2 counts as forward.
                        int forward = (target - activeNavigationRole + 4) % 4;
                        int direction = forward <= 2 ? 1 : -1;
                        animatePageChange(target, direction);
                    }
                });
            }
        }
        // A Button is not a ViewGroup, so the two checks are independent and recursion covers
        // every descendant depth-first.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                installFixedNavigation(group.getChildAt(i));
            }
        }
    }

    /**
     * The checks run in order and the first hit wins. A name with no keyword, including "", falls
     * back to role 0.
     */
    private int roleForScreen(String screen) {
        if (screen.contains("TIMER") || screen.contains("MINUTEUR") || screen.contains("TEMPORIZADOR")) {
            return 1;
        }
        if (screen.contains("VERLAUF") || screen.contains("ANALY") || screen.contains("EVALU")) {
            return 2;
        }
        if (screen.contains("EXPORT") || screen.contains("EINSTELL") || screen.contains("SETTING") || screen.contains("PARAM") || screen.contains("AJUST")) {
            return 3;
        }
        return 0;
    }

    /**
     * Labels must match exactly, case-sensitively. -1 means "not a navigation button".
     */
    private int roleForButton(String label) {
        if (matchesAny(label, "Erfassen", "Capture", "Saisie", "Registrar")) {
            return 0;
        }
        if (matchesAny(label, "Timer", "Minuteur", "Temporizador", "Timer")) {
            return 1;
        }
        if (matchesAny(label, "Analyse", "Analysis", "Analyse", "Análisis") || "Auswertung".equals(label)) {
            return 2;
        }
        if (matchesAny(label, "Einstellung", "Settings", "Réglage", "Ajuste") || "Einstellungen".equals(label) || "Paramètres".equals(label) || "Ajustes".equals(label)) {
            return 3;
        }
        return -1;
    }

    private boolean matchesAny(String value, String a, String b, String c, String d) {
        return a.equals(value) || b.equals(value) || c.equals(value) || d.equals(value);
    }
}
