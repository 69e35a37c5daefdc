/*
 * A click handler bound to one shooter name, fixed at construction, that opens that shooter's
 * contact view through showShooterContact.
 */
package de.ixdavo.ipsctrainer;

import android.view.View;

public class V50MailButtonListener implements View.OnClickListener {
    final PatchedMainActivityV50 act;
    final String name;

    public V50MailButtonListener(PatchedMainActivityV50 outer, String shooter) {
        act  = outer;
        name = shooter;
    }

    public void onClick(View v) { act.showShooterContact(name); }
}
