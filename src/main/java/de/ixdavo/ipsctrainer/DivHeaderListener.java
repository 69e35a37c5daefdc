package de.ixdavo.ipsctrainer;

import android.view.View;

/**
 * Opens the division wheel when the header is tapped.
 */
public class DivHeaderListener implements View.OnClickListener {
    final MainActivity mA;

    public DivHeaderListener(MainActivity mA) {
        this.mA = mA;
    }

    @Override public void onClick(View v) {
        mA.openDivWheel();
    }
}
