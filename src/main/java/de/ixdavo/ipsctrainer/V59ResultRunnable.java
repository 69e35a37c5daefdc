/*
 * Carries the worker thread's error list and success count, and shows the result dialog when run
 * on the UI thread.
 */
package de.ixdavo.ipsctrainer;

import java.util.ArrayList;

public class V59ResultRunnable implements Runnable {
    private final PatchedMainActivityV59 act;
    private final ArrayList errors;
    private final int sent;
    public V59ResultRunnable(PatchedMainActivityV59 act, ArrayList errors, int sent){
        this.act=act; this.errors=errors; this.sent=sent;
    }
    public void run(){ act.showOverallAnalysisResult(errors, sent); }
}
