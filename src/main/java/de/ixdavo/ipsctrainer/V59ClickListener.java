/*
 * Forwards a click to onOverallAnalysisClicked, which checks the SMTP settings and starts the mail
 * worker.
 */
package de.ixdavo.ipsctrainer;

import android.view.View;

public class V59ClickListener implements View.OnClickListener {
    private final PatchedMainActivityV59 act;
    public V59ClickListener(PatchedMainActivityV59 act){ this.act=act; }
    public void onClick(View v){ act.onOverallAnalysisClicked(); }
}
