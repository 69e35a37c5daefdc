package de.ixdavo.ipsctrainer;

import android.view.View;

public class DiscListener implements android.widget.AdapterView.OnItemSelectedListener {
    final MainActivity mA;

    public DiscListener(MainActivity mA) {
        this.mA = mA;
    }

    /**
     * Order matters: divisions and power are set for the discipline before pending saved spinner
     * values are applied.
     */
    @Override public void onItemSelected(android.widget.AdapterView parent, View view, int pos, long id) {
                mA.applyDisciplineDivisions(pos);
                mA.applyDisciplinePower(pos);
                mA.consumePendingSpinnerSettings(pos);
    }

    @Override public void onNothingSelected(android.widget.AdapterView parent) { }
}
