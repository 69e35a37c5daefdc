/*
 * Captures the editor's shooter, stage, time and max fields and four spinners, and on each run()
 * passes them to the activity's fillEditorForm. It reads and writes nothing itself, so every run
 * works on the same views.
 */
package de.ixdavo.ipsctrainer;

import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Runnable that fills the editor form; it forwards an autocomplete field, two text fields and four
 * spinners to the activity when it runs.
 */
public final class MainActivityUpdateRunnable implements Runnable {

    public final MainActivity activity;

    public final AutoCompleteTextView shooterField;

    public final EditText stageField;

    public final Spinner targetsSpinner;

    public final EditText timeField;

    public final Spinner hitsSpinner;

    public final Spinner discSpinner;

    public final Spinner powerSpinner;

    public final EditText maxField;

    /**
     * Spinners and text fields are interleaved here (targets after stage, time after targets),
     * matching fillEditorForm. Same-typed arguments can be swapped without a compile error.
     */
    public MainActivityUpdateRunnable(
            MainActivity activity,
            AutoCompleteTextView shooterField,
            EditText stageField,
            Spinner targetsSpinner,
            EditText timeField,
            Spinner hitsSpinner,
            Spinner discSpinner,
            Spinner powerSpinner,
            EditText maxField
    ) {
        this.activity = activity;
        this.shooterField = shooterField;
        this.stageField = stageField;
        this.targetsSpinner = targetsSpinner;
        this.timeField = timeField;
        this.hitsSpinner = hitsSpinner;
        this.discSpinner = discSpinner;
        this.powerSpinner = powerSpinner;
        this.maxField = maxField;
    }

    @Override
    public final void run() {
        activity.fillEditorForm(shooterField, stageField, targetsSpinner, timeField, hitsSpinner, discSpinner, powerSpinner, maxField);
    }
}
