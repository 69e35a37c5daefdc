package de.ixdavo.ipsctrainer;

import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Runnable that forwards an autocomplete field, two text fields and four spinners to the activity
 * when it runs.
 */
public final class MainActivityUpdateRunnable implements Runnable {

    public final MainActivity activity;

    public final AutoCompleteTextView autoCompleteView;

    public final EditText text;

    public final Spinner spinner;

    public final EditText text1;

    public final Spinner spinner1;

    public final Spinner spinner2;

    public final Spinner spinner3;

    public final EditText text2;

    public MainActivityUpdateRunnable(
            MainActivity activity,
            AutoCompleteTextView autoCompleteView,
            EditText text,
            Spinner spinner,
            EditText text1,
            Spinner spinner1,
            Spinner spinner2,
            Spinner spinner3,
            EditText text2
    ) {
        this.activity = activity;
        this.autoCompleteView = autoCompleteView;
        this.text = text;
        this.spinner = spinner;
        this.text1 = text1;
        this.spinner1 = spinner1;
        this.spinner2 = spinner2;
        this.spinner3 = spinner3;
        this.text2 = text2;
    }

    @Override
    public final void run() {
        // The parameter order mixes spinners and text fields. Any change to the activity method's
        // signature must be matched here.
        activity._lambda$38$de_ixdavo_ipsctrainer_MainActivity(autoCompleteView, text, spinner, text1, spinner1, spinner2, spinner3, text2);
    }
}
