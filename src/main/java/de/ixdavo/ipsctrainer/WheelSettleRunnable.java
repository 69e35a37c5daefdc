package de.ixdavo.ipsctrainer;

/**
 * Runnable that calls MainActivity.settleWheel when it runs.
 */
public class WheelSettleRunnable implements Runnable {
    final MainActivity a;
    public WheelSettleRunnable(MainActivity a){ this.a=a; }
    public void run(){ a.settleWheel(); }
}
