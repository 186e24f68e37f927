/*
 * Fills a week list from comma-separated row strings and keeps one week highlighted, with an
 * indicator on the current week while another week is picked. Static fields hold the pick, the
 * current row and the off-screen deselections, shared by every instance. When no week is picked,
 * the first bound row whose key equals its rest date is selected; that and each tap store the key
 * in OverviewActivity.mondayDate and refresh the work and overtime totals through updateSummary.
 * Taps move the highlight through OverviewActivity.layoutManager.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fi.melvotra.ta.android.R;
import fi.melvotra.ta.android.dailySum.OverviewActivity;
import fi.melvotra.ta.android.util.NonScrollableList;

import java.util.ArrayList;
import java.util.List;

public class WeekListAdapter2 extends RecyclerView.Adapter<WeekListAdapter2.WeekViewHolder>{

    private List<String> rows;
    /**
     * -10 means no week picked yet; any value from 0 up is a row index.
     */
    public static int selectedPosition; // stores index where user tapped last
    public static int indicatorPosition;
    private TextView workHourText, overtimeHourText;
    private Context context;
    private NonScrollableList weekList;
    public static List<Integer> deselectedPositions;
    private OverviewActivity overview = new OverviewActivity();

    public WeekListAdapter2(Context context, List<String> rows, TextView workHourText, TextView overtimeHourText,
                            NonScrollableList weekList) {

        this.rows = rows;
        this.context = context;
        this.workHourText = workHourText;
        this.overtimeHourText = overtimeHourText;
        // Reset on every new adapter, unlike the day list, so the current week is selected again
        // by the next bind that finds a matching row.
        selectedPosition = -10;
        indicatorPosition = -100;
        this.weekList = weekList;
        deselectedPositions = new ArrayList<>();

    }

    class WeekViewHolder extends RecyclerView.ViewHolder{

        TextView dateText, weekNameText;
        ImageView indicatorImage;
        RelativeLayout textLayout;
        RelativeLayout rowLayout;

        WeekViewHolder(View itemView) {
            super(itemView);

            dateText = itemView.findViewById(R.id.week_dates);
            weekNameText = itemView.findViewById(R.id.week_names);
            indicatorImage = itemView.findViewById(R.id.current_date_indicator);
            textLayout = itemView.findViewById(R.id.weekListInOverviewTextLayout);
            rowLayout = itemView.findViewById(R.id.week_list_layout);

        }
    }

    @Override
    public void onBindViewHolder(WeekViewHolder holder, final int position) {

        // Each row is comma-separated as date text, week key and rest date; only these first three
        // fields are read, and fewer throw ArrayIndexOutOfBoundsException.
        String row = rows.get(holder.getAdapterPosition()); // get next row to read
        String[] separated = row.split(","); // separate row to name and date
        final String dateName = separated[0];
        final String weekKey = separated[1];
        String restDate = separated[2];
        holder.dateText.setText(dateName);
        holder.dateText.setTextColor(Color.BLACK);
        // Week rows show no name, so that text view stays hidden.
        holder.weekNameText.setVisibility(View.INVISIBLE);

        // The current week's row shows the indicator on bind while another week is selected, as
        // the tap handler and the scroll listener do; every other row hides it.
        if(!restDate.equals("notCurrentDayOrWeek")) {
            holder.indicatorImage.setVisibility(selectedPosition >= 0 && selectedPosition != holder.getAdapterPosition() ? View.VISIBLE : View.INVISIBLE);
            indicatorPosition = holder.getAdapterPosition();
        } else {
            holder.indicatorImage.setVisibility(View.INVISIBLE);
        }

        // Cleared first so a recycled view does not keep another row's highlight.
        holder.textLayout.setBackgroundResource(0);

        if (holder.getAdapterPosition() == selectedPosition) {
            holder.textLayout.setBackgroundResource(R.drawable.week_list_selector);
            holder.dateText.setTextColor(Color.WHITE);
        } else if(weekKey.equals(restDate) && selectedPosition == -10){
            holder.textLayout.setBackgroundResource(R.drawable.week_list_selector);
            holder.dateText.setTextColor(Color.WHITE);
            OverviewActivity.mondayDate = weekKey;
            overview.updateSummary(context, workHourText, overtimeHourText, weekList, weekKey);
            selectedPosition = holder.getAdapterPosition();
        }

        holder.rowLayout.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view){

                // The tapped week's key becomes the shared Monday date and the totals are
                // refreshed before the highlight moves.
                OverviewActivity.mondayDate = weekKey;
                overview.updateSummary(context, workHourText, overtimeHourText, weekList, weekKey);

                // revert last selected back
                View v = OverviewActivity.layoutManager.findViewByPosition(selectedPosition);
                // The previous row is restyled only while the layout manager holds its view;
                // otherwise its index is recorded in deselectedPositions.
                if(v != null){

                    RelativeLayout layout = v.findViewById(R.id.weekListInOverviewTextLayout);
                    layout.setBackgroundResource(0);

                    TextView dateText = v.findViewById(R.id.week_dates);
                    dateText.setTextColor(Color.BLACK);

                }else{
                    deselectedPositions.add(selectedPosition);
                }
                // select current tapped
                RelativeLayout textLayout = view.findViewById(R.id.weekListInOverviewTextLayout);
                textLayout.setBackgroundResource(R.drawable.week_list_selector);

                TextView dateText = view.findViewById(R.id.week_dates);
                dateText.setTextColor(Color.WHITE);

                if(indicatorPosition == holder.getAdapterPosition()){
                    // if holder position and indicator position are equal, hide indicator icon
                    View indicatorView = OverviewActivity.layoutManager.findViewByPosition(indicatorPosition);
                    if(indicatorView != null) {
                        ImageView imageIndicator = indicatorView.findViewById(R.id.current_date_indicator);
                        imageIndicator.setVisibility(View.GONE);
                    }
                }else {
                    View indicatorView = OverviewActivity.layoutManager.findViewByPosition(indicatorPosition);
                    if (indicatorView != null) {
                        ImageView imageIndicator = indicatorView.findViewById(R.id.current_date_indicator);
                        imageIndicator.setVisibility(View.VISIBLE);
                    }
                }


                // Set last because the lookups above need the previous pick.
                selectedPosition = holder.getAdapterPosition();
            }
        });


    }

    @Override
    public WeekViewHolder onCreateViewHolder(ViewGroup parent, int viewType){

        View view = LayoutInflater.from(context).inflate(R.layout.recycle_view_week_list_row, parent,
                false);
        return new WeekViewHolder(view);
    }

    @Override
    public int getItemCount() {return rows.size();}
}
