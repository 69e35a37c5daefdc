/*
 * A click handler bound to one target mode, with one instance per mode button. A click stores the
 * mode in the activity and in the preference activePrecisionMode, shows the chosen button at full
 * opacity and the other at half, and redraws the target image if one exists so it reflects the new
 * mode.
 */
package de.ixdavo.ipsctrainer;

import android.view.View;
import android.widget.Button;

public class TargetModeToggle implements View.OnClickListener {
    private final MainActivity mainActivity;
    private final Button zoneButton;
    private final Button precisionButton;
    private final boolean precision;
    public TargetModeToggle(MainActivity activity, Button zone, Button precision, boolean forPrecision){
        this.mainActivity=activity; this.zoneButton=zone; this.precisionButton=precision; this.precision=forPrecision;
    }
    public void onClick(View v){
        mainActivity.precisionMode = precision;
        mainActivity.prefs.edit().putBoolean("activePrecisionMode", precision).apply();
        if(precision){
            zoneButton.setAlpha(0.5f);
            precisionButton.setAlpha(1.0f);
        } else {
            zoneButton.setAlpha(1.0f);
            precisionButton.setAlpha(0.5f);
        }
        if (mainActivity.targetImageView != null) mainActivity.targetImageView.invalidate();
    }
}
