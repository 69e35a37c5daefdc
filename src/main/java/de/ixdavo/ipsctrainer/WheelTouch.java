package de.ixdavo.ipsctrainer;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

class WheelTouch implements View.OnTouchListener { final MainActivity a; WheelTouch(MainActivity a){this.a=a;}
 /**
  * Consumes every touch, so the spinner's own dropdown never opens; only a finger lift on a
  * Spinner opens the wheel.
  */
 public boolean onTouch(View v,MotionEvent e){ if(e.getAction()==MotionEvent.ACTION_UP){ if(v instanceof Spinner) a.openWheelForSpinner((Spinner)v);} return true; }
}
