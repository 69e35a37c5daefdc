/*
 * Calls addSelectionButtons on the held activity whenever the runnable is run.
 */
package de.ixdavo.ipsctrainer;

class SelectionButtonsRunnable implements Runnable {
    final PatchedMainActivityV58 owner;
    SelectionButtonsRunnable(PatchedMainActivityV58 activity) { owner = activity; }

    @Override
    public void run() {
        owner.addSelectionButtons();
    }
}
