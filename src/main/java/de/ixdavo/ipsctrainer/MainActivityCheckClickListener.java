/*
 * Stores the SMTP form views given at construction and, on each click, passes them along with the
 * clicked view to the activity's saveSmtpSettings.
 */
package de.ixdavo.ipsctrainer;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Click handler of the SMTP save button that forwards five text fields, a spinner and a checkbox to
 * the activity.
 */
public final class MainActivityCheckClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public final EditText host;

    public final EditText port;

    public final Spinner security;

    public final EditText user;

    public final EditText password;

    public final CheckBox autoSend;

    public final EditText from;

    public MainActivityCheckClickListener(
            MainActivity activity,
            EditText host,
            EditText port,
            Spinner security,
            EditText user,
            EditText password,
            CheckBox autoSend,
            EditText from
    ) {
        this.activity = activity;
        this.host = host;
        this.port = port;
        this.security = security;
        this.user = user;
        this.password = password;
        this.autoSend = autoSend;
        this.from = from;
    }

    @Override
    public final void onClick(View view) {
        // The views themselves are passed, not their text, so saveSmtpSettings reads whatever the
        // fields contain at the moment of the click.
        activity.saveSmtpSettings(host, port, security, user, password, autoSend, from, view);
    }
}
