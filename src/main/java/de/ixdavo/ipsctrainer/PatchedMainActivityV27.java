/*
 * Reshapes the screens the base activity builds by walking their view trees and matching exact
 * visible text, hints and tags. It relabels the navigation buttons, adds result and trend tabs,
 * stacks and regroups the entry editor fields into sections, and swaps the automatic
 * maximum-points field for a tappable summary. Spoken score feedback is queued and played one raw
 * audio clip at a time through a single MediaPlayer, and the queue doubles as the lock for that
 * player field. The shot timer screen gets saved switches, a slider that must be confirmed before
 * each drag, and a countdown before the start signal and recording. Three inserted layouts carry a
 * marker tag that is checked first, so a repeated call does not add them twice.
 */
package de.ixdavo.ipsctrainer;

import android.view.View;

public class PatchedMainActivityV27 extends PatchedMainActivity {
    /**
     * Posts the countdown ticks on the main looper, so each tick can update timerDisplay directly;
     * stopTimer removes countdownRunnable from it.
     */
    private final android.os.Handler countdownHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * The clip being prepared or played; null means no chain is running, which is how speakScore
     * decides whether to start playback. It is changed only inside synchronized(scoreSpeechQueue),
     * and releaseScorePlayer is called only from within such blocks.
     */
    private android.media.MediaPlayer scoreSpeechPlayer;
    /**
     * Pending score phrases in arrival order; also the monitor guarding scoreSpeechPlayer.
     */
    private final java.util.ArrayDeque<String> scoreSpeechQueue = new java.util.ArrayDeque<>();
    /**
     * Kept so stopTimer can remove the pending tick; countdownActive is checked at the top of
     * every tick, so a stop also ends a chain whose tick is about to run.
     */
    private Runnable countdownRunnable;
    private boolean countdownActive;
    /**
     * Re-read from prefs each time showTimer runs and read by startTimer; false makes the start
     * signal sound at once.
     */
    private boolean randomDelayEnabled;
    /**
     * True only between a confirmed dialog and the end of the next drag; while false, the slider's
     * touch listener consumes every event.
     */
    private boolean sensitivityUnlocked;
    /**
     * Keeps a second ACTION_DOWN from opening another confirmation dialog while one is on screen;
     * the dialog's dismiss listener resets it.
     */
    private boolean sensitivityDialogShowing;

    /**
     * Lets the base editor build, then reshapes it 220 ms later on the root view's queue. The
     * order inside the posted block matters: compactMaximumPoints adds the compact-max-points view
     * before structureEditorSections looks it up by tag and moves it, and stackEditorFields
     * changes rows before they are regrouped.
     */
    @Override
    void showEditor(int index) {
        super.showEditor(index);
        View root = findViewById(android.R.id.content);
        root.postDelayed(() -> { compactMaximumPoints(root); stackEditorFields(root); structureEditorSections(); }, 220);
    }

    /**
     * Adjusts the navigation after the base layout is built; the title passed in decides whether
     * Auswertung is highlighted.
     */
    @Override
    void shell(String title) {
        super.shell(title);
        View root = findViewById(android.R.id.content);
        configureMainNavigation(root, title);
    }

    /**
     * Searches the whole tree for buttons whose text is exactly Verlauf or Statistik; if several
     * match, the last one visited wins, and a missing button is skipped. The history button
     * becomes Auswertung and opens showHistory, and the stats button becomes Einstellungen and
     * opens showExport.
     */
    private void configureMainNavigation(View root, String title) {
        // One-element arrays let the lambda store results, since captured locals must be
        // effectively final.
        final android.widget.Button[] history = new android.widget.Button[1];
        final android.widget.Button[] stats = new android.widget.Button[1];
        findView(root, view -> {
            if (!(view instanceof android.widget.Button)) return;
            android.widget.Button button = (android.widget.Button) view;
            String label = String.valueOf(button.getText());
            if ("Verlauf".equals(label)) history[0] = button;
            if ("Statistik".equals(label)) stats[0] = button;
        });
        if (history[0] != null) {
            history[0].setText("Auswertung");
            history[0].setContentDescription("Ergebnisse und Entwicklung öffnen");
            history[0].setOnClickListener(v -> showHistory());
            // Substring match, so any title containing VERLAUF or STATISTIK gets the orange
            // highlight.
            if (title.contains("VERLAUF") || title.contains("STATISTIK"))
                history[0].setTextColor(android.graphics.Color.rgb(224, 116, 20));
        }
        if (stats[0] != null) {
            stats[0].setText("Einstellungen");
            stats[0].setContentDescription("Einstellungen öffnen");
            stats[0].setOnClickListener(v -> showExport());
        }
    }

    /**
     * Adds the tab row with Ergebnisse active; showStats does the same with Entwicklung active.
     */
    @Override
    void showHistory() {
        super.showHistory();
        addAnalysisTabs(false);
    }

    @Override
    void showStats() {
        super.showStats();
        addAnalysisTabs(true);
    }

