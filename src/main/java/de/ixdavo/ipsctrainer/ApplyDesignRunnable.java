/*
 * Posted task that reruns PatchedMainActivityV44.applyDesign on the stored root view and title,
 * and passes an empty title when the stored one is null.
 */
package de.ixdavo.ipsctrainer;

import android.view.View;

class ApplyDesignRunnable implements Runnable {

    private final PatchedMainActivityV44 activity;
    private final View root;
    private final String title;

    ApplyDesignRunnable(PatchedMainActivityV44 activity, View root,
            String title) {
        this.activity = activity;
        this.root = root;
        this.title = title;
    }

    @Override
    public void run() {
        activity.applyDesign(root, title == null ? "" : title);
    }
}
