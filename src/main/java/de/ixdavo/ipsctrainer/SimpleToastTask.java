/*
 * A Runnable that shows its fixed message as a toast through the activity when run.
 */
package de.ixdavo.ipsctrainer;

public class SimpleToastTask implements Runnable {
    private final MainActivity activity;
    private final String msg;
    public SimpleToastTask(MainActivity a, String m){ activity=a; msg=m; }
    public void run() { activity.toast(msg); }
}
