package de.ixdavo.ipsctrainer;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Click handler that forwards five text fields, a spinner and a checkbox to the activity.
 */
public final class MainActivityCheckClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public final EditText text;

    public final EditText text1;

    public final Spinner spinner;

    public final EditText text2;

    public final EditText text3;

    public final CheckBox checkBox;

    public final EditText text4;

    public MainActivityCheckClickListener(
            MainActivity activity,
            EditText text,
            EditText text1,
            Spinner spinner,
            EditText text2,
            EditText text3,
            CheckBox checkBox,
            EditText text4
    ) {
        this.activity = activity;
        this.text = text;
        this.text1 = text1;
        this.spinner = spinner;
        this.text2 = text2;
        this.text3 = text3;
        this.checkBox = checkBox;
        this.text4 = text4;
    }

    @Override
    public final void onClick(View view) {
        // The argument order interleaves the text fields with the spinner and the checkbox. It
        // must match the activity method.
        activity._lambda$123$de_ixdavo_ipsctrainer_MainActivity(text, text1, spinner, text2, text3, checkBox, text4, view);
    }
}
