/*
 * Shows a keyboard dialog that stores one line of text as SolvoTec.MainBeatfile_tag. The tag is
 * cleared when the view is created and is set only when the user presses the keyboard's Done
 * action. Done also hides the keyboard and asks SolvoTec to detach the dialog. The field is
 * exposed through the static mfile_tagEdit.
 */
package solvotec.ecgemg.monitor;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Dialog that reads a file tag from the soft keyboard into SolvoTec.MainBeatfile_tag.
 */
public class ReadKeyboardFiletagFragment extends DialogFragment {

    public static EditText mfile_tagEdit=null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The tag starts empty each time the dialog opens, so closing it without Done leaves an
        // empty tag instead of the previous one.
        SolvoTec.MainBeatfile_tag="";

        // Inflate the layout to use as dialog or embedded fragment
        View view=inflater.inflate(R.layout.kbd_file, container, false);
        mfile_tagEdit=(EditText)view.findViewById(R.id.mfile_tag);
        mfile_tagEdit.setFocusable(true);

        // Show keyboard
        InputMethodManager imm = (InputMethodManager)SolvoTec.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT only requests the keyboard; the system may still keep it hidden until the
        // field is touched.
        imm.showSoftInput(mfile_tagEdit, InputMethodManager.SHOW_IMPLICIT);

        mfile_tagEdit.setOnEditorActionListener(
                new EditText.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)  {
                        boolean handled = false;
                        // Only the Done action commits. Any other action returns false, so the
                        // editor's default handling still runs.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {

                            // The text is read before the keyboard is hidden and the dialog
                            // detached, while the field still holds it.
                            SolvoTec.MainBeatfile_tag=mfile_tagEdit.getText().toString();
                            // Hide keyboard
                            InputMethodManager imm = (InputMethodManager)SolvoTec.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(mfile_tagEdit.getWindowToken(), 0);

                            finish();
                            handled = true;
                        }
                        return handled;
                    }
                });

        return view;
    }

    /**
     * This method is static, so it detaches the dialog through SolvoTec rather than through this
     * instance.
     */
    private static void finish() {
        SolvoTec.detachReadKeyboardFiletagFragment();
    }

}
