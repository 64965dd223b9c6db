/*
 * Shows a keyboard dialog that reads a password into SolvoTec.passWord. It reuses the single-field
 * kbd_profile layout and overrides its title and hint. When the user presses Done, the text is
 * copied out, the field is emptied, the keyboard is hidden, and SolvoTec detaches the dialog. No
 * text is saved until Done is pressed.
 */
package solvotec.ecgemg.monitor;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Dialog that reads a password into SolvoTec.passWord, reusing the kbd_profile layout of the
 * profile item editor.
 */
public class ReadKeyboardPasswordFragment extends DialogFragment {

    public static EditText passWord=null;

    public ReadKeyboardPasswordFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears the text shared with the profile dialogs. The password itself is kept apart, in
        // SolvoTec.passWord.
        ReadKeyboardProfileFragment.ItemText="";

        // Inflate the layout to use as dialog or embedded fragment
        View view=inflater.inflate(R.layout.kbd_profile, container, false);

        TextView title=(TextView)view.findViewById(R.id.label);

        // The label and its colours are set in code because kbd_profile is also used by the
        // profile item editor, which writes its own title.
        title.setText(" Password");
        title.setTextColor(Color.rgb(122,197,205));
        title.setBackgroundColor(SolvoTec.backGroundColor);
        title.setTextSize(16);


        passWord=(EditText)view.findViewById(R.id.profileitem);

        passWord.setTextColor(Color.WHITE);
        passWord.setFocusable(true);
        passWord.setText("");
        passWord.setHint(" Hit here and type password");

        passWord.setOnEditorActionListener(
                new EditText.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean handled = false;

                        // Any editor action removes the hint, including actions other than Done.
                        passWord.setHint("");

                        if (actionId == EditorInfo.IME_ACTION_DONE) {

                            // Hide keyboard and close dialog
                            SolvoTec.passWord=passWord.getText().toString();
                            // The field is cleared right after its text is copied, so the typed
                            // password does not stay visible in the view.
                            passWord.setText("");
                            // This logs the shared ItemText, not the password. ItemText was set to
                            // empty in onCreateView, so it stays empty here unless another dialog
                            // changed it in the meantime.
                            Log.i("Item text", ReadKeyboardProfileFragment.ItemText);
                            InputMethodManager imm = (InputMethodManager)SolvoTec.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(passWord.getWindowToken(), 0);
                            // finish is static and detaches the dialog through SolvoTec, not
                            // through this instance.
                            finish();
                            handled = true;
                        }
                        return handled;
                    }
                });
        return view;
    }

    private static void finish() {
        SolvoTec.detachReadKeyboardPasswordFragment();
    }

}
