/*
 * A dialog button handler that opens the export screen through showExport, whichever button index
 * was pressed.
 */
package de.ixdavo.ipsctrainer;

import android.content.DialogInterface;

public class SetupReminderGoListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    public SetupReminderGoListener(MainActivity activity) { this.activity = activity; }
    public void onClick(DialogInterface dialog, int which) { activity.showExport(); }
}
