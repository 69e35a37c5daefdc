/*
 * After each edit of the shooter field, looks up a shooter matching the trimmed text. If consent
 * is recorded, it applies that shooter's last settings; otherwise it shows the consent-required
 * dialog. Empty text or no match does nothing, and the searchInput argument is not stored.
 */
package de.ixdavo.ipsctrainer;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.AutoCompleteTextView;

public class ShooterDsgvoWatcher implements TextWatcher {
    private final MainActivity activity;
    public ShooterDsgvoWatcher(MainActivity activity, AutoCompleteTextView searchInput){
        this.activity=activity;
    }
    public void beforeTextChanged(CharSequence s,int a,int b,int c){}
    public void onTextChanged(CharSequence s,int a,int b,int c){}
    public void afterTextChanged(Editable s){
        if(activity==null) return;
        String name = s.toString().trim();
        if(name.isEmpty()) return;
        String match = activity.matchingShooter(name);
        if(match==null) return;
        if(activity.shooterDsgvoConsent(match)) {
            activity.applyLastSettingsForShooter(match);
        } else {
            activity.showDsgvoRequiredDialog(match);
        }
    }
}
