/*
 * Shows popup list buttons, each built from one row string. The string is stripped of brackets and
 * split on commas. The first field becomes the button label, and the fourth and fifth fields
 * together pick the icon. A row with fewer than five fields makes the lookups throw.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fi.melvotra.ta.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PopupButtonAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    private List<String> rows;


    /**
     * Stores the row list by reference and takes the layout inflater from the given context, for
     * building rows later.
     */
    public PopupButtonAdapter(Context context, List<String> rows) {
        this.rows = rows;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        if(convertView == null) {
            vi = inflater.inflate(R.layout.popup_list_row, parent, false);
        }
        TextView buttonText = vi.findViewById(R.id.popupButtonText);
        // Removing both brackets before splitting turns a row such as "[Name, a, b, 0, 10]" into
        // the fields "Name", " a", " b", " 0" and " 10"; each field after the first keeps the
        // space that followed its comma.
        String[] rowArray = rows.get(position).replace("[","").replace("]","").split(",");
        List<String> rowList = new ArrayList<>(Arrays.asList(rowArray));
        buttonText.setText(rowList.get(0));
        // The fields at index 3 and 4 are rejoined with a comma; for the row above this gives " 0,
        // 10".
        String type = rowList.get(3) + "," + rowList.get(4);

        ImageView image = vi.findViewById(R.id.popupButtonicon);
        int drawable;
        // Spaces are stripped before matching, which turns " 0, 10" into "0,10", so the key does
        // not depend on spacing after commas; any pair not listed falls back to the other_black
        // icon.
        switch (type.replaceAll(" ","")) {
            case "0,10":
                drawable = R.drawable.in_black;
                break;
            case "0,11":
                drawable = R.drawable.out_black;
                break;
            case "0,12":
                drawable = R.drawable.lunch_bleck;
                break;
            case "0,13":
                drawable = R.drawable.overwork_black;
                break;
            case "0,14":
                drawable = R.drawable.travel_in_bleck;
                break;
            case "0,15":
                drawable = R.drawable.travel_out_black;
                break;
            case "0,16":
                drawable = R.drawable.own_b_black;
                break;
            case "0,17":
                drawable = R.drawable.sick_black;
                break;
            case "0,18":
                drawable = R.drawable.vacation_black;
                break;
            default:
                drawable = R.drawable.other_black;
        }
        image.setImageResource(drawable);
        return vi;
    }
}
