/*
 * Gaining focus opens the field's suggestion dropdown. Losing focus runs
 * checkDuplicateShooterStage, so the check runs each time the user leaves the field.
 */
package de.ixdavo.ipsctrainer;

import android.view.View;
import android.widget.AutoCompleteTextView;

public class ShooterFocusListener implements View.OnFocusChangeListener {
    final MainActivity mainActivity;
    final AutoCompleteTextView field;
    public ShooterFocusListener(MainActivity activity, AutoCompleteTextView field) { mainActivity = activity; this.field = field; }
    public void onFocusChange(View v, boolean hasFocus) { if (hasFocus) field.showDropDown(); else mainActivity.checkDuplicateShooterStage(); }
}
