package de.ixdavo.ipsctrainer;

import android.view.View;

/**
 * Shows or hides the box and its separator together, using the box's visibility as the reference.
 */
public class DsgvoToggleListener implements View.OnClickListener {
    private final android.view.View box;
    private final android.view.View sep;

    public DsgvoToggleListener(android.view.View box, android.view.View sep) {
        this.box = box;
        this.sep = sep;
    }

    @Override public void onClick(android.view.View v) {
        int vis = box.getVisibility() == android.view.View.VISIBLE ? android.view.View.GONE : android.view.View.VISIBLE;
        box.setVisibility(vis);
        sep.setVisibility(vis);
    }
}
