package de.ixdavo.ipsctrainer;

import java.io.File;

/**
 * Builds the PDF and sends the mail off the UI thread; the result toast is posted back to the UI
 * thread.
 */
public class DsgvoMailTask implements Runnable {
    private final MainActivity act;
    private final String name;
    private final String mail;

    public DsgvoMailTask(MainActivity act, String name, String mail) {
        this.act = act;
        this.name = name;
        this.mail = mail;
    }

    @Override public void run() {
        MainActivity a = act;
        try {
            File pdf = a.buildDsgvoPdf();
            a.sendSmtpMail(mail, a.dsgvoMailSubject(), a.dsgvoMailBody(name), new File[]{pdf});
            a.runOnUiThread(new SimpleToastTask(a, "DSGVO-Bestätigung an " + name + " gesendet."));
        } catch (Exception e) {
            a.runOnUiThread(new SimpleToastTask(a, "DSGVO-Mail: Fehler (" + a.safeMessage(e) + ")"));
        }
    }
}
