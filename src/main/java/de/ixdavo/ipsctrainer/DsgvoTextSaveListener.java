/*
 * Passes the full text field content, untrimmed, to saveDsgvoText on every click.
 */
package de.ixdavo.ipsctrainer;

import android.view.View;
import android.widget.EditText;

public class DsgvoTextSaveListener implements View.OnClickListener {
    private final MainActivity act;
    private final EditText text;

    public DsgvoTextSaveListener(MainActivity act, EditText text) {
        this.act = act;
        this.text = text;
    }

    @Override public void onClick(View v) {
        act.saveDsgvoText(text.getText().toString());
    }
}
