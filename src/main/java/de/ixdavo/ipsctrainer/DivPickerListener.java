/*
 * Copies each new wheel value into the activity's division spinner as its selection index,
 * skipping that when the spinner is null, then refreshes the header in either case.
 */
package de.ixdavo.ipsctrainer;

import android.widget.NumberPicker;

public class DivPickerListener implements NumberPicker.OnValueChangeListener {
    final MainActivity activity;

    public DivPickerListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override public void onValueChange(NumberPicker picker, int oldV, int newV) {
        if (activity.discDivSpinner != null) activity.discDivSpinner.setSelection(newV);
        activity.updateDivHeader();
    }
}
