package de.ixdavo.ipsctrainer;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

/**
 * Runnable that hands the captured layout, text field and four spinners back to the activity. It
 * keeps no state of its own.
 */
public final class MainActivityLayoutRunnable implements Runnable {

    public final MainActivity activity;

    public final LinearLayout layout;

    public final EditText text;

    public final Spinner spinner;

    public final Spinner spinner1;

    public final Spinner spinner2;

    public final Spinner spinner3;

    public MainActivityLayoutRunnable(
            MainActivity activity,
            LinearLayout layout,
            EditText text,
            Spinner spinner,
            Spinner spinner1,
            Spinner spinner2,
            Spinner spinner3
    ) {
        this.activity = activity;
        this.layout = layout;
        this.text = text;
        this.spinner = spinner;
        this.spinner1 = spinner1;
        this.spinner2 = spinner2;
        this.spinner3 = spinner3;
    }

    @Override
    public final void run() {
        // Arguments are passed in the order they were captured in the constructor.
        activity._lambda$62$de_ixdavo_ipsctrainer_MainActivity(layout, text, spinner, spinner1, spinner2, spinner3);
    }
}
