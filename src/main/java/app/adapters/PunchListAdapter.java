/*
 * Renders a day's punches for a list view, where each row is one comma-separated string of at
 * least fourteen fields. getView splits the row and builds a two-line styled label from the error
 * state and the correction, return, edited and automatic flags. It then sets the punch time and
 * picks a status icon. A tap handler attached to each row checks the current user's roles through
 * the PunchStore singleton. If the role is held, it opens EditPunchActivity with the whole row
 * string as the "PUNCH_DETAILS" extra.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.database.PunchStore;

import fi.melvotra.ta.android.R;
import fi.melvotra.ta.android.punch.EditPunchActivity;
import fi.melvotra.ta.android.util.SwipeListener;

import java.util.List;

public class PunchListAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    /**
     * The context is used three ways: to read string resources, to reach PunchStore for role
     * checks, and to start the edit activity on tap.
     */
    private Context context;
    private List<String> rows;

    public PunchListAdapter(Context context, List<String> rows) {
        this.context = context;
        this.rows = rows;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    //checking correction permission
    private boolean canPunchCorrect() {
        // Resolves the role list in three store calls: the current user name to a user id, the id
        // to permissions, then a membership test on the items. It runs on every tap, so a role
        // change in the store takes effect without rebuilding the list.
        PunchStore ps = PunchStore.getInstance(context);
        return ps.getUserPermissions(ps.getUserId(ps.getCurrentUserName())).getItems().contains("ROLE_PUNCH_CORRECTION");
    }

    /**
     * Same lookup as canPunchCorrect, but for the role needed to correct punches whose corrected
     * field is "true".
     */
    private boolean canWorkNumberPunchCorrect() {
        PunchStore ps = PunchStore.getInstance(context);
        return ps.getUserPermissions(ps.getUserId(ps.getCurrentUserName())).getItems().contains("ROLE_WORKNUMBER_PUNCH_CORRECTION");
    }

    public int getCount() {
        return rows.size();
    }

    public Object getItem(int position) {
        return rows.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null) {
            vi = inflater.inflate(R.layout.overview_day_list_item, parent, false);
        }
        // A fresh SwipeListener is attached on every bind and replaces the one a recycled view
        // carried, so a tap always acts on the row now shown at this position; only taps do
        // anything, and the four swipe callbacks are empty.
        vi.setOnTouchListener(new SwipeListener(context) {
            @Override
            public void onTap() {
                super.onTap();
                Intent intent;
                // Field 11 is the corrected flag. Corrected punches need
                // ROLE_WORKNUMBER_PUNCH_CORRECTION and all others need ROLE_PUNCH_CORRECTION;
                // without the role the method returns before building any intent, so the tap is
                // ignored.
                String[] details = rows.get(position).split(",");
                if (details[11].equals("true")) {
                    if (canWorkNumberPunchCorrect()){
                        intent = new Intent(context, EditPunchActivity.class);
                    } else return;
                } else if(canPunchCorrect()) {
                        intent = new Intent(context, EditPunchActivity.class);
                    } else return;
                // FLAG_ACTIVITY_NEW_TASK is set because the adapter's context need not be an
                // Activity, and Android requires this flag to start an activity from a
                // non-Activity context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The edit screen receives the unparsed row string and must split it with the same
                // field layout as this adapter.
                intent.putExtra("PUNCH_DETAILS", rows.get(position));
                context.startActivity(intent);
            }

            @Override
            public void onSwipeLeft() {}

            @Override
            public void onSwipeRight() {}

            @Override
            public void onSwipeUp() {}

            @Override
            public void onSwipeDown() {}
        });

        //split the punch details and show them
        TextView punchInfoAndTime = vi.findViewById(R.id.button_info);
        // Fields at index 4, 5 and 9 are not read here. A row with fewer than fourteen
        // comma-separated fields makes the read of index 13 throw ArrayIndexOutOfBoundsException,
        // and a field that itself holds a comma shifts every later field.
        String[] details = rows.get(position).split(",");

        String personalPunchCode = details[0];
        String progress = details[1];
        String punchTime = details[2];
        String returnTimeAndReturnAt = details[3];
        String punchCodeCompany = details[6];
        String edited = details[7];
        String automaticPunch = details[8];
        String expenditure = details[10];
        String corrected = details[11];
        String correctedTime = details[12];
        String workNumber = details[13];

        // Two identically styled copies of the edited label are made, shrunk to 70% and coloured
        // grey. They are later joined into larger strings with +, which keeps only their
        // characters, so each branch below applies size and colour again on the combined string.
        String editedText = context.getString(R.string.edited);
        SpannableString editedStringWrongDirection = new SpannableString(editedText);
        editedStringWrongDirection.setSpan(new RelativeSizeSpan(0.7f), 0, editedText.length(), 0);
        editedStringWrongDirection.setSpan(new ForegroundColorSpan(Color.parseColor("#88909C")), 0, editedText.length(), 0);
        SpannableString editedStringWrongPunch = new SpannableString(editedText);
        editedStringWrongPunch.setSpan(new RelativeSizeSpan(0.7f), 0, editedText.length(), 0);
        editedStringWrongPunch.setSpan(new ForegroundColorSpan(Color.parseColor("#88909C")), 0, editedText.length(), 0);


        //check if the punch has an error
        if (progress.equals("wrongDirection") || progress.equals("ERROR")) {
            if (progress.equals("wrongDirection")) {
                if (edited.equals("true")) {
                    String addOn = personalPunchCode + "\n" + context.getString(R.string.wrong_direction) + " " + editedStringWrongDirection;
                    SpannableString spannableString = new SpannableString(addOn);
                    // Everything after the punch code is shrunk to 70%; the part before the
                    // appended label is coloured red and the label grey.
                    spannableString.setSpan(new RelativeSizeSpan(0.7f), personalPunchCode.length(), addOn.length(), 0);
                    // The span ranges come from lengths. For example, a 4-character code, a
                    // 6-character label and a 30-character addOn give a size span of 4..30, red
                    // 4..24 and grey 24..30.
                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#da3c41")), personalPunchCode.length(), addOn.length() - editedStringWrongDirection.length(), 0);
                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#88909C")), addOn.length() - editedStringWrongDirection.length(), addOn.length(), 0);
                    punchInfoAndTime.setText(spannableString);
                } else if (automaticPunch.equals("true")) {
                    String addOn = personalPunchCode + "\n" + context.getString(R.string.wrong_direction) + " " + editedStringWrongPunch;
                    SpannableString spannableString = new SpannableString(addOn);
                    spannableString.setSpan(new RelativeSizeSpan(0.7f), personalPunchCode.length(), addOn.length(), 0);
                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#da3c41")), personalPunchCode.length(), addOn.length() - editedStringWrongPunch.length(), 0);
                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#88909C")), addOn.length() - editedStringWrongPunch.length(), addOn.length(), 0);
                    punchInfoAndTime.setText(spannableString);
                } else {
                    //wrong direction
                    String addOn = personalPunchCode + "\n" + context.getString(R.string.wrong_direction);
                    SpannableString spannableString = new SpannableString(addOn);
                    spannableString.setSpan(new RelativeSizeSpan(0.7f), personalPunchCode.length(), addOn.length(), 0);
                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#da3c41")), personalPunchCode.length(), addOn.length(), 0);
                    punchInfoAndTime.setText(spannableString);
                }
            } else if (progress.equals("ERROR")) {
                // This branch mirrors the wrong-direction one, with the error string in place of
                // the wrong direction string.
                if (edited.equals("true")) {
                    String addOn = personalPunchCode + "\n" + context.getString(R.string.error) + " " + editedStringWrongDirection;
                    SpannableString spannableString = new SpannableString(addOn);
                    spannableString.setSpan(new RelativeSizeSpan(0.7f), personalPunchCode.length(), addOn.length(), 0);
                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#da3c41")), personalPunchCode.length(), addOn.length() - editedStringWrongDirection.length(), 0);
                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#88909C")), addOn.length() - editedStringWrongDirection.length(), addOn.length(), 0);
                    punchInfoAndTime.setText(spannableString);
                } else if (automaticPunch.equals("true")) {
                    String addOn = personalPunchCode + "\n" + context.getString(R.string.error) + " " + editedStringWrongPunch;
                    SpannableString spannableString = new SpannableString(addOn);
                    spannableString.setSpan(new RelativeSizeSpan(0.7f), personalPunchCode.length(), addOn.length(), 0);
                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#da3c41")), personalPunchCode.length(), addOn.length() - editedStringWrongPunch.length(), 0);
                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#88909C")), addOn.length() - editedStringWrongPunch.length(), addOn.length(), 0);
                    punchInfoAndTime.setText(spannableString);
                } else {
                    //unspecified error
                    String addOn = personalPunchCode + "\n" + context.getString(R.string.error);
                    SpannableString spannableString = new SpannableString(addOn);
                    spannableString.setSpan(new RelativeSizeSpan(0.7f), personalPunchCode.length(), addOn.length(), 0);
                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#da3c41")), personalPunchCode.length(), addOn.length(), 0);
                    punchInfoAndTime.setText(spannableString);
                }
            }

        } else {
            //no error
            if (corrected.equals("true")) {
                // Outside the error states the second line is chosen in this order: correction,
                // return info, edited flag, automatic flag, and otherwise the code alone. A work
                // number "0" and a time "00:00:00" count as absent.
                if (workNumber.equals("0")) workNumber = "";
                if(correctedTime.equals("00:00:00")) correctedTime = "";
                // When the personal code is "notAvailable", the company code becomes the first
                // line. A second line appears only if a time or work number remains; for example,
                // "08:15:00" and "1234" add "\n08:15:00 1234", and with both absent the label is
                // the company code alone.
                if (personalPunchCode.equals("notAvailable")) {
                    String addOn = "";
                    if(!correctedTime.equals("") || !workNumber.equals("")) {
                        addOn = "\n" + correctedTime + " " + workNumber;
                    }
                    SpannableString spannableString = new SpannableString(punchCodeCompany + addOn);
                    spannableString.setSpan(new RelativeSizeSpan(0.7f), punchCodeCompany.length(), punchCodeCompany.length() + addOn.length(), 0);
                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#88909C")), punchCodeCompany.length(), punchCodeCompany.length() + addOn.length(), 0);
                    punchInfoAndTime.setText(spannableString);
                } else {
                    String addOn;
                    // With both values absent, the second line is the company code followed by two
                    // spaces. Otherwise the dot string sits between the company code and the time,
                    // as in the company code, a space, the dot, then "08:15:00 1234".
                    if (workNumber.equals("") && correctedTime.equals("")) {
                        addOn = "\n" + punchCodeCompany + " " + correctedTime + " " + workNumber;
                    } else addOn = "\n" + punchCodeCompany + " " + context.getString(R.string.dot) + correctedTime + " " + workNumber;
                    SpannableString spannableString = new SpannableString(personalPunchCode + addOn);
                    spannableString.setSpan(new RelativeSizeSpan(0.7f), personalPunchCode.length(), personalPunchCode.length() + addOn.length(), 0);
                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#88909C")), personalPunchCode.length(), personalPunchCode.length() + addOn.length(), 0);
                    punchInfoAndTime.setText(spannableString);
                }
            } else if (!returnTimeAndReturnAt.equals("notAvailable")) {
                // Field 3 holds the return time and the return place separated by whitespace; both
                // tokens must be present, because a single token makes the read of index 1 throw.
                String[] returnTimeAndReturnAtArray = returnTimeAndReturnAt.split("\\s+");
                String returnTime = returnTimeAndReturnAtArray[0];
                String returnAt = returnTimeAndReturnAtArray[1];
                //return
                String addOn = "\n" + context.getString(R.string.return_time) +" "+ returnTime + " " + context.getString(R.string.return_at) + " " + returnAt;
                SpannableString spannableString = new SpannableString(personalPunchCode + addOn);
                spannableString.setSpan(new RelativeSizeSpan(0.7f), personalPunchCode.length(), personalPunchCode.length() + addOn.length(), 0);
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#88909C")), personalPunchCode.length(), personalPunchCode.length() + addOn.length(), 0);
                punchInfoAndTime.setText(spannableString);
            } else if (edited.equals("true")) {
                // Edited punches use the plain edited string resource on a second line and style
                // it here, not the prebuilt styled copies.
                String addOn = "\n" + context.getString(R.string.edited);
                SpannableString spannableString = new SpannableString(personalPunchCode + addOn);
                spannableString.setSpan(new RelativeSizeSpan(0.7f), personalPunchCode.length(), personalPunchCode.length() + addOn.length(), 0);
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#88909C")), personalPunchCode.length(), personalPunchCode.length() + addOn.length(), 0);
                punchInfoAndTime.setText(spannableString);
            } else if (automaticPunch.equals("true")) {
                //automatic punch
                String addOn = "\n" + context.getString(R.string.automatic_punch);
                SpannableString spannableString = new SpannableString(personalPunchCode + addOn);
                spannableString.setSpan(new RelativeSizeSpan(0.7f), personalPunchCode.length(), personalPunchCode.length() + addOn.length(), 0);
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#88909C")), personalPunchCode.length(), personalPunchCode.length() + addOn.length(), 0);
                punchInfoAndTime.setText(spannableString);
            } else {
                // A row with none of these flags shows just the personal code, with no styling.
                punchInfoAndTime.setText(personalPunchCode);
            }
        }

        //set time of the punch
        TextView time = vi.findViewById(R.id.overview_list_punch_time);
        // The time from field 2 is shown exactly as stored.
        time.setText(punchTime);

        //choose the status icon of the punch
        ImageView status = vi.findViewById(R.id.status_image);
        //automatic punches get the blue status
        if (automaticPunch.equals("true")){
            status.setImageResource(R.drawable.status_blue);
        } else {
            // The automatic flag is checked before progress, so an automatic punch is blue even
            // when its progress is ERROR. Any progress value not listed leaves the image the view
            // already had, which on a recycled row is the previous row's icon.
            switch (progress) {
                case "OK":
                    if (corrected.equals("true")) {
                        //corrected punches also get the blue status
                        status.setImageResource(R.drawable.status_blue);
                        // This break ends the OK case early so that the green image below does not
                        // replace the blue one.
                        break;
                    }
                    //green status
                    status.setImageResource(R.drawable.status_green);
                    break;
                case "wrongDirection":
                case "ERROR":
                    //red status
                    status.setImageResource(R.drawable.status_red);
                    break;
                case "noStatus":
                case "notOK":
                    //gray status
                    status.setImageResource(R.drawable.status_gray);
                    break;
            }
        }
        return vi;
    }
}
