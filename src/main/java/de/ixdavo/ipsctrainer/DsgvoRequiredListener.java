/*
 * Dialog button handler that opens the contact dialog for the shooter name captured at
 * construction; the clicked button index is ignored.
 */
package de.ixdavo.ipsctrainer;

public class DsgvoRequiredListener implements android.content.DialogInterface.OnClickListener {
    private final MainActivity act;
    private final String shooter;

    public DsgvoRequiredListener(MainActivity act, String shooter) {
        this.act = act;
        this.shooter = shooter;
    }

    @Override public void onClick(android.content.DialogInterface d, int which) {
        act.showShooterContact(shooter);
    }
}
