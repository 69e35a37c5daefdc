/*
 * Delayed step of the crash report offer: when run, it shows the application's report dialog on
 * the stored activity unless that activity is already finishing.
 */
package de.ixdavo.ipsctrainer;

import java.io.File;

class ReportDialogRunnable implements Runnable {
    final BulletScoreApplication owner;
    private final android.app.Activity activity;
    private final File report;

    ReportDialogRunnable(BulletScoreApplication owner, android.app.Activity activity, File report) {
        this.owner = owner;
        this.activity = activity;
        this.report = report;
    }

    @Override public void run() {
        if (!activity.isFinishing()) owner.showReportDialog(activity, report);
    }
}
