package de.ixdavo.ipsctrainer;

import android.widget.NumberPicker;

public class DivPickerListener implements NumberPicker.OnValueChangeListener {
    final MainActivity mA;

    public DivPickerListener(MainActivity mA) {
        this.mA = mA;
    }

    /**
     * The wheel position is used directly as the spinner index, so both lists must share the same
     * order.
     */
    @Override public void onValueChange(NumberPicker picker, int oldV, int newV) {
        if (mA.discDivSpinner != null) mA.discDivSpinner.setSelection(newV);
        mA.updateDivHeader();
    }
}
