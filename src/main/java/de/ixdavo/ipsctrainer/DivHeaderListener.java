/*
 * Click handler that only delegates to the activity's openDivWheel and keeps no state of its own.
 */
package de.ixdavo.ipsctrainer;

import android.view.View;

public class DivHeaderListener implements View.OnClickListener {
    final MainActivity activity;

    public DivHeaderListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override public void onClick(View v) {
        activity.openDivWheel();
    }
}
