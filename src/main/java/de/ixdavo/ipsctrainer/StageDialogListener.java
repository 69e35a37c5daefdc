/*
 * A dialog button handler whose fixed action code picks the stage step: 1 prompts for a new stage
 * name, 2 applies it, 3 prompts for a move, and 4 applies the move. Any other code does nothing,
 * and the pressed button index is ignored.
 */
package de.ixdavo.ipsctrainer;

import android.content.DialogInterface;

public class StageDialogListener implements DialogInterface.OnClickListener {
    final int action;
    final MainActivity mainActivity;
    public StageDialogListener(MainActivity activity, int action) { mainActivity = activity; this.action = action; }
    @Override public void onClick(DialogInterface d, int w) {
        if (action == 1) mainActivity.promptNewStageName();
        else if (action == 2) mainActivity.applyNewStage();
        else if (action == 3) mainActivity.promptMoveStage();
        else if (action == 4) mainActivity.applyMoveStage();
    }
}
