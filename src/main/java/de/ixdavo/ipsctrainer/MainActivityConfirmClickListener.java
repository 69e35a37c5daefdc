/*
 * Captures the run editor's views, the flags and names arrays, the score list, six counter boxes
 * and an index at construction. Each click passes all of them, plus the clicked view, to
 * saveEditorRun, and the activity does the reading and saving there.
 */
package de.ixdavo.ipsctrainer;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

/**
 * Click handler of the run's save button that holds references to the form views, the shared flags
 * and names arrays, the score entries, the six counter boxes and an index, and forwards them all to
 * the activity.
 */
public final class MainActivityConfirmClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public final AutoCompleteTextView shooterField;

    public final EditText stageField;

    public final EditText timeField;

    public final EditText maxField;

    /**
     * The arrays are held by reference, so whatever was written into them before the click is what
     * saveEditorRun receives.
     */
    public final boolean[] flags;

    public final String[] names;

    /**
     * Raw ArrayList held by reference, so the activity sees its current contents on each click.
     */
    public final ArrayList scoreEntries;

    public final Spinner targetsSpinner;

    public final Spinner hitsSpinner;

    public final MainActivity.CounterBox alphaBox;

    public final MainActivity.CounterBox charlieBox;

    public final MainActivity.CounterBox deltaBox;

    public final MainActivity.CounterBox missBox;

    public final MainActivity.CounterBox noShootBox;

    public final MainActivity.CounterBox proceduralBox;

    public final Spinner discSpinner;

    /**
     * The index is fixed when the listener is built, and every click passes that same value.
     */
    public final int index;

    public final Spinner powerSpinner;

    /**
     * Many parameters share a type (spinners, text fields, counter boxes), so a swapped argument
     * still compiles. The order here must match the call sites and the saveEditorRun signature,
     * including powerSpinner coming after index.
     */
    public MainActivityConfirmClickListener(
            MainActivity activity,
            AutoCompleteTextView shooterField,
            EditText stageField,
            EditText timeField,
            EditText maxField,
            boolean[] flags,
            String[] names,
            ArrayList scoreEntries,
            Spinner targetsSpinner,
            Spinner hitsSpinner,
            MainActivity.CounterBox alphaBox,
            MainActivity.CounterBox charlieBox,
            MainActivity.CounterBox deltaBox,
            MainActivity.CounterBox missBox,
            MainActivity.CounterBox noShootBox,
            MainActivity.CounterBox proceduralBox,
            Spinner discSpinner,
            int index,
            Spinner powerSpinner
    ) {
        this.activity = activity;
        this.shooterField = shooterField;
        this.stageField = stageField;
        this.timeField = timeField;
        this.maxField = maxField;
        this.flags = flags;
        this.names = names;
        this.scoreEntries = scoreEntries;
        this.targetsSpinner = targetsSpinner;
        this.hitsSpinner = hitsSpinner;
        this.alphaBox = alphaBox;
        this.charlieBox = charlieBox;
        this.deltaBox = deltaBox;
        this.missBox = missBox;
        this.noShootBox = noShootBox;
        this.proceduralBox = proceduralBox;
        this.discSpinner = discSpinner;
        this.index = index;
        this.powerSpinner = powerSpinner;
    }

    @Override
    public final void onClick(View view) {
        activity.saveEditorRun(shooterField, stageField, timeField, maxField, flags, names, scoreEntries, targetsSpinner, hitsSpinner, alphaBox, charlieBox, deltaBox, missBox, noShootBox, proceduralBox, discSpinner, index, powerSpinner, view);
    }
}
