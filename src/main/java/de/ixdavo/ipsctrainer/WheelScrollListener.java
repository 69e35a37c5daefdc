/*
 * Forwards each scroll change of the observed view to the activity, passing only the new vertical
 * offset; the horizontal and old offsets are dropped.
 */
package de.ixdavo.ipsctrainer;

import android.view.View;

public class WheelScrollListener implements View.OnScrollChangeListener {
    final MainActivity activity;
    public WheelScrollListener(MainActivity activity){ this.activity=activity; }
    public void onScrollChange(View v,int sx,int sy,int ox,int oy){ activity.onWheelScroll(sy); }
}
