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
        MainActivity act = activity;
        // Stored trimmed, so surrounding spaces never reach the saved club name.
        act.prefs.edit().putString("club_name", field.getText().toString().trim()).apply();
        act.toast("Vereinsname gespeichert");
    }
}
