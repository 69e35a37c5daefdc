package de.ixdavo.ipsctrainer;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

/**
 * Click handler that forwards the form views, the shared flags and names arrays, the list and a
 * fixed index to the activity.
 */
public final class MainActivityCounterClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public final AutoCompleteTextView autoCompleteView;

    public final EditText text;

    public final EditText text1;

    public final EditText text2;

    public final Spinner spinner;

    public final Spinner spinner1;

    public final Spinner spinner2;

    public final Spinner spinner3;

    public final boolean[] flags;

    public final String[] names;

    public final ArrayList list;

    /**
     * Captured once in the constructor, so each listener instance refers to a single position.
     */
    public final int index;

    public MainActivityCounterClickListener(
            MainActivity activity,
            AutoCompleteTextView autoCompleteView,
            EditText text,
            EditText text1,
            EditText text2,
            Spinner spinner,
            Spinner spinner1,
            Spinner spinner2,
            Spinner spinner3,
            boolean[] flags,
            String[] names,
            ArrayList list,
            int index
    ) {
        this.activity = activity;
        this.autoCompleteView = autoCompleteView;
        this.text = text;
        this.text1 = text1;
        this.text2 = text2;
        this.spinner = spinner;
        this.spinner1 = spinner1;
        this.spinner2 = spinner2;
        this.spinner3 = spinner3;
        this.flags = flags;
        this.names = names;
        this.list = list;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        // The four spinners are adjacent and have the same type, so swapping any of them would
        // still compile.
        activity._lambda$29$de_ixdavo_ipsctrainer_MainActivity(autoCompleteView, text, text1, text2, spinner, spinner1, spinner2, spinner3, flags, names, list, index, view);
    }
}
