package de.ixdavo.ipsctrainer;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

/**
 * Click handler that holds references to the form views, the shared flags and names arrays, the
 * list, the six counter boxes and an index, and forwards them all to the activity.
 */
public final class MainActivityConfirmClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public final AutoCompleteTextView autoCompleteView;

    public final EditText text;

    public final EditText text1;

    public final EditText text2;

    /**
     * The flags and names arrays are held by reference, so writes made to them elsewhere are seen
     * when the click fires.
     */
    public final boolean[] flags;

    public final String[] names;

    public final ArrayList list;

    public final Spinner spinner;

    public final Spinner spinner1;

    public final MainActivity.CounterBox box;

    public final MainActivity.CounterBox box1;

    public final MainActivity.CounterBox box2;

    public final MainActivity.CounterBox box3;

    public final MainActivity.CounterBox box4;

    public final MainActivity.CounterBox box5;

    public final Spinner spinner2;

    /**
     * Fixed when the listener is created. The same listener always passes the same index.
     */
    public final int index;

    public final Spinner spinner3;

    public MainActivityConfirmClickListener(
            MainActivity activity,
            AutoCompleteTextView autoCompleteView,
            EditText text,
            EditText text1,
            EditText text2,
            boolean[] flags,
            String[] names,
            ArrayList list,
            Spinner spinner,
            Spinner spinner1,
            MainActivity.CounterBox box,
            MainActivity.CounterBox box1,
            MainActivity.CounterBox box2,
            MainActivity.CounterBox box3,
            MainActivity.CounterBox box4,
            MainActivity.CounterBox box5,
            Spinner spinner2,
            int index,
            Spinner spinner3
    ) {
        this.activity = activity;
        this.autoCompleteView = autoCompleteView;
        this.text = text;
        this.text1 = text1;
        this.text2 = text2;
        this.flags = flags;
        this.names = names;
        this.list = list;
        this.spinner = spinner;
        this.spinner1 = spinner1;
        this.box = box;
        this.box1 = box1;
        this.box2 = box2;
        this.box3 = box3;
        this.box4 = box4;
        this.box5 = box5;
        this.spinner2 = spinner2;
        this.index = index;
        this.spinner3 = spinner3;
    }

    @Override
    public final void onClick(View view) {
        // Nineteen arguments followed by the view. The order must match the activity method
        // exactly, because several of them share a type and a mix-up would still compile.
        activity._lambda$41$de_ixdavo_ipsctrainer_MainActivity(autoCompleteView, text, text1, text2, flags, names, list, spinner, spinner1, box, box1, box2, box3, box4, box5, spinner2, index, spinner3, view);
    }
}