    /**
     * Inserts a two-tab row at the top of page. It returns early when page is null or already
     * holds a row tagged analysis-tabs, so a second call on the same page adds nothing. A tab
     * navigates only when it is the inactive one: with stats true, Ergebnisse calls showHistory
     * and Entwicklung does nothing.
     */
    private void addAnalysisTabs(boolean stats) {
        if (page == null || page.findViewWithTag("analysis-tabs") != null) return;
        android.widget.LinearLayout row = new android.widget.LinearLayout(this);
        row.setTag("analysis-tabs"); row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        row.setPadding(0,0,0,dpLocal(10));
        android.widget.Button results = analysisTab("Ergebnisse", !stats);
        android.widget.Button trend = analysisTab("Entwicklung", stats);
        results.setOnClickListener(v -> { if (stats) showHistory(); });
        trend.setOnClickListener(v -> { if (!stats) showStats(); });
        // Width 0 with weight 1 makes the two tabs split the row equally; each addView gets its
        // own copy of these params.
        android.widget.LinearLayout.LayoutParams tabParams=new android.widget.LinearLayout.LayoutParams(0,dpLocal(50),1f);
        tabParams.setMargins(dpLocal(3),0,dpLocal(3),0);
        row.addView(results,new android.widget.LinearLayout.LayoutParams(tabParams));
        row.addView(trend,new android.widget.LinearLayout.LayoutParams(tabParams));
        page.addView(row,0);
    }

    /**
     * Active tab: white text on an orange fill; inactive: dark grey text on a beige fill. Both
     * keep the same orange 1 dp border and 10 dp corners.
     */
    private android.widget.Button analysisTab(String label, boolean active) {
        android.widget.Button button=new android.widget.Button(this);button.setText(label);button.setTextSize(15);
        button.setAllCaps(false);button.setTypeface(null,android.graphics.Typeface.BOLD);
        button.setTextColor(active?android.graphics.Color.WHITE:android.graphics.Color.rgb(55,62,67));
        android.graphics.drawable.GradientDrawable background=new android.graphics.drawable.GradientDrawable();
        background.setColor(active?android.graphics.Color.rgb(224,116,20):android.graphics.Color.rgb(222,216,202));
        background.setStroke(dpLocal(1),android.graphics.Color.rgb(224,116,20));background.setCornerRadius(dpLocal(10));
        button.setBackground(background);return button;
    }

