/*
 * Adds a green button to the statistics view that emails reports to every eligible shooter. A
 * click first requires a saved SMTP host, then starts V59Worker on a new thread. The worker writes
 * one overall report from sessions, and for each shooter a personal report from the latest
 * training day, mailing both. It collects failures as text and hands the count and errors to
 * V59ResultRunnable for a dialog on the UI thread. All report files are written to the cache
 * directory and deleted after sending.
 */
package de.ixdavo.ipsctrainer;

import android.app.AlertDialog;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Button;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PatchedMainActivityV59 extends PatchedMainActivityV58 {
    void addOverallAnalysisButton() {
        Button evaluation = button("Ergebnisse + Gesamtstatistik senden");
        evaluation.setBackground(shape(Color.rgb(28, 145, 75), 12));
        evaluation.setOnClickListener(new V59ClickListener(this));
        card(evaluation);
    }

    String buildBodyText(String shooter, boolean overall) {
        return "Hallo " + shooter + ","
                + "\n\nim Anhang findest du deine persönliche Tagesauswertung"
                + (overall ? " sowie die Gesamtstatistik aller Schützen mit einer Trend-Analyse "
                        + "(Verbesserung/Verschlechterung je Schütze)." : ".")
                + "\n\nSportliche Grüße\nBullet Score IPSC";
    }

    void onOverallAnalysisClicked() {
        // Without an SMTP host, nothing is sent and the SMTP settings are opened instead.
        if (prefs.getString("smtp_host","").isEmpty()) { toast("Bitte zuerst die SMTP-Zugangsdaten speichern."); showSmtpSettings(); return; }
        toast("Ergebnisse und Gesamtstatistik werden erstellt und versendet …");
        new Thread(new V59Worker(this)).start();
    }

    JSONArray personalDaySessions(JSONArray source, String shooter) {
        JSONArray result = new JSONArray();
        for (int i=0; i<source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            if (item==null) continue;
            // Matches case-insensitively against the trimmed "shooter" value; the shooter argument
            // itself is not trimmed. Null entries are skipped.
            if (shooter.equalsIgnoreCase(item.optString("shooter","").trim())) result.put(item);
        }
        return result;
    }

    /**
     * Returns sent plus one on success; for example, 2 becomes 3. Shooters with mail disabled or
     * an address that fails the email pattern are skipped silently, with no error entry.
     */
    int processShooter(String shooter, JSONArray daySessions, File overallPdf,
                       ArrayList errors, int sent) {
        if (!shooterMailEnabled(shooter)) return sent;
        String address = shooterEmail(shooter);
        if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) return sent;
        File personal = null;
        try {
            JSONArray dayData = personalDaySessions(daySessions, shooter);
            personal = new File(getCacheDir(), sanitizedFileName(shooter));
            writeReportFile(personal, dayData);
            File[] files = overallPdf != null ? new File[]{personal, overallPdf}
                    : new File[]{personal};
            sendSmtpMail(address, "IPSC-Trainingsauswertung & Gesamtstatistik",
                    buildBodyText(shooter, overallPdf != null), files);
            sent++;
        } catch (Exception mailError) {
            // A failure adds a "name: message" line and leaves the count unchanged.
            errors.add(shooter + ": " + safeMessage(mailError));
        } finally {
            // The personal file is deleted whether or not sending succeeded.
            if (personal != null) personal.delete();
        }
        return sent;
    }

    String sanitizedFileName(String shooter) {
        // Every character other than ASCII letters, digits, German umlauts, ß, underscore and
        // hyphen becomes "_". For example, "Max Müller" gives "IPSC-Max_Müller.pdf".
        String reportName = shooter.replaceAll("[^A-Za-z0-9ÄÖÜäöüß_-]", "_");
        return "IPSC-" + reportName + ".pdf";
    }

    void showOverallAnalysisResult(ArrayList errors, int sent) {
        new AlertDialog.Builder(this)
                .setTitle(errors.isEmpty() ? "E-Mails versendet" : "Versand abgeschlossen")
                .setMessage(sent + " E-Mails erfolgreich versendet."
                        + (errors.isEmpty() ? "" : "\n\nFehler:\n"
                        + TextUtils.join("\n", errors)))
                .setPositiveButton("OK", null).show();
    }

    @Override void showStats() {
        // The button is added after the statistics content built by the superclass.
        super.showStats();
        addOverallAnalysisButton();
    }

    void workerOverallAnalysis() {
        ArrayList errors = new ArrayList();
        File overall = null;
        try {
            overall = new File(getCacheDir(), "IPSC-Gesamtstatistik.pdf");
            // Reads sessions at run time; outside showStats this is the unfiltered array.
            writeReportFile(overall, sessions);
        } catch (Exception statisticsError) {
            errors.add("Gesamtstatistik: " + safeMessage(statisticsError));
            // If the overall report fails, mails go out with only the personal report, and
            // buildBodyText leaves out the overall-statistics sentence.
            overall = null;
        }

        JSONArray daySessions = latestTrainingDaySessions();
        int sent = 0;
        ArrayList<String> names = new ArrayList<>(shooters);
        for (String shooter : names) {
            sent = processShooter(shooter, daySessions, overall, errors, sent);
        }
        if (overall != null) overall.delete();
        // Dialogs must be shown on the UI thread, so the result is posted there.
        runOnUiThread(new V59ResultRunnable(this, errors, sent));
    }
}
