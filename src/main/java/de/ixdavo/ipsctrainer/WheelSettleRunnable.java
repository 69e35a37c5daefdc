/*
 * Wraps the activity's settleWheel call in a Runnable so settling can run later.
 */
package de.ixdavo.ipsctrainer;

public class WheelSettleRunnable implements Runnable {
    final MainActivity activity;
    public WheelSettleRunnable(MainActivity activity){ this.activity=activity; }
    public void run(){ activity.settleWheel(); }
}
