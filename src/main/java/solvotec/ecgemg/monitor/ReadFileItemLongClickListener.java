/*
 * Handles a long press on the recordings list. For a non-patient user and any row after the first,
 * it opens a dialog whose neutral button deletes the recording through
 * ReadFileFragment.deleteFiles. The positive button only dismisses the dialog. The row index is
 * kept in the static ReadFileFragment.positionID, and the delete callback reads it only when the
 * button is pressed.
 */
package solvotec.ecgemg.monitor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

class ReadFileItemLongClickListener implements AdapterView.OnItemLongClickListener {

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View item, int position, long idPosition) {
        boolean result = true;
        // Row ids are shifted down by one, so id 3 becomes index 2. Id 0 gives -1, which fails the
        // check below, so the method returns false and the press is not consumed.
        ReadFileFragment.positionID=(int)idPosition-1;
        if (ReadFileFragment.positionID>-1 && SolvoTec.user_is_patient==false) {

            android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(SolvoTec.getContext());

            // set dialog message
            alertDialogBuilder
                    .setMessage("Want to ?")
                    .setCancelable(true)
                    .setPositiveButton("cancel",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.cancel();
                        }
                    });

            alertDialogBuilder.setNeutralButton("delete recording", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    ReadFileFragment.deleteFiles(ReadFileFragment.positionID);
                    dialog.cancel();
                }
            });


            // The builder uses SolvoTec.getContext(), so showing the dialog depends on that
            // context being able to host a window.
            android.app.AlertDialog alert = alertDialogBuilder.create();
            alert.show();
            result=true;
        } else result=false;

        return result;
    }


}
