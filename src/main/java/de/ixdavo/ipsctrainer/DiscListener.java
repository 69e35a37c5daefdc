/*
 * Each discipline selection passes its position to three activity methods in fixed order:
 * divisions, then power, then pending spinner settings; a cleared selection does nothing.
 */
package de.ixdavo.ipsctrainer;

import android.view.View;

public class DiscListener implements android.widget.AdapterView.OnItemSelectedListener {
    final MainActivity activity;

    public DiscListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override public void onItemSelected(android.widget.AdapterView parent, View view, int pos, long id) {
                activity.applyDisciplineDivisions(pos);
                activity.applyDisciplinePower(pos);
                activity.consumePendingSpinnerSettings(pos);
    }

    @Override public void onNothingSelected(android.widget.AdapterView parent) { }
}
