/*
 * Dialog button handler that hands the mail field, both check boxes and the shooter name to
 * saveShooterContactAndDsgvo. The views themselves are passed, not their values, so the activity
 * gets them as they stand when the button is pressed.
 */
package de.ixdavo.ipsctrainer;

import android.widget.CheckBox;
import android.widget.EditText;

public class DsgvoSaveListener implements android.content.DialogInterface.OnClickListener {
    private final MainActivity act;
    private final EditText mail;
    private final CheckBox enabled;
    private final CheckBox dsgvo;
    private final String shooter;

    public DsgvoSaveListener(MainActivity act, EditText mail, CheckBox enabled, CheckBox dsgvo, String shooter) {
        this.act = act;
        this.mail = mail;
        this.enabled = enabled;
        this.dsgvo = dsgvo;
        this.shooter = shooter;
    }

    @Override public void onClick(android.content.DialogInterface d, int w) {
        act.saveShooterContactAndDsgvo(mail, enabled, dsgvo, shooter);
    }
}
