/*
 * Shows one of two heatmap views and removes the other from layout with GONE, setting the matching
 * button to full opacity and the other to half.
 */
package de.ixdavo.ipsctrainer;

import android.view.View;
import android.widget.Button;

// Toggle zwischen Zonen- und Punkt-Heatmap
public class HeatmapModeToggle implements View.OnClickListener {
    private final View zone;
    private final View points;
    private final Button zoneButton;
    private final Button pointsButton;
    /**
     * Fixed at construction, so one instance always switches to the same view instead of
     * alternating; clicking it again changes nothing.
     */
    private final boolean toZone;

    public HeatmapModeToggle(View zone, View points, Button zoneButton, Button pointsButton, boolean toZone) {
        this.zone = zone;
        this.points = points;
        this.zoneButton = zoneButton;
        this.pointsButton = pointsButton;
        this.toZone = toZone;
    }

    @Override public void onClick(View v) {
        if (toZone) {
            zone.setVisibility(View.VISIBLE);
            points.setVisibility(View.GONE);
            zoneButton.setAlpha(1f);
            pointsButton.setAlpha(0.5f);
        } else {
            zone.setVisibility(View.GONE);
            points.setVisibility(View.VISIBLE);
            zoneButton.setAlpha(0.5f);
            pointsButton.setAlpha(1f);
        }
    }
}
