/*
 * Click handler that only delegates to the activity's showDsgvoText and keeps no state.
 */
package de.ixdavo.ipsctrainer;

import android.view.View;

public class DsgvoViewListener implements View.OnClickListener {
    private final MainActivity act;

    public DsgvoViewListener(MainActivity act) {
        this.act = act;
    }

    @Override public void onClick(View v) {
        act.showDsgvoText();
    }
}
