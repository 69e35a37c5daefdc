/*
 * Opens the activity's wheel when a touch on a spinner ends.
 */
package de.ixdavo.ipsctrainer;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

class WheelTouch implements View.OnTouchListener { final MainActivity activity; WheelTouch(MainActivity activity){this.activity=activity;}
 /**
  * Returning true consumes every touch event, so the spinner's own touch handling never runs;
  * other views simply swallow their touches.
  */
 public boolean onTouch(View v,MotionEvent e){ if(e.getAction()==MotionEvent.ACTION_UP){ if(v instanceof Spinner) activity.openWheelForSpinner((Spinner)v);} return true; }
}
