package de.ixdavo.ipsctrainer;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Click handler that sends the five text fields, the spinner and the clicked view to the activity.
 */
public final class MainActivityEntryClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public final EditText text;

    public final EditText text1;

    public final EditText text2;

    public final Spinner spinner;

    public final EditText text3;

    public final EditText text4;

    public MainActivityEntryClickListener(
            MainActivity activity,
            EditText text,
            EditText text1,
            EditText text2,
            Spinner spinner,
            EditText text3,
            EditText text4
    ) {
        this.activity = activity;
        this.text = text;
        this.text1 = text1;
        this.text2 = text2;
        this.spinner = spinner;
        this.text3 = text3;
        this.text4 = text4;
    }

    @Override
    public final void onClick(View view) {
        // The activity method expects this exact argument order, with the clicked view last.
        activity._lambda$104$de_ixdavo_ipsctrainer_MainActivity(text, text1, text2, spinner, text3, text4, view);
    }
}
