/*
 * Fills a day list from comma-separated row strings and keeps one row highlighted as the chosen
 * day, with an indicator that can mark the current row. The pick, the current row and the
 * off-screen deselections live in static fields shared by every instance; selectedPosition
 * survives a new adapter when it holds a row index. Each bind rebuilds the punch type list through
 * WorkPunch and may auto-select its row. A tap stores the row's key in WorkPunch.selectedDate,
 * shows the view that PunchTypeListAdapter.selectedPosition asks for, moves the highlight through
 * WorkPunch.dayLayoutManager, and toggles the indicator.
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
import fi.melvotra.ta.android.punch.WorkPunch;
import fi.melvotra.ta.android.util.NonScrollableList;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DayListAdapter extends RecyclerView.Adapter<DayListAdapter.DayViewHolder> {

    private List<String> rows;
    public static int selectedPosition = -10; // stores index where user tapped last
    /**
     * Index of the row bound as the current day or week; -100 until such a row is bound, and
     * afterwards the last such row bound.
     */
    public static int indicatorPosition;
    private TextView emptyListMessage, currentDateText, statusText, statusLabel, balanceText, balanceLabel;
    private Context context;
    private NonScrollableList punchList;
    /**
     * Row indexes that lost the highlight while off-screen, since a tap can only restyle rows the
     * layout manager still holds; static, so every instance shares the list the latest constructor
     * made.
     */
    public static List<Integer> deselectedPositions;
    private WorkPunch punch = new WorkPunch();
    private RelativeLayout headerLayout;
    private RecyclerView recyclerView;

    public DayListAdapter(Context context, List<String> rows, TextView emptyListMessage, TextView currentDateText,
                       TextView statusText, TextView statusLabel, TextView balanceText, TextView balanceLabel,
                       NonScrollableList punchList, RecyclerView recyclerView, RelativeLayout headerLayout) {

        this.rows = rows;
        this.context = context;
        this.emptyListMessage = emptyListMessage;
        this.statusText = statusText;
        this.statusLabel = statusLabel;
        this.balanceText = balanceText;
        this.currentDateText = currentDateText;
        this.balanceLabel = balanceLabel;
        // A value below zero means no valid earlier pick, so it resets to -10, the marker that lets
        // the first bind whose key matches its rest date select itself. A row index, 0 included,
        // survives a new adapter.
        if(selectedPosition < 0) {selectedPosition = -10;}
        // Reset on each new adapter; while it stays -100 the tap handler finds no view for it and
        // leaves every indicator alone.
        indicatorPosition = -100;
        this.punchList = punchList;
        deselectedPositions = new ArrayList<>();
        this.recyclerView = recyclerView;
        this.headerLayout = headerLayout;

    }

    class DayViewHolder extends RecyclerView.ViewHolder{

        TextView dateText, dayNameText;
        RelativeLayout textLayout;
        ImageView indicatorImage;
        RelativeLayout rowLayout;

        DayViewHolder(View itemView) {
            super(itemView);

            dateText = itemView.findViewById(R.id.day_or_week_dates);
            dayNameText = itemView.findViewById(R.id.day_names);
            indicatorImage = itemView.findViewById(R.id.current_date_indicator);
            textLayout = itemView.findViewById(R.id.dayOrWeekListInOverviewTextLayout);
            rowLayout = itemView.findViewById(R.id.day_list_layout);

        }
    }

    @Override
    public void onBindViewHolder(DayViewHolder holder, final int position) {

        // Each row is comma-separated as date name, key, rest date and day name; a row with fewer
        // than four fields throws ArrayIndexOutOfBoundsException below.
        String row = rows.get(holder.getAdapterPosition()); // get next row to read
        String[] separated = row.split(","); // separate row to name and date
        final String dateName = separated[0];
        final String dateKey = separated[1];
        String restDate = separated[2];
        holder.dateText.setText(dateName);
        holder.dateText.setTextColor(Color.BLACK);
        String name = separated[3];
        holder.dayNameText.setText(name);
        holder.dayNameText.setTextColor(Color.BLACK);

        // The punch type list is set up again on every bind, with true only when the user's roles
        // include ROLE_WORK_NUMBER_PUNCH.
        if(punch.getRoles(context).contains("ROLE_WORK_NUMBER_PUNCH")){
            punch.setupPunchTypeList(context, true, recyclerView, headerLayout, emptyListMessage, currentDateText, statusText,
                    statusLabel, balanceText, balanceLabel, punchList);
        }else{
            punch.setupPunchTypeList(context, false, recyclerView, headerLayout, emptyListMessage, currentDateText, statusText,
                    statusLabel, balanceText, balanceLabel, punchList);
        }

        // Hidden by default because holders are recycled; only the current row may show it again
        // just below.
        holder.indicatorImage.setVisibility(View.INVISIBLE);

        // Any rest date other than these two markers makes this the current row. Its indicator
        // shows only once a pick exists and the selected date is not today as WorkPunch.dateFormat
        // writes it.
        if(!restDate.equals("notCurrentDayOrWeek") && !restDate.equals("FUTURE_PUNCH")) {
            // hide indicator image also if punch date is future
            indicatorPosition = holder.getAdapterPosition();
            if(selectedPosition >= 0 && !WorkPunch.dateFormat.format(new Date()).equals(WorkPunch.selectedDate)) {
                holder.indicatorImage.setVisibility(View.VISIBLE);
            }
        }

        // Cleared first so a recycled view does not keep the highlight of the row it showed
        // before.
        holder.textLayout.setBackgroundResource(0);

        // The selected row gets the gray selector when it holds a future punch, the normal one
        // otherwise.
        if (holder.getAdapterPosition() == selectedPosition) {
            if (restDate.equals("FUTURE_PUNCH")) {
                holder.textLayout.setBackgroundResource(R.drawable.day_list_selector_gray);
            } else{
                holder.textLayout.setBackgroundResource(R.drawable.day_list_selector);
            }
            holder.dateText.setTextColor(Color.WHITE);
        } else if(dateKey.equals(restDate) && selectedPosition == -10){
            holder.textLayout.setBackgroundResource(R.drawable.day_list_selector);
            holder.dateText.setTextColor(Color.WHITE);
            WorkPunch.selectedDate = dateKey;
            selectedPosition = holder.getAdapterPosition();
        }

        holder.rowLayout.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view){

                // The tapped row's key becomes the shared selected date before the punch views are
                // rebuilt from it.
                WorkPunch.selectedDate = dateKey;

                if(punch.getRoles(context).contains("ROLE_WORK_NUMBER_PUNCH")) {
                    punch.setupPunchTypeList(context, true, recyclerView, headerLayout, emptyListMessage, currentDateText,
                            statusText, statusLabel, balanceText, balanceLabel, punchList);
                }
                else {
                    punch.setupPunchTypeList(context, false, recyclerView, headerLayout, emptyListMessage, currentDateText,
                            statusText, statusLabel, balanceText, balanceLabel, punchList);
                }

                // The punch type tab picks what to show: 1 or -10 (no tab picked yet) show the day
                // summary, 0 the day's punches, 2 the week's; any other value rebuilds nothing
                // here.
                if(PunchTypeListAdapter.selectedPosition == 1 || PunchTypeListAdapter.selectedPosition == -10){

                    punch.showDaySummary(WorkPunch.selectedDate, context, emptyListMessage, currentDateText, statusText, statusLabel,
                            balanceText, balanceLabel, punchList);

                }else if(PunchTypeListAdapter.selectedPosition == 0){

                    punch.showDayPunches(WorkPunch.selectedDate, context, emptyListMessage, punchList, currentDateText);

                }else if(PunchTypeListAdapter.selectedPosition == 2){

                    punch.showWeekPunches(WorkPunch.selectedDate, context, emptyListMessage, punchList, currentDateText);
                }

                // revert last selected back
                View v = WorkPunch.dayLayoutManager.findViewByPosition(selectedPosition);

                // The old row is restyled only if the layout manager still has its view; otherwise
                // its index is recorded in deselectedPositions.
                if(v != null){

                    RelativeLayout layout = v.findViewById(R.id.dayOrWeekListInOverviewTextLayout);
                    layout.setBackgroundResource(0);

                    TextView dateText = v.findViewById(R.id.day_or_week_dates);
                    dateText.setTextColor(Color.BLACK);

                }else{
                    deselectedPositions.add(selectedPosition);
                }
                // select current tapped
                RelativeLayout textLayout = view.findViewById(R.id.dayOrWeekListInOverviewTextLayout);
                // The tapped row, reached through view without a lookup, takes the gray selector
                // for a future punch and the normal one otherwise.
                if (restDate.equals("FUTURE_PUNCH")) {
                    textLayout.setBackgroundResource(R.drawable.day_list_selector_gray);
                } else{
                    textLayout.setBackgroundResource(R.drawable.day_list_selector);
                }

                TextView dateText = view.findViewById(R.id.day_or_week_dates);
                dateText.setTextColor(Color.WHITE);

                if(indicatorPosition == holder.getAdapterPosition()){
                    // if holder position and indicator position are equal, hide indicator icon
                    View indicatorView = WorkPunch.dayLayoutManager.findViewByPosition(indicatorPosition);
                    if(indicatorView != null) {
                        ImageView imageIndicator = indicatorView.findViewById(R.id.current_date_indicator);
                        imageIndicator.setVisibility(View.GONE);
                    }
                }else {
                    View indicatorView = WorkPunch.dayLayoutManager.findViewByPosition(indicatorPosition);
                    if (indicatorView != null) {
                        ImageView imageIndicator = indicatorView.findViewById(R.id.current_date_indicator);
                        imageIndicator.setVisibility(View.VISIBLE);
                    }
                }

                // Updated last because the steps above use the old value to find the row to
                // un-highlight.
                selectedPosition = holder.getAdapterPosition();
            }
        });


    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType){

        View view = LayoutInflater.from(context).inflate(R.layout.recycle_view_day_list_row, parent,
                false);
        return new DayViewHolder(view);
    }

    @Override
    public int getItemCount() {return rows.size();}
}
