package de.ixdavo.ipsctrainer;

import android.view.View;

public class WheelScrollListener implements View.OnScrollChangeListener {
    final MainActivity a;
    public WheelScrollListener(MainActivity a){ this.a=a; }
    /**
     * Only the new vertical offset is forwarded; horizontal and previous offsets are ignored.
     */
    public void onScrollChange(View v,int sx,int sy,int ox,int oy){ a.onWheelScroll(sy); }
}
