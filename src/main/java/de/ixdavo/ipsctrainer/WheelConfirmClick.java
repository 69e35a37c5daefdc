/*
 * Treats a press and release that barely move as a confirming tap and dismisses the activity's
 * wheel popup.
 */
package de.ixdavo.ipsctrainer;

import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

public class WheelConfirmClick implements View.OnTouchListener {
    /**
     * Recorded on ACTION_DOWN and compared on ACTION_UP of the same gesture.
     */
    float startX, startY;
    final MainActivity activity;
    public WheelConfirmClick(MainActivity activity){ this.activity=activity; }
    // a tap that moves less than 12dp closes the wheel popup
    public boolean onTouch(View v, MotionEvent e){ int act=e.getAction(); if(act==MotionEvent.ACTION_DOWN){ startX=e.getX(); startY=e.getY(); }
        else if(act==MotionEvent.ACTION_UP){ float dx=Math.abs(e.getX()-startX); float dy=Math.abs(e.getY()-startY); float th=activity.dp(12);
            // Each axis is checked on its own with <=, so a movement of exactly the threshold
            // still counts as a tap; returning false leaves the event for the touched view.
            if(dx<=th&&dy<=th){ PopupWindow popup=activity.wheelPopup; if(popup!=null) popup.dismiss(); } } return false; }
}
