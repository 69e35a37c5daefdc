package de.ixdavo.ipsctrainer;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Click handler of the test mail button that sends the five text fields, the spinner and the
 * clicked view to the activity.
 */
public final class MainActivityEntryClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public final EditText host;

    public final EditText port;

    public final EditText user;

    public final Spinner security;

    public final EditText password;

    public final EditText from;

    public MainActivityEntryClickListener(
            MainActivity activity,
            EditText host,
            EditText port,
            EditText user,
            Spinner security,
            EditText password,
            EditText from
    ) {
        this.activity = activity;
        this.host = host;
        this.port = port;
        this.user = user;
        this.security = security;
        this.password = password;
        this.from = from;
    }

    @Override
    public final void onClick(View view) {
        // The activity method expects this exact argument order, with the clicked view last.
        activity.sendTestMail(host, port, user, security, password, from, view);
    }
}