    /**
     * Turns three side-by-side field pairs into vertical stacks, widens the stage name field, then
     * gives every visible text field and spinner a 54 dp height. A pair whose labels are not both
     * found stays as it is.
     */
    private void stackEditorFields(View root) {
        stackPair(root, "Division", "Power-Faktor");
        stackPair(root, "Anzahl Scheiben", "Treffer je Scheibe");
        stackPair(root, "Maximale Stage-Punkte", "Zeit (Sekunden)");
        // Only the first EditText in traversal order whose hint starts with Stage vom is kept; the
        // null check ignores later matches.
        final android.widget.EditText[] stage = new android.widget.EditText[1];
        findView(root, v -> {
            if (stage[0] == null && v instanceof android.widget.EditText) {
                android.widget.EditText edit = (android.widget.EditText) v; CharSequence hint = edit.getHint();
                if (hint != null && hint.toString().startsWith("Stage vom")) stage[0] = edit;
            }
        });
        // Let the stage name field take the whole row and hide its siblings.
        if (stage[0] != null && stage[0].getParent() instanceof android.widget.LinearLayout) {
            android.widget.LinearLayout row = (android.widget.LinearLayout) stage[0].getParent();
            // Siblings are set GONE rather than removed, so they stay in the tree.
            for (int i=0;i<row.getChildCount();i++) { android.view.View child=row.getChildAt(i); if (child != stage[0]) child.setVisibility(android.view.View.GONE); }
            stage[0].setLayoutParams(new android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, dpLocal(54)));
        }
        // The visibility test looks at the view itself, not its ancestors, so fields inside a
        // hidden wrapper are still resized while fields set GONE themselves, such as the stage row
        // siblings, are skipped. Views without layout params get only the minimum height.
        findView(root, v -> {
            if ((v instanceof android.widget.EditText || v instanceof android.widget.Spinner) && v.getVisibility()==android.view.View.VISIBLE) {
                v.setMinimumHeight(dpLocal(54)); android.view.ViewGroup.LayoutParams params=v.getLayoutParams();
                if (params != null) { params.height=dpLocal(54); v.setLayoutParams(params); }
            }
        });
    }

    /**
     * Regroups the editor card into a collapsible Stage-Einstellungen section and a Schütze und
     * Lauf section. Each field is the direct child of activeEntryCard whose subtree contains an
     * exact label, or, for the shooter, an AutoCompleteTextView. If shooter, stage, targets,
     * division or time is missing, the card is left unchanged; max and extra are optional. The
     * editor-sections tag stops a second run.
     */
    private void structureEditorSections() {
        if (!(activeEntryCard instanceof android.view.ViewGroup)) return;
        android.view.ViewGroup card = (android.view.ViewGroup) activeEntryCard;
        if (card.findViewWithTag("editor-sections") != null) return;
        android.view.View date = directChildContaining(card, "Zeit - Trefferaufnahme");
        android.view.View shooter = directChildWithType(card, android.widget.AutoCompleteTextView.class);
        android.view.View stage = directChildContaining(card, "Stage / Übung");
        android.view.View targets = directChildContaining(card, "Anzahl Scheiben");
        android.view.View division = directChildContaining(card, "Division");
        android.view.View time = directChildContaining(card, "Zeit (Sekunden)");
        android.view.View max = card.findViewWithTag("compact-max-points");
        // Computed before the null check and before any view is detached, so it picks from the
        // card's original children; this leftover child goes into the shooter section.
        android.view.View extra = findRemainingEditorChild(card, date, shooter, stage, targets, division, time, max);
        if (shooter == null || stage == null || targets == null || division == null || time == null) return;
        // The rename comes after targets was found by its old label; a later run would not find
        // Anzahl Scheiben, but the tag check above returns first.
        renameExactText(targets, "Anzahl Scheiben", "Wertungsscheiben");
        // Each view must leave the card before it can be added to a section, because Android
        // rejects adding a view that still has a parent; detach ignores nulls, which covers a
        // missing max or extra.
        detach(shooter); detach(stage); detach(targets); detach(division); detach(time); detach(max); detach(extra);
        android.widget.LinearLayout stageContent = verticalSection(); stageContent.addView(stage, sectionItemParams());
        stageContent.addView(targets, sectionItemParams());
        if (max != null) stageContent.addView(max, sectionItemParams());
        android.widget.LinearLayout stageSection = verticalSection(); stageSection.setTag("editor-sections");
        android.widget.Button stageHeader = sectionHeader("Stage-Einstellungen"); stageSection.addView(stageHeader, sectionItemParams());
        stageSection.addView(stageContent, sectionItemParams());
        // Collapse the stage settings when a stage is already active.
        boolean hasActiveStage = !prefs.getString("activeStage", "").trim().isEmpty();
        if (hasActiveStage) { stageContent.setVisibility(android.view.View.GONE); stageHeader.setText("Stage-Einstellungen anzeigen"); }
        stageHeader.setOnClickListener(v -> {
            // Reads the current visibility, so the label always matches the state after the tap.
            boolean show = stageContent.getVisibility() != android.view.View.VISIBLE; stageContent.setVisibility(show ? android.view.View.VISIBLE : android.view.View.GONE);
            stageHeader.setText(show ? "Stage-Einstellungen ausblenden" : "Stage-Einstellungen anzeigen");
        });
        android.widget.LinearLayout shooterSection = verticalSection(); shooterSection.addView(sectionTitle("Schütze und Lauf"), sectionItemParams());
        shooterSection.addView(shooter, sectionItemParams()); shooterSection.addView(division, sectionItemParams()); shooterSection.addView(time, sectionItemParams());
        if (extra != null) shooterSection.addView(extra, sectionItemParams());
        // The date row is never detached, so its index is still valid; the two sections go right
        // after it, or at the top when there is no date row.
        int insertAt = date == null ? 0 : card.indexOfChild(date) + 1;
        card.addView(stageSection, insertAt, sectionItemParams()); card.addView(shooterSection, insertAt + 1, sectionItemParams());
    }

    private android.widget.LinearLayout verticalSection() { android.widget.LinearLayout section=new android.widget.LinearLayout(this); section.setOrientation(android.widget.LinearLayout.VERTICAL); return section; }
    private android.widget.TextView sectionTitle(String value) { android.widget.TextView title=text(value,17,true); title.setTextColor(android.graphics.Color.rgb(224,116,20)); title.setPadding(dpLocal(4),dpLocal(7),dpLocal(4),dpLocal(5)); return title; }
    private android.widget.Button sectionHeader(String value) { android.widget.Button button=new android.widget.Button(this); button.setText(value); button.setTextSize(16); button.setAllCaps(false); button.setGravity(android.view.Gravity.START|android.view.Gravity.CENTER_VERTICAL); button.setTextColor(android.graphics.Color.rgb(224,116,20)); button.setTypeface(null,android.graphics.Typeface.BOLD); android.graphics.drawable.GradientDrawable bg=new android.graphics.drawable.GradientDrawable(); bg.setColor(android.graphics.Color.rgb(232,228,216)); bg.setStroke(dpLocal(1),android.graphics.Color.rgb(224,116,20)); bg.setCornerRadius(dpLocal(9)); button.setBackground(bg); return button; }
    /**
     * Full width, natural height and a 7 dp gap below; each call makes a new object, so no two
     * children share params.
     */
    private android.widget.LinearLayout.LayoutParams sectionItemParams() { android.widget.LinearLayout.LayoutParams p=new android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT); p.setMargins(0,0,0,dpLocal(7)); return p; }
    /**
     * Removes the view from the ViewGroup holding it; nulls and views without a parent are
     * ignored.
     */
    private void detach(android.view.View view) { if (view != null && view.getParent() instanceof android.view.ViewGroup) ((android.view.ViewGroup) view.getParent()).removeView(view); }
    /**
     * Matches exact text anywhere in a child's subtree, so a row holding several fields is
     * returned for any of their labels; the first child in order wins.
     */
    private android.view.View directChildContaining(android.view.ViewGroup parent, String label){ for(int i=0;i<parent.getChildCount();i++){ android.view.View child=parent.getChildAt(i); if(containsText(child,label)) return child; } return null; }
    private android.view.View directChildWithType(android.view.ViewGroup parent, Class<?> type){ for(int i=0;i<parent.getChildCount();i++){ android.view.View child=parent.getChildAt(i); if(containsType(child,type)) return child; } return null; }
    /**
     * Depth-first search of the subtree for an instance of type, subclasses included.
     */
    private boolean containsType(android.view.View view, Class<?> type){ if(type.isInstance(view)) return true; if(!(view instanceof android.view.ViewGroup)) return false; android.view.ViewGroup group=(android.view.ViewGroup) view; for(int i=0;i<group.getChildCount();i++) if(containsType(group.getChildAt(i),type)) return true; return false; }
    /**
     * Replaces the text of every TextView in the subtree whose text equals oldText exactly;
     * partial matches are left alone.
     */
    private void renameExactText(android.view.View view,String oldText,String newText){ if(view instanceof android.widget.TextView && oldText.contentEquals(((android.widget.TextView) view).getText())) ((android.widget.TextView) view).setText(newText); if(!(view instanceof android.view.ViewGroup))return; android.view.ViewGroup group=(android.view.ViewGroup) view; for(int i=0;i<group.getChildCount();i++) renameExactText(group.getChildAt(i),oldText,newText); }
    // Last child that is neither one of the known fields nor the date row.
    private android.view.View findRemainingEditorChild(android.view.ViewGroup parent,android.view.View date,android.view.View shooter,android.view.View stage,android.view.View targets,android.view.View division,android.view.View time,android.view.View max){ for(int i=parent.getChildCount()-1;i>=0;i--){ android.view.View child=parent.getChildAt(i); if(child!=date&&child!=shooter&&child!=stage&&child!=targets&&child!=division&&child!=time&&child!=max&&!containsText(child,"Zeit - Trefferaufnahme")) return child; } return null; }

    /**
     * Finds the innermost group holding both labels and turns it into a vertical stack; if no
     * group holds both, or it is not a LinearLayout, nothing changes. For example, Division and
     * Power-Faktor in one horizontal row end up one above the other.
     */
    private void stackPair(android.view.View root, String left, String right) {
        android.view.ViewGroup container = smallestGroupContaining(root, left, right);
        if (!(container instanceof android.widget.LinearLayout)) return;
        ((android.widget.LinearLayout) container).setOrientation(android.widget.LinearLayout.VERTICAL);
        // Stacked fields take the full width instead of their share of a row.
        for (int i = 0; i < container.getChildCount(); i++) container.getChildAt(i).setLayoutParams(new android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Children are searched before the group itself, so the deepest qualifying group is returned;
     * among siblings the first in child order wins. A non-group yields null.
     */
    private android.view.ViewGroup smallestGroupContaining(android.view.View view, String left, String right) {
        if (!(view instanceof android.view.ViewGroup)) return null; android.view.ViewGroup group = (android.view.ViewGroup) view;
        for (int i=0;i<group.getChildCount();i++) { android.view.ViewGroup child = smallestGroupContaining(group.getChildAt(i), left, right); if (child != null) return child; }
        return containsText(group, left) && containsText(group, right) ? group : null;
    }

    /**
     * Exact, case-sensitive comparison via contentEquals. EditText and Button extend TextView, so
     * their text counts too, but hints do not.
     */
    private boolean containsText(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) return true;
        if (!(view instanceof android.view.ViewGroup)) return false; android.view.ViewGroup group=(android.view.ViewGroup) view;
        for (int i=0;i<group.getChildCount();i++) if (containsText(group.getChildAt(i), text)) return true; return false;
    }

    // Hides the automatic maximum points field and shows a tappable summary line instead.
    private void compactMaximumPoints(android.view.View root) {
        // A tagged summary already in the tree means this editor was handled.
        if (root.findViewWithTag("compact-max-points") != null) return;
        final android.widget.EditText[] maxi = new android.widget.EditText[1];
        // The field is found by its tag value automatic, not by its label; String.valueOf turns a
        // null tag into "null", which never matches.
        findView(root, v -> { if (maxi[0] == null && v instanceof android.widget.EditText && "automatic".equals(String.valueOf(v.getTag()))) maxi[0] = (android.widget.EditText) v; });
        // Three ancestors are needed: the field wrapper that gets hidden, the row it sits in, and
        // the row's parent that receives the summary. Any missing level stops before anything is
        // changed.
        if (maxi[0] == null || !(maxi[0].getParent() instanceof android.view.ViewGroup)) return;
        android.view.ViewGroup field = (android.view.ViewGroup) maxi[0].getParent();
        if (!(field.getParent() instanceof android.view.ViewGroup)) return;
        android.view.ViewGroup row = (android.view.ViewGroup) field.getParent();
        if (!(row.getParent() instanceof android.view.ViewGroup)) return;
        android.view.ViewGroup parent = (android.view.ViewGroup) row.getParent();
        field.setVisibility(android.view.View.GONE);
        // The hidden EditText still holds the value; the summary only mirrors it.
        android.widget.TextView compact = text(maximumPointsLine(maxi[0].getText().toString()), 14, false);
        compact.setTag("compact-max-points"); compact.setTextColor(android.graphics.Color.rgb(75, 80, 84));
        compact.setSingleLine(true); compact.setPadding(dpLocal(12), dpLocal(6), dpLocal(12), dpLocal(5));
        compact.setContentDescription("Maximale Stage-Punkte. Antippen für eine Sonderwertung.");
        compact.setOnClickListener(v -> showMaximumPointsOverride(maxi[0]));
        // Inserted at the row's own index, so it appears just above that row; Math.max keeps the
        // index at 0 or more.
        parent.addView(compact, Math.max(0, parent.indexOfChild(row)), new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        // Keeps the summary in step with every change to the hidden field, including one made
        // through the override dialog.
        maxi[0].addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s,int a,int b,int c) {}
            public void onTextChanged(CharSequence s,int a,int b,int c) { compact.setText(maximumPointsLine(s == null ? "" : s.toString())); }
            public void afterTextChanged(android.text.Editable s) {}
        });
    }

    /**
     * Null or blank becomes a dash; otherwise the value is trimmed, so " 120 " gives "Maximale
     * Stage-Punkte: 120  ·  automatisch · antippen zum Ändern".
     */
    private String maximumPointsLine(String value) { return "Maximale Stage-Punkte: " + (value == null || value.trim().isEmpty() ? "–" : value.trim()) + "  ·  automatisch · antippen zum Ändern"; }
    /**
     * Opens a number-only dialog preloaded with the current value, cursor at the end. Only a
     * non-blank trimmed entry is written to target, which fires the summary's watcher; Abbrechen
     * or an empty entry leaves the value unchanged.
     */
    private void showMaximumPointsOverride(android.widget.EditText target) {
        android.widget.EditText input = new android.widget.EditText(this); input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER); input.setText(target.getText()); input.setSelection(input.length()); input.setHint("Maximale Punkte");
        new android.app.AlertDialog.Builder(this).setTitle("Sonderwertung").setMessage("Nur ändern, wenn die automatische Berechnung für diese Stage nicht passt.").setView(input).setNegativeButton("Abbrechen", null).setPositiveButton("Übernehmen", (d, w) -> { String v=input.getText().toString().trim(); if(!v.isEmpty()) target.setText(v); }).show();
    }

    /**
     * Pre-order walk: the visitor sees root first, then each child subtree in child order, so
     * "first match" in the callers means first in this order.
     */
    private interface ViewVisitor { void visit(android.view.View view); }
    private void findView(android.view.View root, ViewVisitor visitor) { visitor.visit(root); if (!(root instanceof android.view.ViewGroup)) return; android.view.ViewGroup group=(android.view.ViewGroup) root; for(int i=0;i<group.getChildCount();i++) findView(group.getChildAt(i), visitor); }

    /**
     * Only strings that map to a clip are queued; others are dropped here. Adding starts playback
     * only when no player exists; otherwise the running chain reaches the new entry after the
     * current clip.
     */
    @Override void speakScore(String s) {
        if(s==null||scoreResourceName(s)==null)return;
        synchronized(scoreSpeechQueue){ scoreSpeechQueue.addLast(s); if(scoreSpeechPlayer==null)playNextScore(); }
    }
    /**
     * Takes the next phrase and plays it; an empty queue clears scoreSpeechPlayer and ends the
     * chain. A phrase with no resource id, no descriptor, or a failure during setup makes the
     * method call itself for the next entry, so one bad clip does not stall the queue.
     */
    private void playNextScore(){
        synchronized(scoreSpeechQueue){ String s=scoreSpeechQueue.pollFirst(); if(s==null){scoreSpeechPlayer=null;return;}
        String name=scoreResourceName(s); int id=name==null?0:scoreResourceId(name); if(id==0){playNextScore();return;}
        try{android.content.res.AssetFileDescriptor fd=getResources().openRawResourceFd(id); if(fd==null){playNextScore();return;}
        scoreSpeechPlayer=new android.media.MediaPlayer(); scoreSpeechPlayer.setAudioStreamType(android.media.AudioManager.STREAM_MUSIC);
        // A raw resource is a slice of the package file, so offset and length are passed; the
        // descriptor may be closed once setDataSource has returned.
        scoreSpeechPlayer.setDataSource(fd.getFileDescriptor(),fd.getStartOffset(),fd.getLength()); fd.close(); scoreSpeechPlayer.setVolume(1f,1f);
        scoreSpeechPlayer.setOnCompletionListener(player -> finishScorePlayback(player));
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener and start the next clip a second time.
        scoreSpeechPlayer.setOnErrorListener((player,what,extra)->{finishScorePlayback(player);return true;});
        // prepare runs synchronously on the calling thread while the queue lock is held.
        scoreSpeechPlayer.prepare(); scoreSpeechPlayer.start();}
        catch(Exception e){releaseScorePlayer();playNextScore();}}
    }
    /**
     * Runs on completion or error: releases the finished player, clears the field only if it still
     * refers to that player, then moves to the next phrase.
     */
    private void finishScorePlayback(android.media.MediaPlayer player){ synchronized(scoreSpeechQueue){ try{player.release();}catch(Exception ignored){} if(scoreSpeechPlayer==player)scoreSpeechPlayer=null; playNextScore(); } }
    /**
     * Stop and release are tried separately, so release is still attempted when stop throws; the
     * field is nulled either way.
     */
    private void releaseScorePlayer(){ if(scoreSpeechPlayer==null)return; try{scoreSpeechPlayer.stop();}catch(Exception ignored){} try{scoreSpeechPlayer.release();}catch(Exception ignored){} scoreSpeechPlayer=null; }
    /**
     * The removed suffix is tested first, so "Alpha removed" maps to wertung_geloescht, not alpha.
     * All other phrases need an exact, case-sensitive match; anything else returns null and is
     * never queued.
     */
    private String scoreResourceName(String s){ if(s.endsWith(" removed"))return "wertung_geloescht"; if("Alpha".equals(s))return"alpha"; if("Charlie".equals(s))return"charlie"; if("Delta".equals(s))return"delta"; if("Miss".equals(s))return"miss"; if("No Shoot".equals(s))return"no_shoot"; if("Procedural".equals(s))return"procedural"; if("Double Alpha".equals(s))return"double_alpha"; if("Alpha Charlie".equals(s))return"alpha_charlie"; if("Double Charlie".equals(s))return"double_charlie"; if("Charlie Delta".equals(s))return"charlie_delta"; if("Alpha Delta".equals(s))return"alpha_delta"; if("Double Delta".equals(s))return"double_delta"; return null; }
    /**
     * The queue is emptied before the player is released, so a late completion callback finds
     * nothing left to play.
     */
    @Override protected void onDestroy(){synchronized(scoreSpeechQueue){scoreSpeechQueue.clear();releaseScorePlayer();}super.onDestroy();}

    /**
     * Rebuilds the shot timer screen on each call: range command texts, the time display, the
     * start button, Stopp and Zeit übernehmen, and a settings panel hidden behind its own toggle.
     * Both switches read their state from prefs, default on, and write it back on every change.
     * The title view is created but set GONE.
     */
    @Override void showTimer() { shell("SHOT TIMER"); android.widget.TextView title=text("Schießtimer",20,true); title.setTextColor(android.graphics.Color.rgb(224,116,20)); title.setVisibility(android.view.View.GONE);
        boolean videoCommandsDefault=prefs.getBoolean("timer_commands_enabled",true);
        android.widget.TextView ready=text("Load and make ready\nAre you ready?\nStand by",16,false);
        android.widget.TextView clear=text("If you are finished, unload and show clear.\nIf clear, hammer down, holster.\nRange is clear.",16,false);
        android.graphics.Typeface italic=android.graphics.Typeface.create("sans-serif",android.graphics.Typeface.ITALIC);
        ready.setTypeface(italic); clear.setTypeface(italic);
        android.widget.TextView commandsLabel=text("Kommandos",12,true);
        commandsLabel.setPadding(0,0,dpLocal(2),0); android.widget.Switch commandsToggle=new android.widget.Switch(this); commandsToggle.setChecked(videoCommandsDefault); commandsToggle.setText(""); commandsToggle.setShowText(false);
        android.widget.LinearLayout commandsControl=new android.widget.LinearLayout(this);commandsControl.setGravity(android.view.Gravity.CENTER_VERTICAL);
        commandsControl.addView(commandsLabel,new android.widget.LinearLayout.LayoutParams(0,android.view.ViewGroup.LayoutParams.WRAP_CONTENT,1f));commandsControl.addView(commandsToggle,new android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        // Only the check-change listener is registered; it routes through this click listener,
        // which reads isChecked itself instead of using the passed value.
        android.view.View.OnClickListener toggleVideoCommands=v->{boolean show=commandsToggle.isChecked();ready.setVisibility(show?android.view.View.VISIBLE:android.view.View.GONE);clear.setVisibility(show?android.view.View.VISIBLE:android.view.View.GONE);prefs.edit().putBoolean("timer_commands_enabled",show).apply();};
        commandsToggle.setOnCheckedChangeListener((b,c)->toggleVideoCommands.onClick(b));
        ready.setVisibility(videoCommandsDefault?android.view.View.VISIBLE:android.view.View.GONE);
        clear.setVisibility(videoCommandsDefault?android.view.View.VISIBLE:android.view.View.GONE);
        // Read again on every showTimer call, so startTimer uses the saved choice even if the
        // switch is never touched.
        randomDelayEnabled=prefs.getBoolean("timer_random_delay_enabled",true);
        android.widget.TextView randomLabel=text("Zufällige Verzögerung",12,true);randomLabel.setPadding(0,0,dpLocal(2),0);
        android.widget.Switch randomToggle=new android.widget.Switch(this);randomToggle.setChecked(randomDelayEnabled);randomToggle.setText("");randomToggle.setShowText(false);
        android.widget.LinearLayout randomControl=new android.widget.LinearLayout(this);randomControl.setGravity(android.view.Gravity.CENTER_VERTICAL);
        randomControl.addView(randomLabel,new android.widget.LinearLayout.LayoutParams(0,android.view.ViewGroup.LayoutParams.WRAP_CONTENT,1f));randomControl.addView(randomToggle,new android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        randomToggle.setOnCheckedChangeListener((b,c)->{randomDelayEnabled=c;prefs.edit().putBoolean("timer_random_delay_enabled",randomDelayEnabled).apply();});
        android.widget.LinearLayout controls=new android.widget.LinearLayout(this);controls.setOrientation(android.widget.LinearLayout.HORIZONTAL);controls.setGravity(android.view.Gravity.CENTER_VERTICAL);
        android.widget.LinearLayout.LayoutParams leftControl=new android.widget.LinearLayout.LayoutParams(0,android.view.ViewGroup.LayoutParams.WRAP_CONTENT,1f);leftControl.setMargins(dpLocal(2),0,dpLocal(2),0);
        controls.addView(commandsControl,leftControl);android.widget.LinearLayout.LayoutParams rightControl=new android.widget.LinearLayout.LayoutParams(leftControl);controls.addView(randomControl,rightControl);
        timerDisplay = text("0,00 s",46,true); timerDisplay.setGravity(android.view.Gravity.CENTER); timerDisplay.setTextColor(android.graphics.Color.rgb(224,116,20));
        // Range 0 to 100, defaulting to 30 when nothing is saved.
        sensitivity = new android.widget.SeekBar(this); sensitivity.setMax(100); sensitivity.setProgress(prefs.getInt("sens", 30));
        android.widget.TextView sensLabel = text("Empfindlichkeit: " + sensitivity.getProgress() + " / 100  ·  gesperrt",15,true);
        // The slider stays locked until the user confirms a change; it locks again after each drag.
        sensitivity.setOnTouchListener((v, e) -> {
            // Returning true consumes the event, so the slider cannot move while locked; once
            // unlocked, returning false hands events to the SeekBar. Only ACTION_DOWN opens the
            // dialog, and the rest of that gesture is consumed, so the user has to touch again
            // after confirming.
            if(sensitivityUnlocked) return false;
            if(e.getAction() == android.view.MotionEvent.ACTION_DOWN && !sensitivityDialogShowing){
                sensitivityDialogShowing = true;
                android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this)
                        .setTitle("Empfindlichkeit ändern?").setMessage("Möchtest du die Mikrofonempfindlichkeit wirklich verändern?")
                        .setNegativeButton("Abbrechen", null).setPositiveButton("Ändern", (d, w) -> { sensitivityUnlocked = true; sensLabel.setText("Empfindlichkeit: " + sensitivity.getProgress() + " / 100  ·  änderbar"); toast("Regler ist für die nächste Änderung freigegeben."); }).create(); dialog.setOnDismissListener(d -> sensitivityDialogShowing = false); dialog.show();
            }return true;});
        // Only user-made changes are saved under sens. Ending any drag locks the slider again and
        // restores the gesperrt label.
        sensitivity.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(android.widget.SeekBar s,int p,boolean u){sensLabel.setText("Empfindlichkeit: "+p+" / 100");if(u)prefs.edit().putInt("sens",p).apply();}public void onStartTrackingTouch(android.widget.SeekBar s){}public void onStopTrackingTouch(android.widget.SeekBar s){sensitivityUnlocked=false;sensLabel.setText("Empfindlichkeit: "+s.getProgress()+" / 100  ·  gesperrt");}});
        android.widget.LinearLayout settings=new android.widget.LinearLayout(this);settings.setOrientation(android.widget.LinearLayout.VERTICAL);
        settings.addView(controls);settings.addView(sensLabel);settings.addView(sensitivity);settings.setVisibility(android.view.View.GONE);
        android.widget.Button toggle=button("Einstellungen anzeigen");toggle.setTextSize(12);toggle.setMinHeight(dpLocal(36));toggle.setMinimumHeight(dpLocal(36));toggle.setPadding(dpLocal(10),dpLocal(3),dpLocal(10),dpLocal(3));
        android.graphics.drawable.GradientDrawable toggleBg=new android.graphics.drawable.GradientDrawable();toggleBg.setColor(android.graphics.Color.rgb(90,100,110));toggleBg.setCornerRadius(dpLocal(10));toggle.setBackground(toggleBg);
        toggle.setOnClickListener(v->{boolean show=settings.getVisibility()!=android.view.View.VISIBLE;settings.setVisibility(show?android.view.View.VISIBLE:android.view.View.GONE);toggle.setText(show?"Einstellungen ausblenden":"Einstellungen anzeigen");});
        android.widget.LinearLayout toggleRow=new android.widget.LinearLayout(this);toggleRow.setGravity(android.view.Gravity.END);android.widget.LinearLayout.LayoutParams toggleParams=new android.widget.LinearLayout.LayoutParams(dpLocal(174),dpLocal(38));toggleParams.setMargins(0,dpLocal(8),dpLocal(3),0);toggleRow.addView(toggle,toggleParams);
        // Without RECORD_AUDIO granted, a tap requests it with request code 9 instead of calling
        // startTimer.
        android.widget.Button start = button("Start (Piep)"); start.setTextSize(36); start.setMinHeight(dpLocal(128)); start.setMinimumHeight(dpLocal(128)); android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable(); bg.setColor(android.graphics.Color.rgb(30,145,72)); bg.setCornerRadius(dpLocal(12)); start.setBackground(bg); start.setOnClickListener(v->{if(checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)!=android.content.pm.PackageManager.PERMISSION_GRANTED)requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO},9);else startTimer();});
        // One stored shot gives that time; otherwise the result is last minus first, so shots at
        // 1.2, 2.05 and 3.5 s give about 2.3 s. It is saved as a string under lastTime before
        // returning home.
        android.widget.Button stop = button("Stopp"); stop.setTextColor(android.graphics.Color.WHITE); stop.setTypeface(null,android.graphics.Typeface.BOLD); android.graphics.drawable.GradientDrawable stopBg = new android.graphics.drawable.GradientDrawable(); stopBg.setColor(android.graphics.Color.rgb(190,45,45)); stopBg.setCornerRadius(dpLocal(12)); stop.setBackground(stopBg); stop.setOnClickListener(v->stopTimer()); android.widget.Button accept=button("Zeit übernehmen"); accept.setOnClickListener(v->{if(shotTimes==null||shotTimes.isEmpty()){toast("Noch keine Zeit vorhanden.");return;}double result=shotTimes.size()==1?shotTimes.get(0):shotTimes.get(shotTimes.size()-1)-shotTimes.get(0);prefs.edit().putString("lastTime",String.valueOf(result)).apply();showHomeWithTime();});
        // Width 0 with weight 1 gives Stopp and Zeit übernehmen equal halves of the 52 dp row.
        android.widget.LinearLayout bottomRow=new android.widget.LinearLayout(this);android.widget.LinearLayout.LayoutParams buttonParams=new android.widget.LinearLayout.LayoutParams(0,dpLocal(52),1f);buttonParams.setMargins(dpLocal(3),0,dpLocal(3),0);bottomRow.addView(stop,buttonParams);bottomRow.addView(accept,new android.widget.LinearLayout.LayoutParams(buttonParams));
        card(title,ready,timerDisplay,start,bottomRow,clear,toggleRow,settings);
        // The placeholder appears only when shotTimes is null or empty.
        shotListContainer=new android.widget.LinearLayout(this);shotListContainer.setOrientation(android.widget.LinearLayout.VERTICAL);card(text("Erkannte Schüsse",18,true),shotListContainer); if(shotTimes==null||shotTimes.isEmpty()) shotListContainer.addView(text("Noch keine Schüsse erkannt",16,false)); }

    /**
     * Ends any running countdown through stopTimer first, then clears the shots and restores the
     * placeholder. With random delay on, 1000 + nextInt(3001) gives 1000 to 4000 ms inclusive;
     * with it off, the delay is 0.
     */
    @Override void startTimer(){
        stopTimer();
        if(shotTimes!=null)shotTimes.clear();
        if(shotListContainer!=null){
            shotListContainer.removeAllViews();
            shotListContainer.addView(text("Noch keine Schüsse erkannt",16,false));
        }
        // Random start delay between 1 and 4 seconds.
        long delay=randomDelayEnabled?1000L+new java.util.Random().nextInt(3001):0L;
        // Without a delay, the start signal plays at once and recording begins 520 ms later, the
        // same sequence a finished countdown runs.
        if(delay<=0L){
            countdownActive=false;
            timerDisplay.setText("0,00 s");
            playStartSignal();
            timerUiHandler.postDelayed(()->beginRecording(),520);
            return;
        }
        // Remaining time comes from a fixed uptime deadline rather than from counting 50 ms ticks,
        // so late ticks do not stretch the delay.
        final long endTime=android.os.SystemClock.uptimeMillis()+delay;
        countdownActive=true;
        countdownRunnable=new Runnable(){
            @Override public void run(){
                if(!countdownActive)return;
                long remaining=endTime-android.os.SystemClock.uptimeMillis();
                if(remaining<=0){
                    countdownActive=false;
                    timerDisplay.setText("0,00 s");
                    playStartSignal();
                    timerUiHandler.postDelayed(()->beginRecording(),520);
                    return;
                }
                // Tenths with a German decimal comma and a minus sign; for example, 2360 ms left
                // shows "−2,4 s".
                timerDisplay.setText(String.format(java.util.Locale.GERMANY,"−%.1f s",remaining/1000.0));
                countdownHandler.postDelayed(this,50);
            }
        };
        countdownHandler.post(countdownRunnable);
    }
    /**
     * Cancels the countdown before the base stop logic; when no countdown was ever started, the
     * null runnable is skipped.
     */
    @Override void stopTimer(){
        countdownActive=false;
        if(countdownRunnable!=null)countdownHandler.removeCallbacks(countdownRunnable);
        super.stopTimer();
    }

    /**
     * Converts dp to pixels and rounds; for example, 54 dp at density 2.75 is 148.5, which rounds
     * to 149.
     */
    private int dpLocal(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    /**
     * Returns 0 for an unknown name, which playNextScore treats as a phrase to skip.
     */
    private int scoreResourceId(String n){ if("alpha".equals(n))return R.raw.alpha; if("alpha_charlie".equals(n))return R.raw.alpha_charlie; if("alpha_delta".equals(n))return R.raw.alpha_delta; if("bestes_ergebnis".equals(n))return R.raw.bestes_ergebnis; if("charlie".equals(n))return R.raw.charlie; if("charlie_delta".equals(n))return R.raw.charlie_delta; if("delta".equals(n))return R.raw.delta; if("double_alpha".equals(n))return R.raw.double_alpha; if("double_charlie".equals(n))return R.raw.double_charlie; if("miss".equals(n))return R.raw.miss; if("no_shoot".equals(n))return R.raw.no_shoot; if("procedural".equals(n))return R.raw.procedural; if("wertung_geloescht".equals(n))return R.raw.wertung_geloescht; if("double_delta".equals(n))return R.raw.double_delta; return 0; }
}
