/*
 * Click handler that only delegates to the activity's openClubLogoPicker and keeps no state of its
 * own.
 */
package de.ixdavo.ipsctrainer;

import android.view.View;

public class ClubLogoPickListener implements View.OnClickListener {
    final MainActivity activity;

    public ClubLogoPickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override public void onClick(View v) {
        activity.openClubLogoPicker();
    }
}
