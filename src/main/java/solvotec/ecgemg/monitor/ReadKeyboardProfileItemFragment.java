/*
 * Edits one profile value in a keyboard dialog. The row to edit is chosen by
 * ReadProfileAdapter.itemPosition, which must index into the 16 rows of
 * ReadKeyboardProfileFragment. When the user presses Done, the typed text goes into
 * ReadKeyboardProfileFragment.ItemText, the profile list is attached, and the text and row index
 * are passed to ReadProfileAdapter.retrieveCaptionText. The list adapter is then set again so the
 * row is redrawn, and the dialog detaches.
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

public class ReadKeyboardProfileItemFragment extends DialogFragment {

    public static EditText profileItem=null;

    public ReadKeyboardProfileItemFragment() {
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ItemText is cleared so a value left by an earlier dialog is not taken as this entry.
        ReadKeyboardProfileFragment.ItemText="";

        // Inflate the layout to use as dialog or embedded fragment
        View view=inflater.inflate(R.layout.kbd_profile, container, false);

        TextView title=(TextView)view.findViewById(R.id.label);

        // The title shows the row name and its current value in brackets. For row 3 it reads "
        // Telephone number  (current number)". Row 15, the person ID, also gets the
        // three_characters note.
        if (ReadProfileAdapter.itemPosition==15) title.setText(ReadKeyboardProfileFragment.myTitles[ReadProfileAdapter.itemPosition]+"  ("+getResources().getString(R.string.three_characters)+")  ("+ReadKeyboardProfileFragment.myCaptions[ReadProfileAdapter.itemPosition]+")");
        else title.setText(ReadKeyboardProfileFragment.myTitles[ReadProfileAdapter.itemPosition]+"  ("+ReadKeyboardProfileFragment.myCaptions[ReadProfileAdapter.itemPosition]+")");
        title.setTextColor(Color.rgb(122,197,205));
        title.setBackgroundColor(SolvoTec.backGroundColor);
        title.setTextSize(16);


        profileItem=(EditText)view.findViewById(R.id.profileitem);

        profileItem.setTextColor(Color.WHITE);
        profileItem.setFocusable(true);
        profileItem.setText("");
        profileItem.setHint(" "+getResources().getString(R.string.touch_here));

        profileItem.setOnEditorActionListener(

                new EditText.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean handled = false;

                        // Any editor action clears the hint, not only Done.
                        profileItem.setHint(" ");

                        if (actionId == EditorInfo.IME_ACTION_DONE) {

                            // Hide keyboard and close dialog
                            ReadKeyboardProfileFragment.ItemText=profileItem.getText().toString();
                            // ItemText has already taken the text, so clearing the field here does
                            // not lose the value passed on below.
                            profileItem.setText("");
                            Log.i("Item text", ReadKeyboardProfileFragment.ItemText);
                            InputMethodManager imm = (InputMethodManager)SolvoTec.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(profileItem.getWindowToken(), 0);
                            // The profile list is attached before its adapter is used below, so
                            // that listview2 and adapter refer to the list being shown.
                            SolvoTec.attachProfileFragment();

                            ReadProfileAdapter.retrieveCaptionText(ReadKeyboardProfileFragment.ItemText,ReadProfileAdapter.itemPosition);
                            // Setting the same adapter again makes the list rebuild its rows from
                            // the arrays.
                            ReadKeyboardProfileFragment.listview2.setAdapter(ReadKeyboardProfileFragment.adapter);

                            // The list scrolls back to the edited row so the user sees the new
                            // value.
                            ReadKeyboardProfileFragment.listview2.setSelection(ReadProfileAdapter.itemPosition);

                            finish();
                            handled = true;
                        }
                        return handled;
                    }
                });
        return view;
    }

    private static void finish() {
        SolvoTec.detachReadKeyboardProfileItemFragment();
    }

}
