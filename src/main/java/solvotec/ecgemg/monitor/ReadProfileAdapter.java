/*
 * Renders the rows of an editable profile list and writes edited values back into static fields on
 * SolvoTec. getView picks one of three row layouts by position: a two-checkbox gender row at 4,
 * heart-rate rows with a tick box at 8 to 11, and a plain title-and-caption row elsewhere. While
 * rendering, it also installs click listeners on ReadKeyboardProfileFragment.listview2. A click
 * records the row in itemPosition and swaps to the item-editing fragment through SolvoTec. The
 * edited text comes back through retrieveCaptionText, keyed by the same row position, and clearing
 * a heart-rate value resets it to -1, recalculates thresholds and rebuilds the list in place.
 */
package solvotec.ecgemg.monitor;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Adapter over the profile titles. Captions and hints are parallel arrays indexed by the same row
 * position, so they need an entry for every position getView renders other than row 4, which reads
 * only titles.
 */
public class ReadProfileAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final String[] titles;
    private final String[] captions;
    private final String[] hints;
    /**
     * Holds the most recently inflated row. Each getView call overwrites it and then returns it,
     * so its value only matters within that call.
     */
    View rowView = null;
    /**
     * Row last chosen for editing, set by the click handlers below. Being static, one value is
     * shared by every adapter instance and can be read without a reference to one.
     */
    public static int itemPosition = 0;

    public ReadProfileAdapter(Context context, String[] titles, String[] captions, String[] hints) {
        // Passing titles makes the base adapter's count titles.length, so getView is asked for
        // positions 0 to titles.length - 1. ArrayAdapter's getItemId returns the position, which
        // the click listeners below rely on when they read id.
        super(context, R.layout.rowlayout, titles);
        this.context = context;
        this.titles = titles;
        this.captions = captions;
        this.hints = hints;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused. Every call inflates a fresh row, so listeners and checkbox
        // images are always rebuilt from the current SolvoTec values.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Row 4 is the gender row: two checkboxes instead of a caption. No list click listener is
        // installed in this branch, so the listeners from the last other row rendered stay in
        // place.
        if (position == 4) {
            rowView = inflater.inflate(R.layout.item_gender, parent, false);
            TextView titleView = (TextView) rowView.findViewById(R.id.label);
            TextView maleTextView = (TextView) rowView.findViewById(R.id.male);
            TextView femaleTextView = (TextView) rowView.findViewById(R.id.female);
            String title = titles[position];
            titleView.setText(title);
            titleView.setTextColor(Color.rgb(122, 197, 205));
            titleView.setTextSize(16);
            titleView.setPadding(0, 20, 0, 0);
            maleTextView.setText(SolvoTec.instance.getResources().getString(R.string.male));
            maleTextView.setTextColor(Color.GRAY);
            maleTextView.setTextSize(16);

            femaleTextView.setText(SolvoTec.instance.getResources().getString(R.string.female));
            femaleTextView.setTextColor(Color.GRAY);
            femaleTextView.setTextSize(16);

            final ImageView leftimageView = (ImageView) rowView.findViewById(R.id.lefticon);
            final ImageView rightimageView = (ImageView) rowView.findViewById(R.id.righticon);

            // A sex of 2 ticks the right box. Any other value, such as 1, 0 or an unset default,
            // ticks the left box, so those values look the same on screen.
            if (SolvoTec.sex == 2) {
                leftimageView.setImageResource(R.drawable.checkbox_empty);
                rightimageView.setImageResource(R.drawable.checkbox_tick);
            } else {
                leftimageView.setImageResource(R.drawable.checkbox_tick);
                rightimageView.setImageResource(R.drawable.checkbox_empty);
            }

            // The tag carries the row position into the listener, which reads it back only to look
            // up the title for logging.
            rightimageView.setTag(new Integer(position));

            rightimageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    String viewTagIds = titles[((Integer) view.getTag()).intValue()];
                    Log.i("viewTag right", viewTagIds);
                    // Writes the choice straight to SolvoTec.sex and swaps the two images in place
                    // without rebuilding the list. The list click handlers skip row 4, so these
                    // checkboxes are how this row changes sex.
                    SolvoTec.sex = 2;
                    leftimageView.setImageResource(R.drawable.checkbox_empty);
                    rightimageView.setImageResource(R.drawable.checkbox_tick);

                }
            });

            leftimageView.setTag(new Integer(position));
            leftimageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    String viewTagIds = titles[((Integer) view.getTag()).intValue()];
                    Log.i("viewTag", viewTagIds);
                    SolvoTec.sex = 1;
                    rightimageView.setImageResource(R.drawable.checkbox_empty);
                    leftimageView.setImageResource(R.drawable.checkbox_tick);

                }
            });
        } else if (position > 7 && position < 12) {
            // Rows 8 to 11 are the heart-rate rows. Each has a tick box that reflects whether the
            // matching SolvoTec value is set.
            rowView = inflater.inflate(R.layout.items_heartrate, parent, false);
            TextView titleView = (TextView) rowView.findViewById(R.id.label);
            TextView captionView = (TextView) rowView.findViewById(R.id.ItemCaption);
            String title = titles[position];
            titleView.setText(title);
            String caption = captions[position];
            captionView.setText(caption);
            String hint = hints[position];
            captionView.setHint(hint);
            captionView.setTextColor(Color.GRAY);
            captionView.setTextSize(24);
            captionView.setPadding(40, 0, 0, 0);
            titleView.setTextColor(Color.rgb(122, 197, 205));
            titleView.setTextSize(16);
            titleView.setPadding(0, 20, 0, 0);

            TextView givenTextView = (TextView) rowView.findViewById(R.id.given);
            givenTextView.setText(SolvoTec.instance.getResources().getString(R.string.given));
            givenTextView.setTextColor(Color.GRAY);
            givenTextView.setTextSize(16);
            final ImageView rightimageView = (ImageView) rowView.findViewById(R.id.righticon);

            // A value above 0 counts as set and shows a tick. A value of 0, or the -1 written when
            // a value is cleared, shows an empty box and a green caption. For example, a restingHR
            // of -1 on row 8 gives an empty box and green text.
            switch (position) {
                case 8:
                    if (SolvoTec.restingHR > 0) {
                        rightimageView.setImageResource(R.drawable.checkbox_tick);
                    } else {
                        rightimageView.setImageResource(R.drawable.checkbox_empty);
                        captionView.setTextColor(Color.GREEN);
                    }
                    break;
                case 9:
                    if (SolvoTec.aerobicHR > 0) {
                        rightimageView.setImageResource(R.drawable.checkbox_tick);
                    } else {
                        rightimageView.setImageResource(R.drawable.checkbox_empty);
                        captionView.setTextColor(Color.GREEN);
                    }
                    break;
                case 10:
                    if (SolvoTec.unaerobicHR > 0) {
                        rightimageView.setImageResource(R.drawable.checkbox_tick);
                    } else {
                        rightimageView.setImageResource(R.drawable.checkbox_empty);
                        captionView.setTextColor(Color.GREEN);
                    }
                    break;
                case 11:
                    if (SolvoTec.maximumHR > 0) {
                        rightimageView.setImageResource(R.drawable.checkbox_tick);
                    } else {
                        rightimageView.setImageResource(R.drawable.checkbox_empty);
                        captionView.setTextColor(Color.GREEN);
                    }
                    break;

                default:
                    break;
            }
            rightimageView.setTag(new Integer(position));
            rightimageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The tag holds the row position, 8 to 11, set just above. The switch unboxes
                    // it to pick which heart-rate value this box controls.
                    String viewTagIds = String.valueOf((Integer) view.getTag());
                    Integer viewTag = (Integer) view.getTag();
                    Log.i("viewTag right", viewTagIds);
                    Log.i("viewTag right", String.valueOf(SolvoTec.restingHR));
                    int index, top;
                    switch (viewTag) {
                        case 8:
                            // A ticked box means the value is set, so this clears it. Writing -1
                            // keeps the value at or below 0, so the next render shows the box
                            // empty. Thresholds are recalculated before the list is rebuilt, so
                            // the new rows read the updated values.
                            if (SolvoTec.restingHR > 0) {
                                rightimageView.setImageResource(R.drawable.checkbox_empty);
                                SolvoTec.restingHR = -1;
                                SolvoTec.calculateHRtresholds();
                                ReadKeyboardProfileFragment.setListView();
                                // Setting the adapter resets the list's scroll, so the first
                                // visible position and its child's offset from the top padding are
                                // saved first and restored after. With no children the offset is
                                // 0. For example, first visible 3, child top -40 and padding 8
                                // give setSelectionFromTop(3, -48).
                                index = ReadKeyboardProfileFragment.listview2.getFirstVisiblePosition();
                                View v = ReadKeyboardProfileFragment.listview2.getChildAt(0);
                                top = (v == null) ? 0 : v.getTop() - ReadKeyboardProfileFragment.listview2.getPaddingTop();
                                ReadKeyboardProfileFragment.listview2.setAdapter(ReadKeyboardProfileFragment.adapter);
                                ReadKeyboardProfileFragment.listview2.setSelectionFromTop(index, top);
                            } else {
                                // An empty box ticks at once and opens the editor for this row.
                                // itemPosition tells the editor which row is being edited, and
                                // retrieveCaptionText later stores the typed value under the same
                                // number.
                                rightimageView.setImageResource(R.drawable.checkbox_tick);
                                itemPosition = 8;
                                // These are the same three steps the list click handler uses: set
                                // inFragment, detach the list fragment, then attach the item
                                // editor.
                                SolvoTec.inFragment = 79;
                                SolvoTec.detachReadKeyboardProfileFragment();
                                SolvoTec.attachReadKeyboardProfileItemFragment();
                            }
                            break;
                        case 9:
                            if (SolvoTec.aerobicHR > 0) {
                                rightimageView.setImageResource(R.drawable.checkbox_empty);
                                SolvoTec.aerobicHR = -1;
                                SolvoTec.calculateHRtresholds();
                                ReadKeyboardProfileFragment.setListView();
                                index = ReadKeyboardProfileFragment.listview2.getFirstVisiblePosition();
                                View v = ReadKeyboardProfileFragment.listview2.getChildAt(0);
                                top = (v == null) ? 0 : v.getTop() - ReadKeyboardProfileFragment.listview2.getPaddingTop();
                                ReadKeyboardProfileFragment.listview2.setAdapter(ReadKeyboardProfileFragment.adapter);
                                ReadKeyboardProfileFragment.listview2.setSelectionFromTop(index, top);
                            } else {
                                rightimageView.setImageResource(R.drawable.checkbox_tick);
                                itemPosition = 9;
                                SolvoTec.inFragment = 79;
                                SolvoTec.detachReadKeyboardProfileFragment();
                                SolvoTec.attachReadKeyboardProfileItemFragment();
                            }
                            break;
                        case 10:
                            if (SolvoTec.unaerobicHR > 0) {
                                rightimageView.setImageResource(R.drawable.checkbox_empty);
                                SolvoTec.unaerobicHR = -1;
                                SolvoTec.calculateHRtresholds();
                                ReadKeyboardProfileFragment.setListView();
                                index = ReadKeyboardProfileFragment.listview2.getFirstVisiblePosition();
                                View v = ReadKeyboardProfileFragment.listview2.getChildAt(0);
                                top = (v == null) ? 0 : v.getTop() - ReadKeyboardProfileFragment.listview2.getPaddingTop();
                                ReadKeyboardProfileFragment.listview2.setAdapter(ReadKeyboardProfileFragment.adapter);
                                ReadKeyboardProfileFragment.listview2.setSelectionFromTop(index, top);
                            } else {
                                rightimageView.setImageResource(R.drawable.checkbox_tick);
                                itemPosition = 10;
                                SolvoTec.inFragment = 79;
                                SolvoTec.detachReadKeyboardProfileFragment();
                                SolvoTec.attachReadKeyboardProfileItemFragment();
                            }
                            break;
                        case 11:
                            if (SolvoTec.maximumHR > 0) {
                                rightimageView.setImageResource(R.drawable.checkbox_empty);
                                SolvoTec.maximumHR = -1;
                                SolvoTec.calculateHRtresholds();
                                ReadKeyboardProfileFragment.setListView();
                                index = ReadKeyboardProfileFragment.listview2.getFirstVisiblePosition();
                                View v = ReadKeyboardProfileFragment.listview2.getChildAt(0);
                                top = (v == null) ? 0 : v.getTop() - ReadKeyboardProfileFragment.listview2.getPaddingTop();
                                ReadKeyboardProfileFragment.listview2.setAdapter(ReadKeyboardProfileFragment.adapter);
                                ReadKeyboardProfileFragment.listview2.setSelectionFromTop(index, top);
                            } else {
                                rightimageView.setImageResource(R.drawable.checkbox_tick);
                                itemPosition = 11;
                                SolvoTec.inFragment = 79;
                                SolvoTec.detachReadKeyboardProfileFragment();
                                SolvoTec.attachReadKeyboardProfileItemFragment();
                            }
                            break;

                        default:
                            break;
                    }
                }
            });

            // Each heart-rate or plain row rendered replaces the list's click listener. Both
            // branches install the same logic, so whichever row rendered last, clicks behave the
            // same.
            ReadKeyboardProfileFragment.listview2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // For this adapter the id equals the position. Rows 4 and 14 do not open the
                    // editor: row 4 uses its checkboxes, and row 14 is handled by the long-click
                    // listener.
                    itemPosition = (int) id;
                    Log.i("itemPosition  position", String.valueOf(itemPosition) + "    " + String.valueOf(position));
                    if (itemPosition != 4 && itemPosition != 14) {
                        SolvoTec.inFragment = 79;
                        SolvoTec.detachReadKeyboardProfileFragment();
                        SolvoTec.attachReadKeyboardProfileItemFragment();
                    }
                }
            });
            // This listener is installed only from the heart-rate branch, so it is present on the
            // list once any row from 8 to 11 has been rendered.
            ReadKeyboardProfileFragment.listview2.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                    itemPosition = (int) id;
                    Log.i("itemPosition  position", String.valueOf(itemPosition) + "    " + String.valueOf(position));

                    if (itemPosition == 14) {
                        // A long press on row 14 clears the sensor's address and device number to
                        // a single space. It then rebuilds the list with the same scroll save and
                        // restore used by the tick boxes.
                        SolvoTec.address = " ";
                        SolvoTec.deviceNumber = " ";
                        Toast.makeText(SolvoTec.instance, "Sensor is removed", Toast.LENGTH_SHORT).show();
                        ReadKeyboardProfileFragment.setListView();
                        int index = ReadKeyboardProfileFragment.listview2.getFirstVisiblePosition();
                        View view = ReadKeyboardProfileFragment.listview2.getChildAt(0);
                        int top = (view == null) ? 0 : view.getTop() - ReadKeyboardProfileFragment.listview2.getPaddingTop();
                        ReadKeyboardProfileFragment.listview2.setAdapter(ReadKeyboardProfileFragment.adapter);
                        ReadKeyboardProfileFragment.listview2.setSelectionFromTop(index, top);
                    }
                    // Returning false reports the long press to the list view as not handled.
                    return false;
                }
            });
        } else {
            // Every other position, 0 to 3, 5 to 7 and 12 upward, gets the plain title and caption
            // row. The hint shows whenever the caption text is empty.
            rowView = inflater.inflate(R.layout.item, parent, false);
            TextView titleView = (TextView) rowView.findViewById(R.id.label);
            TextView captionView = (TextView) rowView.findViewById(R.id.ItemCaption);
            String title = titles[position];
            titleView.setText(title);
            String caption = captions[position];
            captionView.setText(caption);
            String hint = hints[position];
            captionView.setHint(hint);
            captionView.setTextColor(Color.GRAY);
            captionView.setTextSize(24);
            captionView.setPadding(40, 0, 0, 0);
            titleView.setTextColor(Color.rgb(122, 197, 205));
            titleView.setTextSize(16);
            titleView.setPadding(0, 20, 0, 0);
            // Same click handling as the heart-rate branch, so rows open the editor even when no
            // heart-rate row has been rendered yet.
            ReadKeyboardProfileFragment.listview2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    itemPosition = (int) id;
                    Log.i("itemPosition  position", String.valueOf(itemPosition) + "    " + String.valueOf(position));
                    if (itemPosition != 4 && itemPosition != 14) {
                        SolvoTec.inFragment = 79;
                        SolvoTec.detachReadKeyboardProfileFragment();
                        SolvoTec.attachReadKeyboardProfileItemFragment();
                    }
                }
            });
        }
        return rowView;
    }


    /**
     * Stores edited text into the matching SolvoTec field for the given row. Rows 0 to 3 and 15
     * store the text as it is, including an empty string. For numeric rows, text that does not
     * parse, including an empty string, throws NumberFormatException, which is swallowed, so the
     * previous value is kept. Row 14 and any position with no case are ignored.
     */
    public static void retrieveCaptionText(String captionText, int itemPosition) {
        Log.i("retrieveCaptionTex", captionText + "     " + String.valueOf(itemPosition));
        // itemPosition here is the parameter, which shadows the static field of the same name.
        // Callers pass the row that was opened for editing.
        switch (itemPosition) {
            case 0:
                SolvoTec.firstName = captionText;
                break;
            case 1:
                SolvoTec.lastName = captionText;
                break;
            case 2:
                SolvoTec.emailAddress = captionText;
                break;
            case 3:
                SolvoTec.telephoneNumber = captionText;
                break;
            case 4:
                try {
                    // Accepts integer text only: "2" is stored, while "2.0" fails and leaves sex
                    // as it was.
                    SolvoTec.sex = Integer.parseInt(captionText);
                } catch (NumberFormatException nfe) {
                }
                break;
            case 5:
                try {
                    // Decimal text such as "72.5" is accepted. Double.parseDouble also trims
                    // surrounding whitespace and accepts forms such as "1e2".
                    SolvoTec.weight = Double.parseDouble(captionText);
                } catch (NumberFormatException nfe) {
                }
                break;
            case 6:
                try {
                    SolvoTec.personHeight = Double.parseDouble(captionText);
                } catch (NumberFormatException nfe) {
                }
                break;
            case 7:
                try {
                    SolvoTec.age = Double.parseDouble(captionText);
                } catch (NumberFormatException nfe) {
                }
                break;
            case 8:
                try {
                    // If parsing fails, neither the value nor its calculated copy changes and no
                    // recalculation runs. On success, for example "60", restingHR and
                    // restingHRcalculated both become 60.0.
                    SolvoTec.restingHR = Double.parseDouble(captionText);
                    SolvoTec.restingHRcalculated = SolvoTec.restingHR;
                    // Called after both assignments, so the recalculation sees the new value; rows
                    // 9 to 11 follow the same order.
                    SolvoTec.calculateHRtresholds();
                } catch (NumberFormatException nfe) {
                }
                break;
            case 9:
                try {
                    SolvoTec.aerobicHR = Double.parseDouble(captionText);
                    SolvoTec.aerobicHRcalculated = SolvoTec.aerobicHR;
                    SolvoTec.calculateHRtresholds();
                } catch (NumberFormatException nfe) {
                }
                break;
            case 10:
                try {
                    SolvoTec.unaerobicHR = Double.parseDouble(captionText);
                    SolvoTec.unaerobicHRcalculated = SolvoTec.unaerobicHR;
                    SolvoTec.calculateHRtresholds();
                } catch (NumberFormatException nfe) {
                }
                break;
            case 11:
                try {
                    SolvoTec.maximumHR = Double.parseDouble(captionText);
                    SolvoTec.maximumHRcalculated = SolvoTec.maximumHR;
                    SolvoTec.calculateHRtresholds();
                } catch (NumberFormatException nfe) {
                }
                break;
            case 12:
                try {
                    // Stored as parsed, with no threshold recalculation, unlike rows 8 to 11.
                    SolvoTec.MainBeatSPEEDtreshold = Double.parseDouble(captionText);
                } catch (NumberFormatException nfe) {
                }
                break;
            case 13:
                try {
                    // Integer parse: "3" is stored, while "3.5" is rejected and the old value is
                    // kept.
                    SolvoTec.MainBeatextraDifferenceTreshold = Integer.parseInt(captionText);
                    Log.i("MainBeatextraDifferenceTreshold", String.valueOf(SolvoTec.MainBeatextraDifferenceTreshold));
                } catch (NumberFormatException nfe) {

                }
                break;
            case 15:
                // Row 15 writes the same text to both ID fields, so the two match after an edit.
                SolvoTec.personID = captionText;
                SolvoTec.personIDanalysis = captionText;
                break;
        }
    }

}
