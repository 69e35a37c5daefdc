/*
 * Keeps one shooter name and a list from construction. Each click calls showShooterDetails with
 * them and ignores the clicked view.
 */
package de.ixdavo.ipsctrainer;

import android.view.View;

import java.util.ArrayList;

public final class ShooterDetailsClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public final String shooterName;

    /**
     * Raw list held by reference, so the click passes its current contents.
     */
    public final ArrayList list;

    public ShooterDetailsClickListener(MainActivity activity, String shooterName, ArrayList list) {
        this.activity = activity;
        this.shooterName = shooterName;
        this.list = list;
    }

    @Override
    public final void onClick(View view) {
        activity.showShooterDetails(shooterName, list);
    }
}
