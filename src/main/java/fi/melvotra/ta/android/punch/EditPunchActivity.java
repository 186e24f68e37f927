/*
 * Lets the user edit or delete one punch described by the comma-separated PUNCH_DETAILS intent
 * extra, which each handler re-reads and splits. Field 4 is the punch id, field 5 its timestamp in
 * the yyyy-MM-dd'T'HH:mm:ss.SSSZ pattern and field 6 its punch type id; fields 11 and 14 hold
 * "true" for work-number and future punches. onCreate fills the date and time views and a spinner
 * of predefined types. The pickers record the chosen values in fields, and saveEditedPunch merges
 * them through buildPunchTime before submitting a PUT correction. Deletion goes to a future-punch
 * deleter, to a work-number deleter within the tenant's hour limit, or to a remove correction.
 */
package fi.melvotra.ta.android.punch;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.database.IndexedFlagBuilder;
import app.database.PunchStore;

import fi.melvotra.ta.android.R;
import fi.melvotra.ta.android.future.punch.FuturePunchDeleter;
import fi.melvotra.ta.android.work.number.punch.WorkNumberPunchDeleter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class EditPunchActivity extends AppCompatActivity {
    TextView dateView;
    TextView timeView;
    /**
     * The picked fields stay -1 until the matching picker is confirmed; buildPunchTime reads -1 as
     * "not picked". pickedMonth is stored 1-based.
     */
    int pickedYear = -1;
    int pickedMonth = -1;
    int pickedDay = -1;
    int pickedHour = -1;
    int pickedMinute = -1;
    /**
     * The original fields seed the picker dialogs. originalMonth is 0-based, as DatePickerDialog
     * expects, and the time picker overwrites originalHour and originalMinute.
     */
    int originalYear = -1;
    int originalMonth = -1;
    int originalDay = -1;
    int originalHour = -1;
    int originalMinute = -1;
    /**
     * Type id for the save; it starts as field 6 of the details and the spinner listener replaces
     * it.
     */
    String selectedPunchId;
    /**
     * Maps type id to display name. Keys are inserted in ascending numeric button order, the same
     * order as the spinner rows, so key index equals spinner position.
     */
    Map<String, String> punchTypes = new LinkedHashMap<>();
    Context appContext;
    EditText commentView;
    PunchStore dataStore;

    /**
     * True only when the punch is strictly later than now minus the tenant's history work-number
     * punch hours. With 24 hours, a punch made 25 hours ago is outside the limit.
     */
    private boolean isWithinTimeLimit(String punchTime) {
        String currentUserName = this.dataStore.getCurrentUserName();
        int currentUserId = this.dataStore.getUserId(currentUserName);
        IndexedFlagBuilder tenantConfiguration = this.dataStore.getTenantConfiguration(currentUserId);
        DateTimeFormatter taFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        // The limit is now minus the configured hours, for example 24 hours back. It is formatted
        // and parsed with the same pattern so it compares on the same basis as the punch string.
        final DateTime validPunchTime = new DateTime().minusHours(tenantConfiguration.getHistoryWorkNumberPunchHours());
        final DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        final String formatted = validPunchTime.toString(formatter);
        DateTime currentTimeLimit = taFormatter.parseDateTime(formatted);
        DateTime editPunch = taFormatter.parseDateTime(punchTime);

        if (editPunch.isAfter(currentTimeLimit)) {
            return true;
        }
        return false;
    }

    private void confirmAction(String action) {
        // Only the "remove" action is handled; any other value shows nothing.
        if ("remove".equals(action)) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.delete))
                    .setMessage(getString(R.string.delete_the_punch))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String punchDetail = getIntent().getStringExtra("PUNCH_DETAILS");
                            String[] editPunchDetails = punchDetail.split(",");
                            // The future flag is checked first, so a punch flagged as both future
                            // and work-number goes to the future-punch deleter.
                            if (editPunchDetails[14].equals("true")) {
                                FuturePunchDeleter deleteFuturePunch = new FuturePunchDeleter(appContext, editPunchDetails[4]);
                                deleteFuturePunch.deleteFuturePunch();
                            } else {
                                if (editPunchDetails[11].equals("true")) {
                                    String punchTime = editPunchDetails[5];
                                    // A work-number punch older than the limit is not deleted. The
                                    // toast shows the hour limit between two text parts, and the
                                    // early return skips finish, so the screen stays open.
                                    if (isWithinTimeLimit(punchTime) == false) {
                                        String currentUserName = dataStore.getCurrentUserName();
                                        int currentUserId = dataStore.getUserId(currentUserName);
                                        IndexedFlagBuilder tenantConfiguration = dataStore.getTenantConfiguration(currentUserId);
                                        Context context = appContext;
                                        Toast toast = Toast.makeText(context, context.getString(R.string.delete_work_number_punch_not_possible_part_one) + tenantConfiguration.getHistoryWorkNumberPunchHours() + context.getString(R.string.delete_work_number_punch_not_possible_part_two), Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.BOTTOM, 0, 148);
                                        toast.show();
                                        return;
                                    }

                                    WorkNumberPunchDeleter deletePunch = new WorkNumberPunchDeleter(appContext, editPunchDetails[4]);
                                    deletePunch.deletePunch();
                                } else {
                                    // Punches with neither flag are removed by submitting a
                                    // correction with the action "remove" and the punch id; the
                                    // other arguments carry no data for a removal.
                                    new PunchCorrector(appContext, "remove", editPunchDetails[4], "notAvailable", "notAvailable", "notAvailable", "notAvailable", "notAvailable", "notAvailable", "notAvailable", "notAvailable", "false").submitCorrection();
                                }
                            }
                            // Reached after any of the three deletion paths, closing the editor.
                            finish();
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //do nothing. user clicked no button
                }
            })

                    .show();
        }
    }

    public void closeEditedPunch(View view) {
        finish();
    }

    public void deletePunchOnClick(View view) {
        confirmAction("remove");
    }

    /**
     * Returns the punch timestamp to save: the original string when nothing was picked, otherwise
     * the picked parts merged with the original ones. Returns the marker "punchTimeIsInFuture"
     * when the merged time is later than now.
     */
    private String buildPunchTime() {
        String punchDetail = getIntent().getStringExtra("PUNCH_DETAILS");
        String[] editPunchDetails = punchDetail.split(",");
        DateTimeFormatter taFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        DateTimeFormatter localFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");
        DateTime editPunch = taFormatter.parseDateTime(editPunchDetails[5]);
        String date = "";
        String time = "";
        String finalPunchTime = "";
        // Nothing picked, so the original string passes through unchanged and the future check is
        // skipped.
        if (pickedHour == -1 && pickedDay == -1) {
            finalPunchTime = editPunchDetails[5];
        } else {
            if (pickedHour == -1) {
                //only date picked
                date = pickedYear + "-" + pickedMonth + "-" + pickedDay;
                time = editPunch.getHourOfDay() + ":" + editPunch.getMinuteOfHour();
                // The local pattern is parsed in the device's default zone, so the printed
                // timestamp carries the device's offset, not necessarily the original one.
                finalPunchTime = taFormatter.print(localFormatter.parseDateTime(date + " " + time));
            } else {
                //time picked, date possibly too
                if (pickedDay == -1) {
                    // Joda's getMonthOfYear is 1-based, matching pickedMonth, which the date
                    // listener already shifted by one.
                    date = editPunch.getYear() + "-" + editPunch.getMonthOfYear() + "-" + editPunch.getDayOfMonth();
                } else {
                    date = pickedYear + "-" + pickedMonth + "-" + pickedDay;
                }
                time = pickedHour + ":" + pickedMinute;
                finalPunchTime = taFormatter.print(localFormatter.parseDateTime(date + " " + time));
            }
            //punch time is in the future?
            String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault()).format(new Date());
            // A text comparison of two strings in the same pattern, both built in the default
            // zone. A later instant then sorts higher, so a value above now means the punch would
            // be in the future.
            if (finalPunchTime.compareTo(now) > 0) {
                //punch time is in the future.
                return "punchTimeIsInFuture";
            }
        }
        return finalPunchTime;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_punch);
        appContext = getApplicationContext();
        dataStore = PunchStore.getInstance(appContext);
        dateView = findViewById(R.id.punch_date);
        timeView = findViewById(R.id.punch_time);
        commentView = findViewById(R.id.comment);
        final Spinner sPunchTypes = this.findViewById(R.id.drop_down_punch_list);
        // Sets the static scrollPending flag on WorkPunch as soon as the editor opens.
        WorkPunch.scrollPending = true;
        String punchDetail = getIntent().getStringExtra("PUNCH_DETAILS");
        String[] editPunchDetails = punchDetail.split(",");
        DateTimeFormatter taFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        String currentUserName = dataStore.getCurrentUserName();

        // English uses a month-name date and other languages use day.month.year; setPunchDate
        // makes the same choice for picked dates.
        DateTimeFormatter dateDisplayHelper = DateTimeFormat.forPattern(dataStore.getCurrentLanguage(currentUserName).equals("en") ? "MMMM dd, yyyy" : "dd.MM.yyyy");

        DateTime editPunch = taFormatter.parseDateTime(editPunchDetails[5]);
        DateTimeFormatter timeFormatter = DateTimeFormat.forPattern("HH:mm");
        DateTimeFormatter yearFormatter = DateTimeFormat.forPattern("yyyy");
        DateTimeFormatter monthFormatter = DateTimeFormat.forPattern("MM");
        DateTimeFormatter dayFormatter = DateTimeFormat.forPattern("dd");
        DateTimeFormatter hourFormatter = DateTimeFormat.forPattern("HH");
        DateTimeFormatter minuteFormatter = DateTimeFormat.forPattern("mm");
        originalYear = Integer.valueOf(yearFormatter.print(editPunch));
        // Minus one because DatePickerDialog takes a 0-based month, so a punch in March seeds the
        // picker with 2.
        originalMonth = Integer.valueOf(monthFormatter.print(editPunch)) - 1;
        originalDay = Integer.valueOf(dayFormatter.print(editPunch));
        originalHour = Integer.valueOf(hourFormatter.print(editPunch));
        originalMinute = Integer.valueOf(minuteFormatter.print(editPunch));
        dateView.setText(String.valueOf(dateDisplayHelper.print(editPunch)));
        timeView.setText(String.valueOf(timeFormatter.print(editPunch)));
        selectedPunchId = editPunchDetails[6];

        int currentUserId = dataStore.getUserId(dataStore.getCurrentUserName());
        List<String> predefinedTypeList = new ArrayList<>();
        //load predefined punches from database
        if (!dataStore.getAllButtons(currentUserId).isEmpty()) {
            HashMap<String, List<String>> myMap = dataStore.getAllButtons(currentUserId);
            List<String> myList = new ArrayList<>(myMap.keySet());
            List<Integer> ints = new ArrayList<>();
            for (String s : myList) {
                ints.add(Integer.valueOf(s));
            }
            Collections.sort(ints);
            String key;
            for (Integer integer : ints) {
                key = String.valueOf(integer);
                List<String> punches = myMap.get(key);
                predefinedTypeList.add(punches.get(0));
                punchTypes.put(punches.get(1), punches.get(0));
            }
        }
        //load predefined punches end

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, predefinedTypeList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sPunchTypes.setAdapter(adapter);
        // Finds the row for the punch's current type by its position in the key order, which
        // equals the spinner row order.
        sPunchTypes.setSelection(new ArrayList(punchTypes.keySet()).indexOf(selectedPunchId));
        sPunchTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Converts the chosen row back to a type id through the same key order.
                selectedPunchId = punchTypes.keySet().toArray()[position].toString();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void saveEditedPunch(View view) {
        String punchDetail = getIntent().getStringExtra("PUNCH_DETAILS");
        String[] editPunchDetails = punchDetail.split(",");
        DateTimeFormatter taFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

        // Work-number and future punches cannot be edited; a punch with both flags gets both
        // toasts and nothing is saved.
        if (editPunchDetails[11].equals("true") || editPunchDetails[14].equals("true")) {
            if (editPunchDetails[14].equals("true")) {
                Context context = EditPunchActivity.this;
                Toast toast = Toast.makeText(context, appContext.getString(R.string.can_not_edit_a_future_punch), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM, 0, 148);
                toast.show();
            }
            if (editPunchDetails[11].equals("true")) {
                Context context = EditPunchActivity.this;
                Toast toast = Toast.makeText(context, appContext.getString(R.string.can_not_edit_a_work_number_punch), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM, 0, 148);
                toast.show();
            }
        } else {
            String finalPunchTime = buildPunchTime();
            if (!finalPunchTime.equals("punchTimeIsInFuture")) {
                // A save is refused when the type is unchanged and the time equals the original.
                // That covers no picks at all, or picks that rebuild exactly the original string.
                // The "punchTimeNotEdited" marker is not produced by buildPunchTime.
                if ((finalPunchTime.equals("punchTimeNotEdited") && editPunchDetails[6].equals(selectedPunchId)) ||
                        (finalPunchTime.compareTo(editPunchDetails[5]) == 0) && editPunchDetails[6].equals(selectedPunchId)) {
                    Context context = EditPunchActivity.this;
                    Toast toast = Toast.makeText(context, appContext.getString(R.string.please_edit_a_punch), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM, 0, 148);
                    toast.show();
                } else {
                    // The merged timestamp is parsed again and split into a yyyy-MM-dd date and an
                    // HH:mm time for the correction.
                    DateTime editPunch = taFormatter.parseDateTime(finalPunchTime);
                    DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd");
                    DateTimeFormatter timeFormatter = DateTimeFormat.forPattern("HH:mm");

                    String punchTypeId = selectedPunchId;
                    String punchId = editPunchDetails[4];
                    String punchTypeName = punchTypes.get(punchTypeId);
                    String punchDate = dateFormatter.print(editPunch);
                    String punchTime = timeFormatter.print(editPunch);

                    commentView = findViewById(R.id.comment);
                    // matches("") is true only for empty text; the next branch also rejects
                    // whitespace-only text, such as "  \n", with the same toast.
                    if (commentView.getText().toString().matches("")) {
                        Context context = EditPunchActivity.this;
                        Toast toast = Toast.makeText(context, this.getString(R.string.fill_comment), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.BOTTOM, 0, 148);
                        toast.show();
                    } else if (commentView.getText().toString().replaceAll("\\s+", "").length() == 0) {
                        Context context = EditPunchActivity.this;
                        Toast toast = Toast.makeText(context, this.getString(R.string.fill_comment), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.BOTTOM, 0, 148);
                        toast.show();
                    } else {
                        // The full timestamp, type name and id, split date and time, and the
                        // comment are submitted as a PUT correction. The screen closes only on
                        // this path.
                        PunchCorrector correctPunch = new PunchCorrector(appContext, "PUT", punchId, finalPunchTime, "notAvailable", "notAvailable", punchTypeName, punchTypeId, punchDate, punchTime, commentView.getText().toString(), "false");
                        correctPunch.submitCorrection();
                        finish();
                    }
                }
            } else {
                //punch time is in the future
                Context context = EditPunchActivity.this;
                Toast toast = Toast.makeText(context, appContext.getString(R.string.punch_time_must_not_be_in_the_future), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM, 0, 148);
                toast.show();
            }
        }
    }

    public void setPunchDate(View view) {
        String punchDetail = getIntent().getStringExtra("PUNCH_DETAILS");
        String[] editPunchDetails = punchDetail.split(",");
        // The date picker opens only for punches that are neither work-number nor future punches;
        // otherwise a toast for each set flag explains why.
        if (!editPunchDetails[11].equals("true") && !editPunchDetails[14].equals("true")) {
            //Get the date and open the date picker dialog
            DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    //set the selected date to TextView
                    pickedYear = year;
                    // DatePicker months are 0-based, so one is added here for buildPunchTime,
                    // which expects 1-based months.
                    pickedMonth = month + 1;
                    pickedDay = day;
                    String pickedDate = pickedYear + "-" + pickedMonth + "-" + pickedDay;
                    String currentUserName = dataStore.getCurrentUserName();
                    DateFormat intlDateFormat = dataStore.getCurrentLanguage(currentUserName).equals("en") ? new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault()) : new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    Date myDate = null;
                    String finalDate = "";
                    try {
                        // The picked date is parsed only to reformat it for display; if parsing
                        // fails, the raw year-month-day text is shown.
                        myDate = dateFormat.parse(pickedDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if (myDate != null) {
                        finalDate = intlDateFormat.format(myDate);
                    } else {
                        finalDate = pickedDate;
                    }
                    dateView.setText(finalDate);
                }
            };
            // Opens on the punch's original date each time, because date picks update only the
            // picked fields, not the original ones.
            DatePickerDialog datePickerDialog = new DatePickerDialog(this, R.style.DialogTheme, dateSetListener, originalYear, originalMonth, originalDay);
            datePickerDialog.show();
        } else {
            if (editPunchDetails[11].equals("true")) {
                Context context = EditPunchActivity.this;
                Toast toast = Toast.makeText(context, appContext.getString(R.string.can_not_edit_a_work_number_punch), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM, 0, 148);
                toast.show();
            }
            if (editPunchDetails[14].equals("true")) {
                Context context = EditPunchActivity.this;
                Toast toast = Toast.makeText(context, appContext.getString(R.string.can_not_edit_a_future_punch), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM, 0, 148);
                toast.show();
            }
        }
    }

    public void setPunchTime(View view) {
        final String punchDetail = getIntent().getStringExtra("PUNCH_DETAILS");
        String[] editPunchDetails = punchDetail.split(",");
        if (!editPunchDetails[11].equals("true") && !editPunchDetails[14].equals("true")) {

            TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePicker view, int selectedHour,
                                      int selectedMinute) {
                    pickedHour = selectedHour;
                    pickedMinute = selectedMinute;
                    // The original fields are updated as well, so reopening the time picker starts
                    // from the last chosen time.
                    originalHour = selectedHour;
                    originalMinute = selectedMinute;
                    String pickedTime = pickedHour + ":" + pickedMinute;
                    // Both formats use HH:mm, so parsing and formatting again only zero-pads, for
                    // example 9:5 becomes 09:05.
                    DateFormat intlTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                    DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                    Date myTime = null;
                    String finalTime = "";
                    try {
                        myTime = timeFormat.parse(pickedTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if (myTime != null) {
                        finalTime = intlTimeFormat.format(myTime);
                    } else {
                        finalTime = pickedTime;
                    }
                    timeView.setText(finalTime);
                }
            };
            // The final true shows the picker in 24-hour mode, matching the HH:mm display.
            TimePickerDialog timePickerDialog = new TimePickerDialog(this, R.style.DialogTheme, timePickerListener, originalHour, originalMinute, true);
            timePickerDialog.show();
        } else {
            if (editPunchDetails[11].equals("true")) {
                Context context = EditPunchActivity.this;
                Toast toast = Toast.makeText(context, appContext.getString(R.string.can_not_edit_a_work_number_punch), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM, 0, 148);
                toast.show();
            }
            if (editPunchDetails[14].equals("true")) {
                Context context = EditPunchActivity.this;
                Toast toast = Toast.makeText(context, appContext.getString(R.string.can_not_edit_a_future_punch), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM, 0, 148);
                toast.show();
            }
        }
    }
}
