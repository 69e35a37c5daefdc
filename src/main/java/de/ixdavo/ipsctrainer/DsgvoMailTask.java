/*
 * Background job that builds a DSGVO PDF through the activity, mails it as the only attachment to
 * the given address with subject and body supplied by the activity, and reports the result as a
 * toast posted to the UI thread.
 */
package de.ixdavo.ipsctrainer;

import java.io.File;

public class DsgvoMailTask implements Runnable {
    private final MainActivity act;
    private final String name;
    private final String mail;

    public DsgvoMailTask(MainActivity act, String name, String mail) {
        this.act = act;
        this.name = name;
        this.mail = mail;
    }

    /**
     * Errors from building or sending share one catch; the error toast uses safeMessage rather
     * than the raw exception.
     */
    @Override public void run() {
        try {
            File pdf = act.buildDsgvoPdf();
            act.sendSmtpMail(mail, act.dsgvoMailSubject(), act.dsgvoMailBody(name), new File[]{pdf});
            act.runOnUiThread(new SimpleToastTask(act, "DSGVO-Bestätigung an " + name + " gesendet."));
        } catch (Exception e) {
            act.runOnUiThread(new SimpleToastTask(act, "DSGVO-Mail: Fehler (" + act.safeMessage(e) + ")"));
        }
    }
}
