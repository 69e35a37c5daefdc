package de.ixdavo.ipsctrainer;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

/**
 * Runnable for the automatic maximum points that hands the captured layout, text field and four
 * spinners back to the activity. It keeps no state of its own.
 */
public final class MainActivityLayoutRunnable implements Runnable {

    public final MainActivity activity;

    public final LinearLayout maxBox;

    public final EditText maxField;

    public final Spinner targetsSpinner;

    public final Spinner hitsSpinner;

    public final Spinner powerSpinner;

    public final Spinner discSpinner;

    public MainActivityLayoutRunnable(
            MainActivity activity,
            LinearLayout maxBox,
            EditText maxField,
            Spinner targetsSpinner,
            Spinner hitsSpinner,
            Spinner powerSpinner,
            Spinner discSpinner
    ) {
        this.activity = activity;
        this.maxBox = maxBox;
        this.maxField = maxField;
        this.targetsSpinner = targetsSpinner;
        this.hitsSpinner = hitsSpinner;
        this.powerSpinner = powerSpinner;
        this.discSpinner = discSpinner;
    }

    @Override
    public final void run() {
        // Arguments are passed in the order they were captured in the constructor.
        activity.updateAutomaticMaxPoints(maxBox, maxField, targetsSpinner, hitsSpinner, powerSpinner, discSpinner);
    }
}
