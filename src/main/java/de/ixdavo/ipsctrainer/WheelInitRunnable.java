package de.ixdavo.ipsctrainer;

/**
 * Posted as a runnable so wheel setup can run later through MainActivity.initWheel.
 */
public class WheelInitRunnable implements Runnable {
    final MainActivity a;
    public WheelInitRunnable(MainActivity a) { this.a=a; }
    public void run(){ a.initWheel(); }
}
