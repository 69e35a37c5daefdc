/*
 * Adds steel-target scoring to the session editor that the parent activity builds. After the
 * inherited showEditor runs, a delayed pass finds existing widgets by their visible label text or
 * tag. It inserts a 0–20 target-count spinner, either beside the time field or below the
 * paper-target row, and appends a panel with hit, miss and undo buttons and one dot per target.
 * The counts and the ordered click history are loaded from the edited session JSON or from prefs,
 * checked before saving, turned into a score adjustment and written back. The maximum-points field
 * is kept at paper × hits × 5 plus 5 per steel target, re-checked every 300 ms.
 */
package de.ixdavo.ipsctrainer;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PatchedMainActivityV38 extends PatchedMainActivityV27 {
    /**
     * Index of the session being edited. A negative value makes loadSteelState read the target
     * count from prefs and makes appendSteelData write it back there.
     */
    private int editorIndex = -1;
    /**
     * Kept in 0..20 so it equals the spinner position. Loading, addSteel and trimSteelValues each
     * keep hits plus misses at or below this value.
     */
    private int steelTargets = 0;
    private int steelHits = 0;
    private int steelMisses = 0;
    private Spinner steelSpinner;
    private Spinner paperSpinner;
    private Spinner hitsSpinner;
    private EditText maxPointsInput;
    private View scoringCard;
    private LinearLayout steelPanel;
    private LinearLayout steelIndicators;
    /**
     * False until the spinner's first onItemSelected call, so that the initial selection is not
     * treated as a user change.
     */
    private boolean steelSpinnerInitialized;
    private boolean steelUiScrolledOnce;
    /**
     * Last value written into the max-points field automatically; -1 means none has been written
     * since the editor opened.
     */
    private int lastAutoPoints = -1;
    /**
     * Hits (TRUE) and misses (FALSE) in click order; undo removes from the end, and it is saved as
     * steelSequence.
     */
    private final ArrayDeque<Boolean> steelHistory = new ArrayDeque<>();

    @Override
    void showEditor(int index) {
        // All per-editor state is reset before super builds the editor, so counts from a
        // previously opened entry are not carried over.
        editorIndex = index; steelTargets = 0; steelHits = 0; steelMisses = 0; lastAutoPoints = -1;
        steelHistory.clear();
        steelSpinnerInitialized = false; steelUiScrolledOnce = false;
        super.showEditor(index);
        final View root = findViewById(android.R.id.content);
        // The steel UI is added 420 ms later on the UI thread, after super.showEditor has created
        // the labelled views the lookups search for.
        root.postDelayed(new Runnable() { @Override public void run() { installSteelUi(root); } }, 420);
    }

    private void installSteelUi(View root) {
        // Any Throwable is swallowed here, so a failed lookup leaves the editor as super built it,
        // with whatever steel parts were already added.
        try {
            // The count row's tag marks an existing installation; returning here avoids a second
            // row and panel.
            if (root.findViewWithTag("steel-target-count") != null) return;
            // State must be loaded before buildSteelCountRow, which selects steelTargets in the
            // new spinner.
            loadSteelState();
            maxPointsInput = findTaggedEditText(root, "automatic");
            paperSpinner = spinnerForLabel(root, "Wertungsscheiben");
            String paperLabel = "Wertungsscheiben";
            // If no label reads "Wertungsscheiben", "Anzahl Scheiben" is tried, and paperLabel
            // follows so the container lookup below uses the label that was found.
            if (paperSpinner == null) { paperSpinner = spinnerForLabel(root, "Anzahl Scheiben"); paperLabel = "Anzahl Scheiben"; }
            hitsSpinner = spinnerForLabel(root, "Treffer je Scheibe");
            View paperContainer = containerForLabel(root, paperLabel);
            // The row is placed beside the time field when possible; only if that fails does it go
            // under the paper-target field.
            boolean placedNextToTime = installSteelNextToTime(root);
            if (!placedNextToTime && paperContainer != null && paperContainer.getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) paperContainer.getParent();
                // When the paper field sits inside a horizontal row, the whole row becomes the
                // anchor, so the count row is added below it instead of being squeezed into it.
                if (parent instanceof LinearLayout && ((LinearLayout) parent).getOrientation() == LinearLayout.HORIZONTAL
                        && parent.getParent() instanceof ViewGroup) {
                    paperContainer = parent;
                    parent = (ViewGroup) parent.getParent();
                }
                LinearLayout countRow = buildSteelCountRow();
                int insert = parent.indexOfChild(paperContainer);
                // Inserted right after the anchor; Math.min keeps the index within the child
                // count.
                parent.addView(countRow, Math.min(parent.getChildCount(), insert + 1), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // findScoringCard must run before compactTargetSpacing, which reads scoringCard;
            // buildSteelPanel also sets steelIndicators for rendering.
            scoringCard = findScoringCard(); compactTargetSpacing(); steelPanel = buildSteelPanel();
            if (scoringCard instanceof ViewGroup) ((ViewGroup) scoringCard).addView(steelPanel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            else if (page != null) page.addView(steelPanel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The first update sets the panel's visibility and max points; scheduleSync then
            // starts its polling at pass 0.
            updateSteelUi(false); scheduleSync(root, 0);
        } catch (Throwable ignored) {}
    }

    private void loadSteelState() {
        // Uses the stored session only when editing an existing entry; otherwise s is null and the
        // prefs branch applies.
        JSONObject s = editorIndex >= 0 && sessions != null ? sessions.optJSONObject(editorIndex) : null;
        if (s != null) {
            // Clamped to 0..20 to match the spinner's values; negative stored hits or misses
            // become 0 on the next two lines.
            steelTargets = Math.max(0, Math.min(20, s.optInt("steelTargets", 0)));
            steelHits = Math.max(0, s.optInt("steelHits", 0));
            steelMisses = Math.max(0, s.optInt("steelMisses", 0));
            JSONArray sequence = s.optJSONArray("steelSequence");
            if (sequence == null) {
                // Without a stored click sequence, list the counted hits first, then the misses.
                for (int i = 0; i < steelHits; i++) steelHistory.addLast(Boolean.TRUE);
                for (int i = 0; i < steelMisses; i++) steelHistory.addLast(Boolean.FALSE);
            } else {
                // A stored sequence takes precedence: counts are rebuilt from it, entries beyond
                // steelTargets are dropped, and entries optBoolean cannot read as a boolean count
                // as misses.
                steelHistory.clear(); steelHits = 0; steelMisses = 0;
                for (int i = 0; i < sequence.length() && i < steelTargets; i++) {
                    boolean hit = sequence.optBoolean(i, false);
                    steelHistory.addLast(hit);
                    if (hit) steelHits++; else steelMisses++;
                }
            }
        } else if (prefs != null) {
            // A new entry starts with the last saved target count and no hits or misses.
            steelTargets = Math.max(0, Math.min(20, prefs.getInt("activeSteelTargets", 0)));
        }
        // Stored counts may still exceed the target count; misses go first, then hits, until hits
        // plus misses fit. The history loses the same entries, so undo and dots match the counts.
        while (steelHits + steelMisses > steelTargets) {
            // Example: 3 targets with 2 hits and 3 stored misses drops two misses, leaving 2 hits
            // and 1 miss.
            if (steelMisses > 0) { steelMisses--; steelHistory.removeLastOccurrence(Boolean.FALSE); }
            else { steelHits--; steelHistory.removeLastOccurrence(Boolean.TRUE); }
        }
    }

    private LinearLayout buildSteelCountRow() {
        // This tag is the marker that installSteelUi and scheduleSync look for.
        LinearLayout layout = new LinearLayout(this); layout.setTag("steel-target-count");
        layout.setOrientation(LinearLayout.VERTICAL); layout.setPadding(dpLocal(3), dpLocal(3), dpLocal(3), dpLocal(7));
        TextView label = new TextView(this); label.setText("Stahlziele"); label.setTextSize(15); label.setTextColor(Color.rgb(55, 62, 67));
        label.setPadding(dpLocal(3), 0, 0, dpLocal(4)); layout.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        steelSpinner = new Spinner(this); List<String> values = new ArrayList<>();
        // Values 0..20 in order, so the selected position is the target count itself.
        for (int i = 0; i <= 20; i++) values.add(String.valueOf(i));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); steelSpinner.setAdapter(adapter);
        steelSpinner.setMinimumHeight(dpLocal(54));
        // Copies the paper spinner's background so both spinners look alike;
        // newDrawable().mutate() gives this spinner its own instance, while the fallback shares
        // the same Drawable object.
        if (paperSpinner != null && paperSpinner.getBackground() != null) {
            Drawable.ConstantState constantState = paperSpinner.getBackground().getConstantState();
            steelSpinner.setBackground(constantState == null
                    ? paperSpinner.getBackground()
                    : constantState.newDrawable().mutate());
        } else {
            GradientDrawable spinnerBackground = new GradientDrawable();
            spinnerBackground.setColor(Color.rgb(250, 246, 238));
            spinnerBackground.setStroke(dpLocal(1), Color.rgb(83, 88, 91));
            spinnerBackground.setCornerRadius(dpLocal(8));
            steelSpinner.setBackground(spinnerBackground);
        }
        steelSpinner.setPadding(dpLocal(12), 0, dpLocal(8), 0);
        // Selected before the listener is attached; onItemSelected still arrives for it once, and
        // steelSpinnerInitialized marks that call.
        steelSpinner.setSelection(steelTargets);
        attachWheel(layout, steelSpinner);
        steelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first callback gives userChanged false; every later one gives true, which
                // makes updateMaximumPoints rewrite the field.
                boolean userChanged = steelSpinnerInitialized; steelSpinnerInitialized = true;
                // Trimming before the update keeps the dots and the max-points value within the
                // new target count.
                steelTargets = position; trimSteelValues(); updateSteelUi(userChanged);
            }

            @Override public void onNothingSelected(AdapterView<?> parent) { }
        }); return layout;
    }

    private LinearLayout buildSteelPanel() {
        LinearLayout panel = new LinearLayout(this); panel.setTag("steel-scoring-panel");
        panel.setOrientation(LinearLayout.VERTICAL); panel.setPadding(dpLocal(12), dpLocal(10), dpLocal(12), dpLocal(12));
        GradientDrawable panelBackground = new GradientDrawable();
        panelBackground.setColor(Color.rgb(242, 232, 212));
        panelBackground.setStroke(dpLocal(1), Color.rgb(224, 116, 20));
        panelBackground.setCornerRadius(dpLocal(12));
        panel.setBackground(panelBackground);

        LinearLayout header = new LinearLayout(this); header.setOrientation(LinearLayout.HORIZONTAL); header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(this); title.setText("Stahlwertung"); title.setTextSize(18); title.setTextColor(Color.rgb(224, 116, 20)); title.setTypeface(null, Typeface.BOLD);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        HorizontalScrollView indicatorScroll = new HorizontalScrollView(this); indicatorScroll.setHorizontalScrollBarEnabled(false);
        steelIndicators = new LinearLayout(this); steelIndicators.setOrientation(LinearLayout.HORIZONTAL);
        steelIndicators.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        indicatorScroll.addView(steelIndicators, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The title and the dot strip share the header width 1 : 1.35, so the dots get about 57%
        // of it.
        header.addView(indicatorScroll, new LinearLayout.LayoutParams(0, dpLocal(30), 1.35f));
        panel.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(this); buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button hit = steelButton("Treffer", Color.rgb(39, 142, 73)); Button miss = steelButton("Miss", Color.rgb(196, 55, 45)); Button undo = steelButton("Letzte löschen", Color.rgb(93, 99, 103));
        hit.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { addSteel(true); } });
        miss.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { addSteel(false); } });
        undo.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { undoSteel(); } });
        // The three buttons get equal widths; each gets its own copy of these params.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dpLocal(52), 1); p.setMargins(dpLocal(2), 0, dpLocal(2), 0);
        buttons.addView(hit, new LinearLayout.LayoutParams(p)); buttons.addView(miss, new LinearLayout.LayoutParams(p)); buttons.addView(undo, new LinearLayout.LayoutParams(p));
        panel.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); return panel;
    }

    private Button steelButton(String text, int color) {
        Button button = new Button(this); button.setText(text); button.setTextSize(14); button.setAllCaps(false); button.setTextColor(Color.WHITE);
        GradientDrawable b = new GradientDrawable(); b.setColor(color); b.setCornerRadius(dpLocal(9)); button.setBackground(b); return button;
    }

    /**
     * Once hits plus misses reach the target count, further taps are refused with a sound and a
     * toast, and nothing is recorded.
     */
    private void addSteel(boolean hit) {
        if (steelHits + steelMisses >= steelTargets) { InvalidScoreSound.play(this); toast("Alle " + steelTargets + " Stahlziele sind bereits vollständig gewertet."); return; }
        if (hit) steelHits++; else steelMisses++;
        steelHistory.addLast(hit);
        updateSteelUi(false);
    }

    /**
     * Removes the newest history entry and decrements the matching count. With an empty history, a
     * miss is removed before a hit.
     */
    private void undoSteel() {
        Boolean last = steelHistory.pollLast();
        if (last != null) {
            if (last && steelHits > 0) steelHits--;
            else if (!last && steelMisses > 0) steelMisses--;
        } else if (steelMisses > 0) steelMisses--; else if (steelHits > 0) steelHits--;
        else { InvalidScoreSound.play(this); toast("Noch keine Stahlwertung vorhanden."); }
        // Redraws even when nothing was removed.
        updateSteelUi(false);
    }

    /**
     * Used when the target count is lowered; the newest entries go first. Example: [T,F,T,F,T]
     * with 5 → 3 targets pops T and F, leaving 2 hits and 1 miss.
     */
    private void trimSteelValues() {
        while (steelHits + steelMisses > steelTargets) {
            Boolean last = steelHistory.pollLast();
            if (last != null && last && steelHits > 0) steelHits--;
            else if (last != null && !last && steelMisses > 0) steelMisses--;
            else if (steelMisses > 0) steelMisses--;
            else if (steelHits > 0) steelHits--;
        }
    }

    private void updateSteelUi(boolean focusCount) {
        renderSteelIndicators();
        if (steelPanel != null) {
            // The panel stays hidden while no steel targets are set.
            steelPanel.setVisibility(steelTargets > 0 ? View.VISIBLE : View.GONE);
        }
        try {
            // Scrolls the page to the bottom once per opened editor, the first time the panel is
            // shown; the post lets the visibility change lay out first.
            if (steelPanel != null && steelTargets > 0 && pageScroll != null && !steelUiScrolledOnce) {
                pageScroll.post(new Runnable() {
                    @Override public void run() {
                        try {
                            if (pageScroll != null) pageScroll.fullScroll(View.FOCUS_DOWN);
                        } catch (Throwable ignored) {}
                    }
                });
                steelUiScrolledOnce = true;
            }
        } catch (Throwable ignored) {}
        updateMaximumPoints(focusCount);
    }

    /**
     * Rebuilds one dot per target: green for a hit, red for a miss in history order, and an empty
     * outline for an unscored target. Example: 4 targets with history [F,T] give red, green,
     * empty, empty.
     */
    private void renderSteelIndicators() {
        if (steelIndicators == null) return; steelIndicators.removeAllViews();
        List<Boolean> ordered = new ArrayList<>(steelHistory);
        // If the history holds fewer entries than the counts, the dots show all hits first, then
        // all misses.
        if (ordered.size() < steelHits + steelMisses) {
            ordered.clear();
            for (int i=0;i<steelHits;i++) ordered.add(Boolean.TRUE);
            for (int i=0;i<steelMisses;i++) ordered.add(Boolean.FALSE);
        }
        for (int i=0;i<steelTargets;i++) {
            View dot = new View(this); GradientDrawable g = new GradientDrawable(); g.setShape(GradientDrawable.OVAL);
            if (i < ordered.size()) g.setColor(ordered.get(i) ? Color.rgb(39, 142, 73) : Color.rgb(196, 55, 45));
            else g.setColor(Color.TRANSPARENT);
            g.setStroke(dpLocal(2), Color.rgb(75, 80, 84)); dot.setBackground(g);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dpLocal(18), dpLocal(18)); p.setMargins(dpLocal(2), 0, dpLocal(2), 0);
            steelIndicators.addView(dot, p);
        }
    }

    /**
     * Reduces vertical space inside the scoring card around the "Scheibe" button and the largest
     * image; it needs scoringCard to be set first.
     */
    private void compactTargetSpacing() {
        if (!(scoringCard instanceof ViewGroup)) return;

        // Only remove the card's vertical inner padding.
        scoringCard.setPadding(scoringCard.getPaddingLeft(), 0, scoringCard.getPaddingRight(), 0);

        Button targetButton = findButton(scoringCard, "Scheibe");
        // Picks the image with the largest height from the last layout; if all heights are equal
        // (for example 0), the first image found wins.
        ImageView targetImage = findLargestImage(scoringCard, null);
        View imageContainer = targetImage;
        if (targetButton != null) {
            // Tighten the button's wrapper, not the button itself.
            View buttonWrapper = targetButton.getParent() instanceof View
                    ? (View) targetButton.getParent() : null;
            // Clears the wrapper's vertical margins and padding and leaves the button unchanged.
            removeVerticalMargins(buttonWrapper);
            if (buttonWrapper != null) buttonWrapper.setPadding(buttonWrapper.getPaddingLeft(), 0,
                    buttonWrapper.getPaddingRight(), 0);
        }
        if (imageContainer != null) {
            targetImage.setPadding(0, 0, 0, 0);
            if (targetImage.getParent() instanceof View) {
                View immediateWrapper = (View) targetImage.getParent();
                ViewGroup.LayoutParams lp = immediateWrapper.getLayoutParams();
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) lp;
                    // Negative margins pull the image wrapper closer to its neighbours.
                    params.topMargin = -dpLocal(14); params.bottomMargin = -dpLocal(10);
                    immediateWrapper.setLayoutParams(params);
                }
            }
            View current = imageContainer;
            // The walk upward stops after 6 levels or at the card, so views outside the scoring
            // card are never changed. The image's wrapper keeps its negative margins.
            for (int depth = 0; depth < 6 && current != null && current != scoringCard; depth++) {
                if (current != targetImage.getParent()) removeVerticalMargins(current);
                if (current instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) current;
                    // Each ViewGroup on the path, including the image's own wrapper, loses its top
                    // and bottom padding.
                    group.setPadding(group.getPaddingLeft(), 0, group.getPaddingRight(), 0);
                }
                current = current.getParent() instanceof View ? (View) current.getParent() : null;
            }
        }
    }

    private View directChildUnder(View root, View descendant) {
        View current = descendant;
        while (current != null && current.getParent() instanceof View && current.getParent() != root) {
            current = (View) current.getParent();
        }
        return current;
    }

    /**
     * Only views with margin-capable layout params change; other views are left alone.
     */
    private void removeVerticalMargins(View view) {
        if (view == null) return;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) lp;
            params.topMargin = 0; params.bottomMargin = 0;
            view.setLayoutParams(params);
        }
    }

    /**
     * Depth-first search that returns the first Button whose whole text equals text,
     * case-sensitive.
     */
    private Button findButton(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i=0;i<group.getChildCount();i++) {
                Button button = findButton(group.getChildAt(i), text); if (button != null) return button;
            }
        }
        return null;
    }

    /**
     * best carries the tallest image found so far through the recursion; a later image replaces it
     * only when strictly taller.
     */
    private ImageView findLargestImage(View view, ImageView best) {
        if (view instanceof ImageView) {
            ImageView image = (ImageView) view;
            if (best == null || image.getHeight() > best.getHeight()) best = image;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i=0;i<group.getChildCount();i++) best = findLargestImage(group.getChildAt(i), best);
        }
        return best;
    }

    /**
     * Example: paper position 2 and hits position 1 count as 3 and 2, so base = 3 × 2 × 5 = 30;
     * with 4 steel targets next = 50.
     */
    private void updateMaximumPoints(boolean focusCount) {
        if (maxPointsInput == null || paperSpinner == null || hitsSpinner == null) return;
        int base = (paperSpinner.getSelectedItemPosition()+1) * (hitsSpinner.getSelectedItemPosition()+1) * 5;
        int next = base + steelTargets * 5;
        int current = parseInt(maxPointsInput.getText().toString(), -1);
        // First call per editor: it records next and overwrites the field only for a new entry, or
        // when the field is empty, unparsable or still equals base. An edited entry's custom
        // maximum is kept.
        if (lastAutoPoints < 0) {
            lastAutoPoints = next;
            if ((editorIndex < 0 || current < 0 || current == base || current == next) && current != next) maxPointsInput.setText(String.valueOf(next));
            return;
        }
        // Later calls overwrite the field when the count was changed by the user, or when the
        // field still shows base or the last automatic value. Example: a typed 60 against base 30
        // and last 50 is kept.
        if (focusCount || current == base || current == lastAutoPoints) {
            if (current != next) maxPointsInput.setText(String.valueOf(next));
            lastAutoPoints = next;
        }
    }

    /**
     * Re-runs updateSteelUi every 300 ms for up to 180 passes (about 54 s), so changes to the
     * paper and hit spinners reach the max-points field. Polling stops early once the count row
     * leaves the view tree.
     */
    private void scheduleSync(final View root, final int pass) {
        if (pass >= 180 || root.findViewWithTag("steel-target-count") == null) return;
        root.postDelayed(new Runnable() { @Override public void run() { updateSteelUi(false); scheduleSync(root, pass + 1); } }, 300);
    }

    /**
     * Passes only when every target is scored; with 0 targets and no entries it passes. The
     * message uses "Stahlziel" for one missing target and "Stahlziele" otherwise.
     */
    @Override boolean validateSteelScoring() {
        if (steelHits + steelMisses == steelTargets) return true;
        InvalidScoreSound.play(this); int missing = steelTargets - (steelHits+steelMisses);
        toast("Stahlwertung unvollständig: Noch " + missing + " Stahlziel" + (missing == 1 ? "" : "e") + " bewerten."); return false;
    }

    /**
     * Each hit adds 5 points and each miss subtracts 10. Example: 3 hits and 1 miss give 15 − 10 =
     * 5.
     */
    @Override int steelScoreAdjustment() { return steelHits * 5 - steelMisses * 10; }

    /**
     * Writes the counts plus the ordered history as steelSequence, which loadSteelState prefers
     * over the counts. For a new entry the target count also goes to prefs as the next default.
     */
    @Override void appendSteelData(JSONObject s) {
        try {
            s.put("steelTargets", steelTargets); s.put("steelHits", steelHits); s.put("steelMisses", steelMisses);
            JSONArray sequence = new JSONArray();
            for (Boolean hit : steelHistory) sequence.put(hit.booleanValue());
            s.put("steelSequence", sequence);
        } catch (Exception ignored) {}
        if (editorIndex < 0 && prefs != null) prefs.edit().putInt("activeSteelTargets", steelTargets).apply();
    }

    @Override String savedResultSummary(JSONObject saved, int max) {
        // The steel line is added only when the saved entry has at least one steel target.
        String summary = super.savedResultSummary(saved, max); int targets = saved == null ? 0 : saved.optInt("steelTargets", 0);
        if (targets <= 0) return summary; return summary + "\nStahl: " + saved.optInt("steelHits",0) + " Treffer · " + saved.optInt("steelMisses",0) + " Miss";
    }

    /**
     * Returns the first direct child of page that contains the exact text "Trefferaufnahme",
     * skipping activeEntryCard; it returns null when there is no page.
     */
    private View findScoringCard() {
        if (page == null) return null;
        for (int i=0;i<page.getChildCount();i++) {
            View child = page.getChildAt(i); if (containsExactText(child, "Trefferaufnahme") && child != activeEntryCard) return child;
        } return null;
    }

    private Spinner spinnerForLabel(View root, String labelText) { View c = containerForLabel(root, labelText); return c == null ? null : firstSpinner(c); }

    /**
     * Climbs at most 5 ancestors from the first TextView whose text equals labelText, returning
     * the first ancestor that contains a Spinner, or null.
     */
    private View containerForLabel(View root, String labelText) {
        View label = findExactText(root, labelText); if (label == null) return null; View candidate = label;
        for (int i=0;i<5 && candidate.getParent() instanceof ViewGroup;i++) {
            ViewGroup parent = (ViewGroup) candidate.getParent(); candidate = parent; if (firstSpinner(parent) != null && containsExactText(parent, labelText)) return parent;
        } return null;
    }

    /**
     * Depth-first; returns the view itself if it is a Spinner, otherwise the first one among its
     * descendants.
     */
    private Spinner firstSpinner(View view) {
        if (view instanceof Spinner) return (Spinner) view;
        if (view instanceof ViewGroup) { ViewGroup group=(ViewGroup)view; for(int i=0;i<group.getChildCount();i++){Spinner s=firstSpinner(group.getChildAt(i)); if(s!=null)return s;} }
        return null;
    }

    private EditText findTaggedEditText(View view, String tag) {
        // String.valueOf turns a missing tag into "null", so an untagged view never matches a real
        // tag.
        if (view instanceof EditText && tag.equals(String.valueOf(view.getTag()))) return (EditText) view;
        if (view instanceof ViewGroup) { ViewGroup group=(ViewGroup)view; for(int i=0;i<group.getChildCount();i++){EditText e=findTaggedEditText(group.getChildAt(i), tag); if(e!=null)return e;} }
        return null;
    }

    /**
     * Matches the whole text exactly and case-sensitively; the first match in depth-first order
     * wins.
     */
    private TextView findExactText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView)view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) { ViewGroup group=(ViewGroup)view; for(int i=0;i<group.getChildCount();i++){TextView t=findExactText(group.getChildAt(i), text); if(t!=null)return t;} }
        return null;
    }

    private boolean containsExactText(View view, String text) { return findExactText(view, text) != null; }

    /**
     * Surrounding spaces are trimmed; empty, null or non-numeric input returns fallback.
     */
    private int parseInt(String value, int fallback) { try { return Integer.parseInt(value.trim()); } catch (Exception e) { return fallback; } }

    /**
     * Converts dp to pixels and rounds. Example: density 1.5 and 3 dp give 4.5, which rounds to 5
     * px.
     */
    private int dpLocal(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Same climb as containerForLabel, but it looks for an ancestor holding an EditText.
     */
    private View containerForEditLabel(View root, String labelText) {
        View label=findExactText(root,labelText); if(label==null)return null; View candidate=label;
        for(int i=0;i<5&&candidate.getParent() instanceof ViewGroup;i++){ ViewGroup parent=(ViewGroup)candidate.getParent(); candidate=parent; if(firstEditText(parent)!=null&&containsExactText(parent,labelText))return parent; }
        return null;
    }

    private EditText firstEditText(View view) {
        if(view instanceof EditText)return (EditText)view;
        if(view instanceof ViewGroup){ViewGroup group=(ViewGroup)view;for(int i=0;i<group.getChildCount();i++){EditText e=firstEditText(group.getChildAt(i));if(e!=null)return e;}}
        return null;
    }

    /**
     * Moves the time field out of its parent into a new horizontal pair, with the steel count on
     * the left and each half wide. The pair is inserted into the grandparent right after the time
     * field's old parent. It returns false when the label or the needed parents are missing.
     */
    private boolean installSteelNextToTime(View root) {
        try {
            View field = containerForEditLabel(root, "Zeit (Sekunden)");
            if (field == null || !(field.getParent() instanceof ViewGroup)) return false;
            ViewGroup fieldParent = (ViewGroup) field.getParent();
            if (!(fieldParent.getParent() instanceof ViewGroup)) return false;
            ViewGroup root2 = (ViewGroup) fieldParent.getParent();
            // The row index is read from the grandparent, so removing the field from its parent
            // does not shift it.
            int row = root2.indexOfChild(fieldParent);
            fieldParent.removeView(field);
            LinearLayout steel = buildSteelCountRow();
            LinearLayout pair = new LinearLayout(this);
            // The two columns are aligned at their bottom edges.
            pair.setGravity(Gravity.BOTTOM);
            LinearLayout.LayoutParams steelParam = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            steelParam.weight = 1f;
            pair.addView(steel, steelParam);
            LinearLayout.LayoutParams timeParam = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            timeParam.weight = 1f;
            timeParam.setMargins(dpLocal(8), 0, 0, 0);
            pair.addView(field, timeParam);
            root2.addView(pair, Math.min(root2.getChildCount(), row + 1), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
