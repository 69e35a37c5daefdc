/*
 * Wraps the activity's initWheel call in a Runnable so it can run later.
 */
package de.ixdavo.ipsctrainer;

public class WheelInitRunnable implements Runnable {
    final MainActivity activity;
    public WheelInitRunnable(MainActivity activity) { this.activity=activity; }
    public void run(){ activity.initWheel(); }
}
