/*
 * Supplies the rows of a navigation list. Each label string from the given list is shown in a row
 * layout beside an icon that is chosen only by the row's position, so the icon does not follow the
 * text if the list order changes.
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

import java.util.List;

public class NavigationAdapter extends BaseAdapter {

    /**
     * Each adapter keeps the inflater of the context it was made with.
     */
    private LayoutInflater inflater = null;
    private List<String> rows;

    /**
     * The list is held by reference, and its size and entries are read again on each call.
     */
    public NavigationAdapter(Context context, List<String> rows) {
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
        // A recycled row is reused as it is and only a missing one is inflated; every row then has
        // its text and icon set again, so no content from another position remains.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.navigation_list_row, parent, false);
        }
        TextView navText = vi.findViewById(R.id.navText);
        navText.setText(rows.get(position));
        ImageView imageView = vi.findViewById(R.id.icon);
        int drawable;
        // Position 0 gets the home icon and position 1 the overview icon; every later position,
        // for example 2 or 5, gets the settings icon.
        switch (position){
            case 0:
                drawable = R.drawable.nav_home;
                break;
            case 1:
                drawable = R.drawable.nav_overview;
                break;
            default:
                drawable = R.drawable.nav_settings;
        }
        imageView.setImageResource(drawable);
        return vi;
    }
}
