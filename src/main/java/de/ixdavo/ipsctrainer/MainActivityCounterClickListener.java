/*
 * Holds the editor form views, the flags and names arrays, the score list and an index captured at
 * construction. On each click it passes them, with the clicked view, to askDqReason, and reads
 * none of the values itself.
 */
package de.ixdavo.ipsctrainer;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

/**
 * Click handler of the DQ button that forwards the form views, the shared flags and names arrays,
 * the score entries and a fixed index to the activity.
 */
public final class MainActivityCounterClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public final AutoCompleteTextView shooterField;

    public final EditText stageField;

    public final EditText timeField;

    public final EditText maxField;

    public final Spinner targetsSpinner;

    public final Spinner hitsSpinner;

    public final Spinner discSpinner;

    public final Spinner powerSpinner;

    public final boolean[] flags;

    public final String[] names;

    public final ArrayList scoreEntries;

    public final int index;

    /**
     * The parameter order differs from MainActivityConfirmClickListener, because the four spinners
     * come right after the text fields here. Several parameters share a type, so a swapped
     * argument still compiles.
     */
    public MainActivityCounterClickListener(
            MainActivity activity,
            AutoCompleteTextView shooterField,
            EditText stageField,
            EditText timeField,
            EditText maxField,
            Spinner targetsSpinner,
            Spinner hitsSpinner,
            Spinner discSpinner,
            Spinner powerSpinner,
            boolean[] flags,
            String[] names,
            ArrayList scoreEntries,
            int index
    ) {
        this.activity = activity;
        this.shooterField = shooterField;
        this.stageField = stageField;
        this.timeField = timeField;
        this.maxField = maxField;
        this.targetsSpinner = targetsSpinner;
        this.hitsSpinner = hitsSpinner;
        this.discSpinner = discSpinner;
        this.powerSpinner = powerSpinner;
        this.flags = flags;
        this.names = names;
        this.scoreEntries = scoreEntries;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        // The arguments follow the constructor order, so the order of the constructor and of
        // askDqReason must be kept in step.
        activity.askDqReason(shooterField, stageField, timeField, maxField, targetsSpinner, hitsSpinner, discSpinner, powerSpinner, flags, names, scoreEntries, index, view);
    }
}
