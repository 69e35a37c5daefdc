/*
 * Changes three areas: the statistics view, the shooter field in the editor, and shooter selection
 * from shooter cards. showStats briefly swaps the shared sessions array for a copy without
 * stats-excluded shooters and always restores it afterwards. Selection works across screens
 * through the preference PENDING_SHOOTER. A card's "Schütze auswählen" button stores the name and
 * goes home, and the next editor view copies it into activeShooterField. simplifyShooterSelection
 * then replaces that field with a read-only label plus portrait and moves the row's buttons into a
 * dark action bar below the row. onCreate clears the pending name.
 */
package de.ixdavo.ipsctrainer;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PatchedMainActivityV58 extends PatchedMainActivityV50 {
    private static final String PENDING_SHOOTER = "pending_selected_shooter";

    @Override void showStats() {
        // The original array is kept so the finally block below can restore it.
        JSONArray original = sessions;
        try {
            JSONArray hidden = new JSONArray();
            boolean hasHidden = false;
            for (int i = 0; i < original.length(); i++) {
                JSONObject item = original.optJSONObject(i);
                // Null entries are dropped from the filtered copy.
                if (item == null) {
                    continue;
                }
                if (isExcludedFromStats(item.optString("shooter", ""))) {
                    hasHidden = true;
                } else {
                    hidden.put(item);
                }
            }
            // The swap happens only when at least one shooter was excluded; otherwise the
            // superclass sees the original array unchanged. sessions is assigned only after the
            // loop finishes, so a failure inside the loop leaves it untouched.
            if (hasHidden) {
                sessions = hidden;
            }
        } catch (Throwable ignored) {
        }
        try {
            super.showStats();
        } finally {
            sessions = original;
        }
    }

    @Override public void showEditor(int index) {
        super.showEditor(index);
        if (page != null) {
            // Deferred via post so the change runs after showEditor has returned and its views
            // exist, on the UI thread.
            page.post(new Runnable() { @Override public void run() { simplifyShooterSelection(); } });
        }
    }

    private void simplifyShooterSelection() {
        try {
            AutoCompleteTextView field = activeShooterField;
            if (field == null) {
                return;
            }
            // A non-empty pending name overrides the field text. It is not removed here, so every
            // later editor view reuses it until onCreate clears it or a card stores a new one.
            String pending = prefs.getString(PENDING_SHOOTER, "");
            if (!pending.isEmpty()) {
                field.setText(pending);
            }
            ViewGroup row = field.getParent() instanceof ViewGroup ? (ViewGroup) field.getParent() : null;
            if (row == null) {
                return;
            }
            TextView value = new TextView(this);
            value.setText(field.getText().length() == 0 ? "Kein Schütze ausgewählt" : field.getText().toString());
            value.setTextSize(16);
            value.setPadding(px(10), px(8), px(10), px(8));
            // The label takes the field's exact position. Width 0 with weight 1 lets it fill the
            // row's remaining horizontal space.
            int index = row.indexOfChild(field);
            row.removeView(field);
            row.addView(value, index, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            // The field is detached but still holds its text, so the name can be read after
            // removal.
            String name = field.getText().toString().trim();
            if (!name.isEmpty()) {
                // The 74dp portrait goes directly after the label, at index+1.
                ImageView image = portraitView(name, 74);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(px(74), px(74));
                params.setMargins(px(6), 0, px(2), 0);
                row.addView(image, index + 1, params);
            }
            // Any button whose lower-cased label contains "schütz" is relabelled to the selection
            // wording.
            for (int i = 0; i < row.getChildCount(); i++) {
                View child = row.getChildAt(i);
                if (child instanceof Button) {
                    Button button = (Button) child;
                    String label = button.getText().toString().toLowerCase(Locale.ROOT);
                    if (label.contains("schütz")) {
                        button.setText("Schütze auswählen");
                    }
                }
            }
            field.setVisibility(View.GONE);
            groupShooterRow(row);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Called from a posted SelectionButtonsRunnable. It iterates over a copy of shooters so the
     * list can change during the loop.
     */
    final void addSelectionButtons() {
        if (page == null) {
            return;
        }
        ArrayList<String> current = new ArrayList<>(shooters);
        for (final String shooter : current) {
            ViewGroup card = findCard(shooter);
            // The tag marks cards that are already done, so repeated calls never add a second
            // button.
            if (card == null || "selectable-shooter-card".equals(card.getTag())) {
                continue;
            }
            card.setTag("selectable-shooter-card");
            Button select = button("Schütze auswählen");
            select.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // Stores the name for simplifyShooterSelection to pick up in the next editor
                    // view, then returns to the home screen.
                    prefs.edit().putString(PENDING_SHOOTER, shooter).apply();
                    showHome();
                }
            });
            // The button is inserted at index 2, or at the end if the card has fewer children. For
            // example, a card with one child gets it at index 1.
            card.addView(select, Math.min(2, card.getChildCount()));
        }
    }

    /**
     * Searches only direct children of page and returns the first whose subtree shows the name.
     * With duplicate names, the earlier card wins.
     */
    private ViewGroup findCard(String name) {
        if (page == null) {
            return null;
        }
        for (int i = 0; i < page.getChildCount(); i++) {
            View child = page.getChildAt(i);
            if (child instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) child;
                if (containsText(group, name)) {
                    return group;
                }
            }
        }
        return null;
    }

    private boolean containsText(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // An exact, case-sensitive text match; a depth-first search through nested groups.
            if (child instanceof TextView && text.contentEquals(((TextView) child).getText())) {
                return true;
            }
            if (child instanceof ViewGroup && containsText((ViewGroup) child, text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts dp to pixels, rounding half up. For example, 74dp at density 2.75 gives 203.5+0.5,
     * which truncates to 204.
     */
    private int px(int dp) { return (int) (dp * getResources().getDisplayMetrics().density + 0.5f); }

    private void groupShooterRow(ViewGroup row) {
        // Only a TextView at child 0 is styled as the title.
        View title = row.getChildAt(0);
        if (title instanceof TextView) {
            TextView text = (TextView) title;
            text.setTextSize(20);
            text.setTypeface(null, Typeface.BOLD);
            text.setTextColor(Color.rgb(224, 116, 20));
            text.setSingleLine(true);
            text.setEllipsize(TextUtils.TruncateAt.END);
        }
        GradientDrawable shooterCard = new GradientDrawable();
        shooterCard.setColor(Color.rgb(244, 234, 216));
        shooterCard.setCornerRadius(px(10));
        row.setBackground(shooterCard);
        row.setPadding(px(8), px(4), px(4), px(4));

        Button selectButton = null;
        Button managementButton = null;
        // The first Button becomes the select button and the last other Button the management
        // button. Any buttons between them stay in the row.
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (child instanceof Button) {
                if (selectButton == null) {
                    selectButton = (Button) child;
                } else {
                    managementButton = (Button) child;
                }
            }
        }
        // With no button, the row keeps its new background but gets no action bar.
        if (selectButton == null) {
            return;
        }
        row.removeView(selectButton);
        if (managementButton != null) {
            row.removeView(managementButton);
        }
        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        GradientDrawable actionsBackground = new GradientDrawable();
        actionsBackground.setColor(Color.rgb(43, 49, 53));
        actionsBackground.setCornerRadius(px(10));
        actions.setBackground(actionsBackground);
        actions.setPadding(px(3), px(3), px(3), px(3));
        actions.setGravity(Gravity.CENTER_VERTICAL);
        actions.addView(selectButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View spacer = new View(this);
        // The weight-1 spacer pushes the management button to the right end of the bar.
        actions.addView(spacer, new LinearLayout.LayoutParams(0, 0, 1));
        if (managementButton != null) {
            LinearLayout.LayoutParams managementParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            managementParams.setMargins(px(6), 0, 0, 0);
            actions.addView(managementButton, managementParams);
        }
        // The bar is inserted directly after the row in its parent. A row without a parent gets
        // the bar appended inside itself instead.
        if (row.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) row.getParent();
            int insertAt = parent.indexOfChild(row) + 1;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, px(4), 0, 0);
            parent.addView(actions, insertAt, params);
        } else {
            row.addView(actions, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Beim Start eine noch vorgemerkte Schützenauswahl verwerfen.
        try { prefs.edit().remove(PENDING_SHOOTER).apply(); } catch (Throwable ignored) {}
    }
}
