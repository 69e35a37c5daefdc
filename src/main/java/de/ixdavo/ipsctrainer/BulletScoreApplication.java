/*
 * Saves a local crash report for uncaught exceptions and offers it the next time an activity
 * resumes. onCreate installs a default handler that writes the stack trace to a private file and
 * then passes the crash on to the handler that was there before; it also registers the application
 * as its own activity lifecycle observer. onActivityResumed posts a delayed ReportDialogRunnable,
 * which calls showReportDialog, where the user can share the text through a chooser or delete the
 * file.
 */
package de.ixdavo.ipsctrainer;

import android.app.Application;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BulletScoreApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private static final String CRASH_FILE = "bullet-score-ipsc-crash.log";

    private Thread.UncaughtExceptionHandler previousHandler;
    /**
     * Set on the first offer and never reset, so the dialog shows at most once per process even if
     * the report stays on disk.
     */
    private boolean reportOffered;

    @Override public void onCreate() {
        super.onCreate();

        // Kept so the previous handler still receives the crash after the report is written.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override public void uncaughtException(Thread thread, Throwable error) {
                writeReport(thread, error);
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, error);
                }
            }
        });

        registerActivityLifecycleCallbacks(this);
    }

    /**
     * MODE_PRIVATE overwrites the file, so only the latest crash is kept; catching Throwable keeps
     * a failure here from throwing inside the crash handler.
     */
    private void writeReport(Thread thread, Throwable error) {
        try {
            StringWriter stack = new StringWriter();
            error.printStackTrace(new PrintWriter(stack));
            String at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY).format(new Date());
            String report = "Bullet Score IPSC – lokales Absturzprotokoll\n"
                    + at + "\n"
                    + "Thread: " + thread.getName() + "\n\n"
                    + stack.toString();

            java.io.FileOutputStream out = openFileOutput(CRASH_FILE, MODE_PRIVATE);
            out.write(report.getBytes("UTF-8"));
            out.close();
        } catch (Throwable ignored) {
        }
    }

    @Override public void onActivityResumed(android.app.Activity activity) {
        File report = new File(getFilesDir(), CRASH_FILE);
        // Skips when already offered, when no report file exists or it is empty, or when the
        // activity is closing.
        if (reportOffered || !report.isFile() || report.length() == 0 || activity.isFinishing()) return;
        reportOffered = true;
        // Runs 1200 ms later on the main looper; the runnable checks isFinishing again because the
        // activity may close during the wait.
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new ReportDialogRunnable(this, activity, report), 1200);
    }

    /**
     * Package-visible so ReportDialogRunnable can call it; any error while building or showing the
     * dialog is swallowed.
     */
    final void showReportDialog(final android.app.Activity activity, final File report) {
        try {
            new android.app.AlertDialog.Builder(activity)
                    .setTitle("Absturzprotokoll gefunden")
                    .setMessage("Die App hat einen lokalen Fehlerbericht gespeichert. Möchtest du ihn teilen?")
                    .setPositiveButton("Fehlerbericht teilen", new android.content.DialogInterface.OnClickListener() {
                        @Override public void onClick(android.content.DialogInterface d, int w) { share(activity, report); }
                    })
                    .setNegativeButton("Später", null)
                    .setNeutralButton("Löschen", new android.content.DialogInterface.OnClickListener() {
                        // Sharing leaves the file in place; only this button deletes it.
                        @Override public void onClick(android.content.DialogInterface d, int w) { report.delete(); }
                    })
                    .show();
        } catch (Throwable ignored) {
        }
    }

    private void share(android.app.Activity activity, File report) {
        try {
            // Reads the file in one call; read may return fewer bytes or -1, so the string length
            // is clamped to at least zero.
            byte[] data = new byte[(int) report.length()];
            java.io.FileInputStream in = new java.io.FileInputStream(report);
            int read = in.read(data);
            in.close();

            android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Bullet Score IPSC – Fehlerbericht");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, new String(data, 0, Math.max(0, read), "UTF-8"));
            activity.startActivity(android.content.Intent.createChooser(intent, "Fehlerbericht teilen"));
        } catch (Throwable ignored) {
        }
    }

    /**
     * The remaining lifecycle callbacks are required by the interface and do nothing.
     */
    @Override public void onActivityCreated(android.app.Activity activity, android.os.Bundle savedInstanceState) {}
    @Override public void onActivityStarted(android.app.Activity activity) {}
    @Override public void onActivityPaused(android.app.Activity activity) {}
    @Override public void onActivityStopped(android.app.Activity activity) {}
    @Override public void onActivitySaveInstanceState(android.app.Activity activity, android.os.Bundle outState) {}
    @Override public void onActivityDestroyed(android.app.Activity activity) {}
}
