/*
 * Runs the overall analysis and mail dispatch on whatever thread starts it.
 */
package de.ixdavo.ipsctrainer;

public class V59Worker implements Runnable {
    private final PatchedMainActivityV59 act;
    public V59Worker(PatchedMainActivityV59 act){ this.act=act; }
    public void run(){ act.workerOverallAnalysis(); }
}
