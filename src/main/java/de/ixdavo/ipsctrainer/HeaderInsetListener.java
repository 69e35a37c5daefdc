/*
 * Each time window insets arrive, pads the header's top by the status bar height, with fixed dp
 * padding at the sides.
 */
package de.ixdavo.ipsctrainer;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;

// Statusleiste direkt freihalten.
public class HeaderInsetListener implements View.OnApplyWindowInsetsListener {
    final MainActivity act;
    final LinearLayout header;

    public HeaderInsetListener(MainActivity act, LinearLayout header) {
        this.act = act;
        this.header = header;
    }

    @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        // API 30 and later read the status-bar inset by type; older versions use the system window
        // top inset.
        int top = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? insets.getInsets(WindowInsets.Type.statusBars()).top
                : insets.getSystemWindowInsetTop();
        header.setPadding(act.dp(8), top, act.dp(6), 0);
        // Returned unchanged, not consumed, so other views still receive them.
        return insets;
    }
}
