/*
 * Shows weekly work-time rows, each with a label, a total and a graph of time split by worktime
 * type. The constructor first reads labels and start dates from the row strings. loadWeek then
 * walks seven days from the first row's start date and queries PunchStore for each day's total and
 * JSON breakdown. It fills weekTotals and three maps keyed by day index "0" to "6". getView reads
 * these by row position, and a tap toggles a row between a small graph and a tall one with
 * descriptions, remembered in expandedPositions.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.database.PunchStore;

import fi.melvotra.ta.android.R;
import fi.melvotra.ta.android.util.CreateGraph;
import fi.melvotra.ta.android.util.GraphItem;
import fi.melvotra.ta.android.util.SwipeListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeekListAdapter extends BaseAdapter {

    /**
     * Each adapter keeps the inflater of the context it was made with.
     */
    private LayoutInflater inflater;

    /**
     * Holds the positions whose graph is expanded. A position is added on tap only when that day
     * has data, and removed on the next tap.
     */
    private List<Integer> expandedPositions = new ArrayList<>();
    private List<String> rows;

    private Context context;

    //ArrayList to write parsed data
    private List<String> weekStartDates = new ArrayList<>();
    private List<String> weekLabels = new ArrayList<>();
    private List<String> weekTotals = new ArrayList<>();

    //arrays to hold data for each position
    private HashMap<String,List<Integer>> dailySumsByDay = new HashMap<>();
    private HashMap<String,List<String>> codeNamesByDay = new HashMap<>();
    private HashMap<String,List<String>> worktimeTypesByDay = new HashMap<>();


    public WeekListAdapter(Context context, List<String> rows) {
        this.context = context;
        this.rows = rows;

        //init of the inflater
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        parseWeekRows(rows);
        // rows must hold at least one entry, because the first start date is read with get(0);
        // only that first week's days are loaded.
        loadWeek(weekStartDates.get(0), context);
    }

    //converting to the strings of minutes
    private String formatMinutes(String secondsString) {
        // The input is a count of seconds. For example, 5400 gives 1 hour and 30 minutes, shown as
        // "1 h 30 m", while 600 gives "10 m" because a zero hour part is omitted. Leftover seconds
        // are dropped, and a non-numeric string throws NumberFormatException.
        long seconds = Long.parseLong(secondsString);
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;

        if (hours == 0) return String.valueOf(minutes) + " m";
        else return String.valueOf(hours) + " h " + String.valueOf(minutes) + " m";
    }

    private void loadWeek(String startingDate, Context context) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar c = Calendar.getInstance();
        String dateAsPointer = startingDate;
        PunchStore punchStore = PunchStore.getInstance(context);
        int currentEmployeeId = punchStore.getUserId(punchStore.getCurrentUserName());
        try {
            // If the start date fails to parse, the stack trace is printed and the calendar keeps
            // the current time, so the seven days count from today.
            c.setTime(format.parse(startingDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        int dayId = 0;
        // Day 0 uses the start date as given; each later day first moves the calendar by one day.
        // So dayId 0..6 covers the start date through six days later, with Calendar rolling over
        // month and year ends.
        while (dayId <=6 ) {
            if (dayId != 0) {
                c.add(Calendar.DATE, 1);
                dateAsPointer = format.format(c.getTime());
            }
            String retrievedTotalWorkTime = punchStore.getDailySumsWorkTime(currentEmployeeId, dateAsPointer);
            // "noWorkTime" is the store's marker for a day without a sum. Each day adds exactly
            // one entry, so weekTotals grows by seven per call.
            if (retrievedTotalWorkTime.equals("noWorkTime")) {
                //no work time recorded for the day
                weekTotals.add("0h 0m");
            } else {
                weekTotals.add(formatMinutes(retrievedTotalWorkTime));
            }

            String retrievedGraphesJsonArrayData = punchStore.getDailySumsJsonData(currentEmployeeId, dateAsPointer);
            // A day whose data is "noDailyDataAvailable" gets no map entries, and the getters then
            // return empty lists for it.
            if (!retrievedGraphesJsonArrayData.equals("noDailyDataAvailable")) {
                try {
                    JSONArray jsonArray = new JSONArray(punchStore.getDailySumsJsonData(currentEmployeeId, dateAsPointer));
                    //Building graphes for the current day
                    List<Integer> dailySums = new ArrayList<>();
                    List<String> codeNames = new ArrayList<>();
                    List<String> worktimeTypes = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jo = jsonArray.getJSONObject(i);
                        String dailySum = jo.get("dailySum").toString();
                        // dailySum is used twice: as an Integer for the graph values, and through
                        // formatMinutes for the label. For example, code name X with 5400 becomes
                        // "X 1 h 30 m".
                        dailySums.add(Integer.valueOf(dailySum));
                        codeNames.add(jo.get("codeName").toString() + " " + formatMinutes(dailySum));
                        worktimeTypes.add(jo.get("worktimeType").toString());
                    }

                    //reverse the parsed order
                    Collections.reverse(dailySums);
                    Collections.reverse(codeNames);
                    Collections.reverse(worktimeTypes);

                    // The maps are filled only after the whole array has been parsed, so a
                    // JSONException part-way through leaves the day with no entries instead of
                    // half-filled lists.
                    dailySumsByDay.put(String.valueOf(dayId), dailySums);
                    codeNamesByDay.put(String.valueOf(dayId), codeNames);
                    worktimeTypesByDay.put(String.valueOf(dayId), worktimeTypes);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            dayId += 1;
        }
    }

    //For getting the proper data afterwards
    private List<Integer> getDailySums(Integer day, HashMap<String, List<Integer>> dailySumsByDay) {
        // Returns the stored list itself for a known day, or else a new empty list. Keys are
        // turned into Integers only to test membership, and the actual lookup uses day.toString();
        // loadWeek stores only dayId strings, so every key parses.
        List<Integer> res = new ArrayList<>();
        List<String> rawKeys = new ArrayList<>(dailySumsByDay.keySet());
        List<Integer> intKeys = new ArrayList<>();

        for (String item : rawKeys) {
            intKeys.add(Integer.valueOf(item));
        }

        if (intKeys.contains(day)) {
            res = dailySumsByDay.get(day.toString());
        }

        return res;
    }

    /**
     * Same lookup as getDailySums, for the code-name labels.
     */
    private List<String> getCodeNames(Integer day, HashMap<String, List<String>> codeNamesByDay) {
        List<String> res = new ArrayList<>();
        List<String> rawKeys = new ArrayList<>(codeNamesByDay.keySet());
        List<Integer> intKeys = new ArrayList<>();

        for (String item : rawKeys) {
            intKeys.add(Integer.valueOf(item));
        }

        if (intKeys.contains(day)) {
            res = codeNamesByDay.get(day.toString());
        }

        return res;
    }

    /**
     * Same lookup as getDailySums, for the worktime type strings that colorFor turns into colours.
     */
    private List<String> getWorktimeTypes(Integer day, HashMap<String, List<String>> worktimeTypesByDay) {
        List<String> res = new ArrayList<>();
        List<String> rawKeys = new ArrayList<>(worktimeTypesByDay.keySet());
        List<Integer> intKeys = new ArrayList<>();

        for (String item : rawKeys) {
            intKeys.add(Integer.valueOf(item));
        }

        if (intKeys.contains(day)) {
            res = worktimeTypesByDay.get(day.toString());
        }

        return res;
    }

    private void drawGraph(CreateGraph graph, List<String> names, List<Integer> values, List<String> types, boolean descriptionNecessity) {
        // Each value becomes its share of the total in percent; values 120 and 360 give a total of
        // 480 and items of 25 and 75 percent. Summing into a float makes the division fractional
        // rather than integer.
        float total = 0;
        for (int i = 0; i < values.size(); i++) {
            total += values.get(i);
        }

        ArrayList<GraphItem> items= new ArrayList<>();

        for (int i = 0; i < values.size(); i++) {
            GraphItem item = new GraphItem();
            item.percent = (values.get(i) / total) * 100;
            // types is indexed in step with values, so it must be at least as long.
            item.colorRes = colorFor(types.get(i));
            items.add(item);
        }
        // names is passed on unchanged along with the flag that decides whether descriptions are
        // drawn; invalidate requests a redraw with the new data.
        graph.setData(items, names, context, descriptionNecessity);
        graph.invalidate();
    }

    private void parseWeekRows(List<String> rows) {
        for (int i = 0; i < rows.size(); i++) {
            // Each row starts with its label, followed by a start date in yyyy-MM-dd form, the
            // pattern loadWeek parses.
            String[] rowContents = rows.get(i).split(",");
            weekLabels.add(rowContents[0]);
            weekStartDates.add(rowContents[1]);
        }
    }

    private int colorFor(String type) {
        // Unknown worktime types fall back to grass_light.
        switch (type) {
            case "NORMAL_WORK":
               return R.color.normal_work_color;
            case "PEKKANEN":
                return R.color.pekkanen_color;
            case "HOLIDAY":
                return R.color.holiday_color;
            case "SICK":
                return R.color.sick_color;
            case "OTHER":
                return R.color.other_work_color;
            default:
                return R.color.grass_light;
        }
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
            vi = inflater.inflate(R.layout.overview_week_list_item, parent, false);
        }

        final CreateGraph graph = vi.findViewById(R.id.week_list_graph);
        TextView weekTextView = vi.findViewById(R.id.week_list_total_work_time);
        // Totals and graph data are read by row position, so row n shows weekTotals entry n and
        // the map entries stored under day n.
        weekTextView.setText(weekTotals.get(position));

        TextView weekText = vi.findViewById(R.id.week_list_date);
        weekText.setText(weekLabels.get(position));

        vi.setOnTouchListener(new SwipeListener(context) {

            public void onTap() {
                super.onTap();

                // An expanding row is sized at 80 per graph item, so three items give a minimum
                // height of 240, and it is drawn with descriptions. A row without data stays
                // collapsed and is not recorded.
                if (!expandedPositions.contains(position)) {
                    if (getDailySums(position, dailySumsByDay).size() != 0) {
                        //Setting the height according to the number of items
                        graph.setMinimumHeight(getDailySums(position, dailySumsByDay).size() * 80);
                        drawGraph(graph,
                                getCodeNames(position, codeNamesByDay),
                                getDailySums(position, dailySumsByDay),
                                getWorktimeTypes(position, worktimeTypesByDay), true);
                        expandedPositions.add(position);
                    }
                } else {
                    // Collapsing resets the height to 60 and redraws without descriptions.
                    graph.setMinimumHeight(60);
                    drawGraph(graph,
                            getCodeNames(position, codeNamesByDay),
                            getDailySums(position, dailySumsByDay),
                            getWorktimeTypes(position, worktimeTypesByDay), false);
                    if (!expandedPositions.isEmpty() & expandedPositions.contains(position)) {
                        // The cast to Integer selects remove(Object), which removes the position
                        // value; remove(int) would treat it as an index.
                        expandedPositions.remove((Integer)position);
                    }
                }
            }

            public void onSwipeUp() {}

            public void onSwipeDown() {}

            public void onSwipeLeft() {}

            public void onSwipeRight() {}
        });

        //Collapsed rows draw the small graph
        if (expandedPositions.isEmpty() || !expandedPositions.contains(position)) {
            graph.setMinimumHeight(60);
            drawGraph(graph,
                    getCodeNames(position, codeNamesByDay),
                    getDailySums(position, dailySumsByDay),
                    getWorktimeTypes(position, worktimeTypesByDay), false);
        } else {
            //Setting the height according to the number of items
            graph.setMinimumHeight(getDailySums(position, dailySumsByDay).size() * 80);
        }
        return vi;
    }
}
