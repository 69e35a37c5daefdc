/*
 * Stores the club name field, trimmed, in the activity's preferences under "club_name" and
 * confirms with a toast.
 */
package de.ixdavo.ipsctrainer;

import android.view.View;
import android.widget.EditText;

public class ClubNameSaveListener implements View.OnClickListener {
    final MainActivity activity;
    final EditText field;

    public ClubNameSaveListener(MainActivity activity, EditText field) {
        this.activity = activity;
        this.field = field;
    }

    @Override public void onClick(View v) {
        // apply writes in the background; an empty field saves an empty string.
        activity.prefs.edit().putString("club_name", field.getText().toString().trim()).apply();
        activity.toast("Vereinsname gespeichert");
    }
}
