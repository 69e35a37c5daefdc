/*
 * Holds the popup window given at construction; a null window makes every callback a no-op.
 */
package de.ixdavo.ipsctrainer;

import android.widget.NumberPicker;

// Sobald das Rad stillsteht, wird das Popup geschlossen.
public class DivScrollListener implements NumberPicker.OnScrollListener {
    final android.widget.PopupWindow pw;

    public DivScrollListener(android.widget.PopupWindow pw) {
        this.pw = pw;
    }

    @Override public void onScrollStateChange(NumberPicker picker, int scrollState) {
        // Touch-scroll and fling states fall through, so the popup stays open while the user
        // drags.
        if (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE && pw != null) pw.dismiss();
    }
}
