package de.ixdavo.ipsctrainer;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;

/**
 * Native graphics mode gives Bitmap and Canvas real pixel storage, so the picked 40×20 logo keeps
 * its size and the report pages can be drawn.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MailAndReportTest extends AppTest {
    GreenMail server;

    @Before public void startServer() {
        // Port 0 lets the server bind any free port. The tests therefore read the port back with
        // server.getSmtp().getPort() instead of using a fixed number.
        server = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        server.start();
    }

    /**
     * A fresh server per test starts with an empty inbox, so getReceivedMessages() indexes count
     * from 0 within each test.
     */
    @After public void stopServer() { server.stop(); }

    /** Enters the SMTP settings on their screen; security "Keine" talks plain SMTP to the local server. */
    private void smtpSettings(String host, String port, boolean autoSend) {
        click("Einstellung");
        click("SMTP-E-Mail-Zugangsdaten");
        // Fields are located by hint or label text. The encryption spinner is taken as child 1 of
        // its label's parent, so a layout change there breaks these casts.
        View r = root();
        ((EditText) findHint(r, "SMTP-Server")).setText(host);
        ((EditText) findHint(r, "Port")).setText(port);
        ((Spinner) ((android.view.ViewGroup) find(r, "Verschlüsselung").get(0).getParent()).getChildAt(1)).setSelection(2);
        ((EditText) findHint(r, "Absender-E-Mail-Adresse")).setText("verein@example.org");
        ((CheckBox) find(r, "Auswertungen automatisch per E-Mail senden").get(0)).setChecked(autoSend);
        // Validation happens on save: the first test sees a rejected host or port only as the last
        // toast.
        click("SMTP-Zugangsdaten speichern");
    }

    /**
     * Opens the contact dialog through app.showShooterContact rather than the shooter list. The
     * "send reports by mail" box is always ticked; only consent varies.
     */
    private void contact(String name, String mail, boolean consent) {
        app.showShooterContact(name);
        AlertDialog d = latestDialog();
        ((EditText) findHint(d.getWindow().getDecorView(), "E-Mail-Adresse")).setText(mail);
        ((CheckBox) find(d.getWindow().getDecorView(), "Auswertungen per E-Mail senden").get(0)).setChecked(true);
        ((CheckBox) find(d.getWindow().getDecorView(), "DSGVO-Einwilligung liegt vor").get(0)).setChecked(consent);
        // With an invalid address, the positive button leaves consent unrecorded, as the second
        // test checks after "kein-mail".
        press(d, AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Parts are counted from 0, and the tests read attachments at 1 and 2. getContent() must
     * return a Multipart, otherwise the cast throws ClassCastException.
     */
    private static String attachmentName(MimeMessage m, int part) throws Exception { return ((Multipart) m.getContent()).getBodyPart(part).getFileName(); }

    @Test public void smtpSettingsAreCheckedSavedAndSendATestMail() throws Exception {
        launch(true);
        // An empty host is rejected first, then port 99999, which is above the TCP maximum of
        // 65535; only the third call stores anything.
        smtpSettings("", "25", false);
        assertEquals("Bitte einen SMTP-Server angeben.", lastToast());
        smtpSettings("127.0.0.1", "99999", false);
        assertEquals("Ungültiger Port.", lastToast());
        smtpSettings("127.0.0.1", String.valueOf(server.getSmtp().getPort()), false);
        assertEquals("127.0.0.1", app.prefs.getString("smtp_host", ""));
        click("Test-E-Mail senden");
        // The mail is sent later than the click, so the test waits for the success toast before
        // reading the inbox.
        await(() -> "Test-E-Mail erfolgreich gesendet.".equals(lastToast()));
        // The test mail goes to the sender address entered in smtpSettings.
        assertEquals("verein@example.org", server.getReceivedMessages()[0].getAllRecipients()[0].toString());
    }

    @Test public void consentIsConfirmedByMailAndRunsAreSentAutomatically() throws Exception {
        launch(true);
        smtpSettings("127.0.0.1", String.valueOf(server.getSmtp().getPort()), true);
        saveRun("Max", "5", "Alpha");
        // Division and power are set on the saved run so a later choice of Max can carry them
        // over, as checked at the end.
        lastRun().put("division", "Open").put("power", "Major");
        contact("Max", "kein-mail", true);
        assertEquals("Ungültige E-Mail-Adresse.", lastToast());
        assertFalse(app.shooterDsgvoConsent("Max"));
        contact("Max", "max@example.org", true);
        // Blocks for up to 30 s until at least one message has arrived.
        assertTrue(server.waitForIncomingEmail(30000, 1));
        MimeMessage consent = server.getReceivedMessages()[0];
        assertEquals("Bestätigung deiner DSGVO-Einwilligung", consent.getSubject());
        assertEquals("DSGVO-Einwilligung.pdf", attachmentName(consent, 1));
        await(() -> "DSGVO-Bestätigung an Max gesendet.".equals(lastToast()));
        // Auto-send is on, so saving this run mails a report; it becomes message 1, after the
        // consent confirmation at 0.
        saveRun("Max", "4", "Alpha", "Alpha");
        assertTrue(server.waitForIncomingEmail(30000, 2));
        assertEquals("IPSC-Ergebnis-Max.pdf", attachmentName(server.getReceivedMessages()[1], 1));
        // With consent, choosing Max took over his last division and power factor.
        assertEquals("Open", lastRun().getString("division"));
        assertEquals("Major", lastRun().getString("power"));
    }

    @Test public void runsSavedBackToBackAreEachMailedWithTheirOwnReport() throws Exception {
        launch(true);
        smtpSettings("127.0.0.1", String.valueOf(server.getSmtp().getPort()), true);
        contact("Anna", "anna@example.org", true);
        contact("Carla", "carla@example.org", true);
        assertTrue(server.waitForIncomingEmail(30000, 2)); // consent confirmations
        saveRun("Anna", "5", "Alpha");
        saveRun("Carla", "4", "Alpha");
        // Four messages are expected: two consent confirmations and two reports.
        assertTrue(server.waitForIncomingEmail(30000, 4));
        java.util.Set<String> reports = new java.util.TreeSet<>();
        // Delivery order is not fixed, so each message becomes "recipient attachment" in a
        // TreeSet. The TreeSet sorts the entries, which makes the comparison independent of
        // arrival order.
        for (MimeMessage m : server.getReceivedMessages()) reports.add(m.getAllRecipients()[0] + " " + attachmentName(m, 1));
        assertEquals("[anna@example.org DSGVO-Einwilligung.pdf, anna@example.org IPSC-Ergebnis-Anna.pdf, carla@example.org DSGVO-Einwilligung.pdf, "
                + "carla@example.org IPSC-Ergebnis-Carla.pdf]", reports.toString());
    }

    @Test public void dayMailingReachesConsentingShootersAndReportsFailures() throws Exception {
        launch(true);
        smtpSettings("127.0.0.1", String.valueOf(server.getSmtp().getPort()), false);
        saveRun("Max", "5", "Alpha", "Alpha");
        saveRun("Eva", "5", "Alpha", "Charlie");
        contact("Max", "max@example.org", true);
        // Eva is saved without consent, so only Max's confirmation is sent and waited for.
        contact("Eva", "eva@example.org", false);
        assertTrue(server.waitForIncomingEmail(30000, 1)); // Max's consent confirmation
        click("Analyse"); click("Entwicklung");
        click("Ergebnisse + Gesamtstatistik senden");
        await(() -> allText(latestDialog().getWindow().getDecorView()).contains("E-Mails erfolgreich versendet."));
        // Index 1 because index 0 is Max's consent confirmation.
        MimeMessage day = server.getReceivedMessages()[1];
        assertEquals("max@example.org", day.getAllRecipients()[0].toString());
        assertEquals("IPSC-Max.pdf", attachmentName(day, 1));
        // The day mail carries two attachments: the shooter's own PDF at part 1 and the overall
        // statistics at part 2.
        assertEquals("IPSC-Gesamtstatistik.pdf", attachmentName(day, 2));
        assertTrue(allText(latestDialog().getWindow().getDecorView()).contains("1 E-Mails erfolgreich versendet."));
        // Exactly two messages in total proves that Eva got no day mail.
        assertEquals(2, server.getReceivedMessages().length); // Eva has no consent
        // With the server stopped, the second sending fails. The dialog then reports 0 successes
        // and lists the failure on a line starting with "Max: ".
        server.stop();
        click("Ergebnisse + Gesamtstatistik senden");
        await(() -> allText(latestDialog().getWindow().getDecorView()).contains("0 E-Mails erfolgreich versendet."));
        assertTrue(allText(latestDialog().getWindow().getDecorView()).contains("Max: "));
    }

    @Test public void reportPdfAndClubBrandingAreStored() throws Exception {
        launch(true);
        saveRun("Max", "5", "Alpha", "Alpha");
        // Writes the contact JSON straight into preferences, giving Max consent without the dialog
        // and without a confirmation mail, since no SMTP server is set here.
        app.prefs.edit().putString("shooter_contacts", "{\"max\":{\"dsgvo\":true}}").commit();
        click("Einstellung");
        ((EditText) findHint(root(), "Vereinsname")).setText("  SV Muster  ");
        click("Vereinsname speichern");
        // The name is stored trimmed of the surrounding spaces.
        assertEquals("SV Muster", app.prefs.getString("club_name", ""));
        click("Vereinslogo auswählen");
        answerPicker(40, 20, Color.RED);
        assertEquals(40, app.loadClubLogo().getWidth());
        assertNotNull(app.clubLogoPreview.getDrawable());
        File report = new File(app.getCacheDir(), "bericht.pdf");
        app.writeReportFile(report, app.sessions);
        // ISO-8859-1 maps each byte to one char, so the compressed binary streams can be searched
        // as text without decoding errors.
        String pdf = new String(Files.readAllBytes(report.toPath()), "ISO-8859-1");
        assertTrue(pdf.startsWith("%PDF"));
        // The trailing space keeps "/Type /Pages", the page tree, out of the count. Limit -1 keeps
        // trailing empty pieces, so pieces minus one equals the number of matches: "x/Type /Page
        // y" splits into 2, giving 1.
        int pages = pdf.split("/Type /Page ", -1).length - 1;
        assertEquals(6, pages); // cover, contents, summary, overall rankings, two pages of the shooter's section
    }
}
