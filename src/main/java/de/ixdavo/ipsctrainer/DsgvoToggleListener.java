/*
 * Shows or hides a box together with its separator on each click.
 */
package de.ixdavo.ipsctrainer;

import android.view.View;

public class DsgvoToggleListener implements View.OnClickListener {
    private final View box;
    private final View sep;

    public DsgvoToggleListener(View box, View sep) {
        this.box = box;
        this.sep = sep;
    }

    @Override public void onClick(View v) {
        // Only VISIBLE turns into GONE; GONE or INVISIBLE both become VISIBLE, and the separator
        // is always set to match the box.
        int vis = box.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        box.setVisibility(vis);
        sep.setVisibility(vis);
    }
}
