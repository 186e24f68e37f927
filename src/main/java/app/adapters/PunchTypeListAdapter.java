/*
 * Shows a horizontal row of punch view tabs, each about a third of the screen wide, and keeps one
 * highlighted. The static selectedPosition is the shared pick: position 0 shows the selected day's
 * punches, 1 its summary, 2 the week's punches, each through WorkPunch with
 * WorkPunch.selectedDate. On a tap the old tab is un-highlighted through
 * WorkPunch.punchTypeLayoutManager or, when off-screen, recorded in deselectedPositions; then the
 * tapped tab is painted and its view shown. Unlike the day and week lists, the constructor leaves
 * selectedPosition as it was.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fi.melvotra.ta.android.R;
import fi.melvotra.ta.android.punch.WorkPunch;
import fi.melvotra.ta.android.util.NonScrollableList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PunchTypeListAdapter extends RecyclerView.Adapter<PunchTypeListAdapter.PunchTypeViewHolder>{

    private List<String> rows;
    public static int selectedPosition = -10; // stores index where user tapped last
    private TextView emptyListMessage, balanceLabel, statusText, statusLabel, balanceText, currentDateText;
    private Context context;
    private NonScrollableList punchList;
    /**
     * Tab indexes that lost the highlight while off-screen; static, and replaced by each new
     * adapter.
     */
    public static List<Integer> deselectedPositions;
    private WorkPunch punch = new WorkPunch();

    public PunchTypeListAdapter(Context context, List<String> rows, TextView emptyListMessage, TextView currentDateText,
                                TextView statusText, TextView statusLabel, TextView balanceText, TextView balanceLabel,
                                NonScrollableList punchList) {
        this.rows = rows;
        this.context = context;
        this.emptyListMessage = emptyListMessage;
        this.currentDateText = currentDateText;
        this.statusText = statusText;
        this.statusLabel = statusLabel;
        this.balanceText = balanceText;
        this.balanceLabel = balanceLabel;
        this.punchList = punchList;
        deselectedPositions = new ArrayList<>();

    }

    class PunchTypeViewHolder extends RecyclerView.ViewHolder{

        TextView nameText;
        RelativeLayout textLayout;
        RelativeLayout rowLayout;

        PunchTypeViewHolder(View itemView) {
            super(itemView);

            nameText = itemView.findViewById(R.id.punch_type_name);
            textLayout = itemView.findViewById(R.id.punch_type_text_layout);
            rowLayout = itemView.findViewById(R.id.horizontal_punch_type_layout);

        }
    }

    @Override
    public void onBindViewHolder(PunchTypeViewHolder holder, final int position) {



        final String row = rows.get(position); // get next row to read
        // The row string is shown as the tab name as is; the tab's index, not its text, decides
        // what a tap shows.
        holder.nameText.setText(row);
        holder.nameText.setTextColor(Color.parseColor("#4d000000"));


        final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

        holder.textLayout.setBackgroundResource(0);
        // Integer pixel width, so a 1080-pixel-wide screen gives 1080/3 - 20 = 340 pixels per tab.
        holder.textLayout.getLayoutParams().width = screenWidth/3 - 20;

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // Compared as text with WorkPunch.selectedDate, so only an identical string counts as
        // today.
        String today = dateFormat.format(new Date());

        // With today selected and no pick yet, the pick becomes the summary tab, but this bind
        // paints nothing; the tab at position 1 is painted when its own bind reaches the branch
        // below. Example: binding 0 sets 1 and leaves tab 0 plain, then binding 1 highlights it.
        if(WorkPunch.selectedDate.equals(today) && selectedPosition == -10) {
            selectedPosition = 1;
        } else if (holder.getAdapterPosition() == selectedPosition) {
            holder.textLayout.setBackgroundResource(R.drawable.punch_list_type_selector);
            holder.nameText.setTextColor(Color.WHITE);
        }else{
            holder.textLayout.setBackgroundResource(0);
            holder.nameText.setTextColor(Color.parseColor("#4d000000"));
        }

        holder.rowLayout.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view){

                // Looked up before selectedPosition changes, so this is the tab picked before the
                // tap.
                View v = WorkPunch.punchTypeLayoutManager.findViewByPosition(selectedPosition);

                if(v != null){

                    RelativeLayout layout = v.findViewById(R.id.punch_type_text_layout);
                    layout.setBackgroundResource(0);
                    // The width is applied again whenever a tab is restyled, matching the bind.
                    layout.getLayoutParams().width = screenWidth/3 - 20;

                    TextView nameText = v.findViewById(R.id.punch_type_name);
                    nameText.setTextColor(Color.parseColor("#4d000000"));

                }else{
                    deselectedPositions.add(selectedPosition);
                }

                RelativeLayout textLayout = view.findViewById(R.id.punch_type_text_layout);
                textLayout.setBackgroundResource(R.drawable.punch_list_type_selector);
                textLayout.getLayoutParams().width = screenWidth/3 - 20;

                TextView nameText = view.findViewById(R.id.punch_type_name);
                nameText.setTextColor(Color.WHITE);

                // Stored before the switch, so the new pick is in place when the day list reads it
                // on its next tap.
                selectedPosition = holder.getAdapterPosition();

                // Positions beyond 2 only move the highlight and show nothing new.
                switch (holder.getAdapterPosition()) {

                    case 0:
                        punch.showDayPunches(WorkPunch.selectedDate, context, emptyListMessage, punchList, currentDateText);
                        break;
                    case 1:
                        punch.showDaySummary(WorkPunch.selectedDate, context, emptyListMessage, currentDateText,
                                statusText, statusLabel, balanceText, balanceLabel, punchList);
                        break;
                    case 2:
                        punch.showWeekPunches(WorkPunch.selectedDate, context, emptyListMessage, punchList, currentDateText);
                        break;
                }


            }
        });



    }

    @Override
    public PunchTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType){

        View view = LayoutInflater.from(context).inflate(R.layout.horizontal_punch_type_list_row, parent,
                false);
        return new PunchTypeViewHolder(view);
    }

    @Override
    public int getItemCount() {return rows.size();}
}
