package de.ixdavo.ipsctrainer;

import android.view.View;
import android.widget.Button;

/**
 * Click handler of a tier button that passes the shared arrays, the button and one counter box to
 * the activity.
 */
public final class MainActivityButtonClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public final boolean[] flags;

    public final String[] names;

    public final Button button;

    public final MainActivity.CounterBox box;

    public MainActivityButtonClickListener(
            MainActivity activity,
            boolean[] flags,
            String[] names,
            Button button,
            MainActivity.CounterBox box
    ) {
        this.activity = activity;
        this.flags = flags;
        this.names = names;
        this.button = button;
        this.box = box;
    }

    @Override
    public final void onClick(View view) {
        // The arrays are shared by reference with other listeners, so changes to them are visible
        // here.
        activity.onTierButton(flags, names, button, box, view);
    }
}
