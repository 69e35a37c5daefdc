/*
 * Keeps a button's label in step with a spinner's selection, so the button serves as the visible
 * header of a wheel picker. Clicking the button asks the activity to open the wheel for this
 * spinner and button pair, and each picker change is pushed into the spinner before the header is
 * refreshed.
 */
package de.ixdavo.ipsctrainer;

import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

public class WheelBinding implements View.OnClickListener, NumberPicker.OnValueChangeListener {
    final Button button;
    final Spinner spinner;
    final MainActivity activity;
    public WheelBinding(MainActivity activity, Spinner spinner, Button button) { this.activity=activity; this.spinner=spinner; this.button=button; button.setOnClickListener(this); updateHeader(); }
    public void onClick(View v){ activity.openWheelFor(spinner,button); }
    /**
     * newVal is used directly as the spinner position, so picker values must match the adapter's
     * zero-based indices.
     */
    public void onValueChange(NumberPicker picker,int oldVal,int newVal){ if(spinner!=null) spinner.setSelection(newVal); updateHeader(); }
    void updateHeader(){ if(button==null||spinner==null)return;
        // Any exception while reading the selection or applying the icon is swallowed, so a
        // failure stops the refresh without an error.
        try{ Object it=spinner.getSelectedItem(); if(it!=null){ button.setText(it.toString()); SpinnerAdapter adapter=spinner.getAdapter(); if(adapter instanceof IconSpinnerAdapter) ((IconSpinnerAdapter)adapter).applyIcon(button, spinner.getSelectedItemPosition()); } }catch(Throwable t){}
    }
}
