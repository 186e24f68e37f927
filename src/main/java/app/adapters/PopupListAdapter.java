/*
 * Turns a list of role names into popup rows, each shown as a text label and an icon; views passed
 * back in are reused instead of inflated again.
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

public class PopupListAdapter extends BaseAdapter {

    private List<String> items;
    /**
     * Each adapter keeps the inflater of the context it was made with.
     */
    private LayoutInflater inflater;

    public PopupListAdapter(Context context, List<String> items){
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {return items.size();}

    @Override
    public Object getItem(int index){return items.get(index);}

    /**
     * The id is just the position, so it carries nothing beyond list order.
     */
    @Override
    public long getItemId(int i){return i;}

    @Override
    public View getView(int position, View convertView, ViewGroup parent){

        if(convertView == null){
            // Inflated only when no view is passed back for reuse; the parent supplies layout
            // parameters but the row is not attached to it here.
            convertView = inflater.inflate(R.layout.popup_list_row, parent, false);
        }

        TextView label = convertView.findViewById(R.id.popupButtonText);
        ImageView icon = convertView.findViewById(R.id.popupButtonicon);

        // Only these four role strings set text and icon; any other string leaves the view as it
        // was inflated or last filled.
        switch (items.get(position)){

            case "ROLE_FUTURE_PUNCH":

                label.setText(R.string.future_punch);
                icon.setImageResource(R.drawable.future_punch);
                break;

            case "ROLE_WORK_NUMBER_PUNCH":

                label.setText(R.string.work_number);
                icon.setImageResource(R.drawable.work_number_punch);
                break;

            case "ROLE_PUNCH":

                label.setText(R.string.punch);
                icon.setImageResource(R.drawable.regular_punch);
                break;

            case "ROLE_PUNCH_CORRECTION":

                label.setText(R.string.add_history_punch);
                icon.setImageResource(R.drawable.history_punch);
                break;

        }

        return convertView;

    }

}
