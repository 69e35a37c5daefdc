package de.ixdavo.ipsctrainer;

import android.view.View;
import android.widget.Button;

// Toggle zwischen Zonen- und Punkt-Heatmap
public class HeatmapModeToggle implements View.OnClickListener {
    private final View zone;
    private final View pt;
    private final Button bz;
    private final Button bp;
    private final boolean toZone;

    public HeatmapModeToggle(View zone, View pt, Button bz, Button bp, boolean toZone) {
        this.zone = zone;
        this.pt = pt;
        this.bz = bz;
        this.bp = bp;
        this.toZone = toZone;
    }

    /**
     * The two buttons share one state: the active mode is fully opaque, the other is at half
     * alpha.
     */
    @Override public void onClick(View v) {
        if (toZone) {
            zone.setVisibility(View.VISIBLE);
            pt.setVisibility(View.GONE);
            bz.setAlpha(1f);
            bp.setAlpha(0.5f);
        } else {
            zone.setVisibility(View.GONE);
            pt.setVisibility(View.VISIBLE);
            bz.setAlpha(0.5f);
            bp.setAlpha(1f);
        }
    }
}
