package de.ixdavo.ipsctrainer;

import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

/**
 * Mirrors a spinner onto a button: the button opens the wheel, and wheel changes write back to the
 * spinner and refresh the button text.
 */
public class WheelBinding implements View.OnClickListener, NumberPicker.OnValueChangeListener {
    final Button b;
    final Spinner s;
    final MainActivity a;
    public WheelBinding(MainActivity a, Spinner s, Button b) { this.a=a; this.s=s; this.b=b; b.setOnClickListener(this); updateHeader(); }
    public void onClick(View v){ a.openWheelFor(s,b); }
    /**
     * The new picker value is used directly as the spinner position, so picker values must start
     * at 0 and match adapter order.
     */
    public void onValueChange(NumberPicker picker,int oldVal,int newVal){ if(s!=null) s.setSelection(newVal); updateHeader(); }
    void updateHeader(){ if(b==null||s==null)return;
        // Any exception while reading the selection or applying the icon is swallowed, leaving the
        // button text unchanged.
        try{ Object it=s.getSelectedItem(); if(it!=null){ b.setText(it.toString()); SpinnerAdapter a=s.getAdapter(); if(a instanceof IconSpinnerAdapter) ((IconSpinnerAdapter)a).applyIcon(b, s.getSelectedItemPosition()); } }catch(Throwable t){}
    }
}
