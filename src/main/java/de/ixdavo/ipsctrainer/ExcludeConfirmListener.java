/*
 * Handles both buttons of the confirmation dialog for excluding a shooter from the overall
 * statistics. The positive button stores the exclusion through the owning activity, and any other
 * button unticks the checkbox that opened the dialog.
 */
package de.ixdavo.ipsctrainer;

class ExcludeConfirmListener implements android.content.DialogInterface.OnClickListener { final PatchedMainActivityV50 owner; final String shooterName; final android.widget.CompoundButton checkbox; ExcludeConfirmListener(PatchedMainActivityV50 owner, String shooterName, android.widget.CompoundButton checkbox) { this.owner = owner; this.shooterName = shooterName; this.checkbox = checkbox; } public void onClick(android.content.DialogInterface dialog, int which) { if (which == android.content.DialogInterface.BUTTON_POSITIVE) owner.setExcludedFromStats(shooterName, true); else checkbox.setChecked(false); } }
