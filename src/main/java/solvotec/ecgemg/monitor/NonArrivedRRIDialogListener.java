/*
 * Dialog click handler: the positive button dismisses the dialog, clears
 * SolvoTec.nonArrivedRRIdialogOn and resets numberOfNonArrivedRRI to zero; any other button leaves
 * that state unchanged.
 */
package solvotec.ecgemg.monitor;

import android.content.DialogInterface;

class NonArrivedRRIDialogListener implements DialogInterface.OnClickListener {

    /**
     * Handles onClick events.
     */
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            
            case DialogInterface.BUTTON_POSITIVE:
                dialog.dismiss();
                SolvoTec.nonArrivedRRIdialogOn=false;
                SolvoTec.numberOfNonArrivedRRI=0;
                break;
            
            default:
                break;
        }
    }
}
