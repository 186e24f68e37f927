/*
 * Records a correction punch for a past day: the user picks a punch type, date, time, comment and
 * multi-punch flag, and a valid entry is handed to PunchCorrector. onCreate seeds the date from
 * WorkPunch.selectedDate, shows the current time in the time label, and fills the type spinner
 * through populatePunchList. The pickers then write into year, month, day, punchHour and
 * punchMinute. saveHistoryPunch asks formatPunchTime for either a timestamp or one of four
 * sentinel strings, turns a sentinel into a toast, and otherwise checks the comment, submits the
 * correction and closes the screen, while onItemSelected keeps selectedPunchId in step with the
 * spinner.
 */
package fi.melvotra.ta.android.punch;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import app.adapters.PopupButtonAdapter;
import app.database.PunchStore;
import fi.melvotra.ta.android.R;

public class HistoryPunchActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    TextView punchDateView;
    TextView punchTimeView;
    /**
     * Month is held 1-based here (January is 1), both when read from selectedDate in onCreate and
     * when set by the date picker, because formatPunchTime uses it directly as the MM field.
     */
    int year = -1;
    int month = -1;
    int day = -1;
    /**
     * Stays -1 until the time picker is used, even though onCreate shows the current time in
     * punchTimeView, so saving before picking a time ends in the punchTimeNotAvailable message.
     */
    int punchHour = -1;
    int punchMinute = -1;
    /**
     * Starting hour and minute for the time picker; onTimeSet overwrites them, so a reopened
     * picker starts from the last chosen time.
     */
    int currentHour = -1;
    int currentMinute = -1;
    EditText commentEdit;
    PunchStore punchStore;
    /**
     * Application context, used for string lookups and passed to PunchCorrector.
     */
    Context context;

    CheckBox multiPunchCheckBox;

    Spinner punchSpinner;
    String selectedPunchId;
    HashMap<String, List<String>> punchDetailsMap;
    List<String> punchKeys;
    List<Integer> punchIds;

    /**
     * Maps button id to button name in spinner order; it is filled by populatePunchList and never
     * cleared.
     */
    Map<String, String> punchNameById = new LinkedHashMap<>();

    // full timestamp format of the punch time
    DateTimeFormatter fullDateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    // parses the picked date parts
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd");
    DateTimeFormatter timeFormatter = DateTimeFormat.forPattern("HH:mm");

    DateTimeFormatter yearFormatter = DateTimeFormat.forPattern("yyyy");
    DateTimeFormatter monthFormatter = DateTimeFormat.forPattern("MM");
    DateTimeFormatter dayFormatter = DateTimeFormat.forPattern("dd");
    DateTime selectedDate;

    /**
     * Builds the punch timestamp from the picked fields or returns a sentinel naming what is
     * missing, and saveHistoryPunch switches on these exact strings. Since onCreate always sets
     * day from selectedDate, in practice only the punchHour check fails.
     */
    private String formatPunchTime() {
        String expectedFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
        DateTimeFormatter format = DateTimeFormat.forPattern(expectedFormat);
        String punchTimeFormat = "yyyy-MM-dd HH:mm";
        DateTimeFormatter punchTimeFormatter = DateTimeFormat.forPattern(punchTimeFormat);

        if (punchHour == -1 && day == -1) {
            return "punchTimeAndDateNotAvailable";
        } else if (punchHour == -1) {
            return "punchTimeNotAvailable";
        } else if (day == -1) {
            return "punchDateNotAvailable";
        }

        // Parts are not zero-padded: punchHour 8 and punchMinute 5 give "8:5", which the HH:mm
        // parser still reads as 08:05 because Joda accepts fewer digits than the pattern width
        // when parsing.
        String dateString = year + "-" + month + "-" + day;
        String timeString = punchHour + ":" + punchMinute;
        String punchTimeString = dateString + " " + timeString;

        // The string is parsed in the default time zone, and the printed Z offset comes from that
        // zone. A time that the clocks skip on that day asks for the time again.
        DateTime dateTime;
        try {
            dateTime = punchTimeFormatter.parseDateTime(punchTimeString);
        } catch (IllegalArgumentException e) {
            return "punchTimeNotAvailable";
        }
        // Printed with the full pattern, so 08:05 becomes a string ending in T08:05:00.000
        // followed by the device's offset; seconds and milliseconds are always zero.
        String updatedPunchTimeString = format.print(dateTime);

        // Now is formatted with the same pattern in the default zone, so both strings have equal
        // width and the same field order and can be compared as text.
        String currentTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault()).format(new Date());
        if (updatedPunchTimeString.compareTo(currentTime) > 0) {
            return "punchTimeIsInFuture";
        }

        return updatedPunchTimeString;
    }

    private void populatePunchList() {
        List<String> punchList = new ArrayList<>();
        // Buttons are loaded for whichever user PunchStore reports as current.
        String currentUser = punchStore.getCurrentUserName();
        int currentUserId = punchStore.getUserId(currentUser);
        // Keys are numeric ids held as strings. Each value list holds the button name at index 0
        // and its id at index 1.
        punchDetailsMap = punchStore.getAllButtons(currentUserId);
        punchKeys = new ArrayList<>(punchDetailsMap.keySet());
        punchIds = new ArrayList<>();

        // Integer.valueOf throws NumberFormatException on a key that is not numeric.
        for (String punchId : punchKeys) {
            punchIds.add(Integer.valueOf(punchId));
        }
        // Sorting numerically puts ids 2 and 10 in the order 2, 10, where a string sort would give
        // 10, 2; the spinner rows follow this order.
        Collections.sort(punchIds);

        for (int id : punchIds) {
            List<String> punchDetails = punchDetailsMap.get(String.valueOf(id));
            // Each row's text is the List.toString of the whole details list: entries separated by
            // commas inside square brackets.
            punchList.add(punchDetails.toString());
            // punchNameById keeps insertion order, which is the same order as punchList.
            // onItemSelected relies on this to map a spinner position back to a button id.
            punchNameById.put(punchDetails.get(1), punchDetails.get(0));
        }

        PopupButtonAdapter popupButtonAdapter = new PopupButtonAdapter(this, punchList);
        punchSpinner.setAdapter(popupButtonAdapter);
        punchSpinner.setOnItemSelectedListener(this);

        // Preselect the selected punch in the spinner
        List<String> punchIdList = new ArrayList<>(punchNameById.keySet());
        // indexOf gives -1 if selectedPunchId is null or not found.
        int position = punchIdList.indexOf(selectedPunchId);
        punchSpinner.setSelection(position);
    }

    public void closeHistoryPunch(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_punch);

        context = getApplicationContext();

        punchStore = PunchStore.getInstance(context);
        Calendar cal = Calendar.getInstance();

        punchDateView =  findViewById(R.id.punch_date_in_history);
        punchTimeView =  findViewById(R.id.punch_time_in_history);

        currentHour = cal.get(Calendar.HOUR_OF_DAY);
        currentMinute = cal.get(Calendar.MINUTE);

        punchSpinner = findViewById(R.id.drop_down_punch_list);

        // WorkPunch.selectedDate must be in yyyy-MM-dd form, or parseDateTime throws
        // IllegalArgumentException out of onCreate. The result is the start of that day in the
        // default zone.
        selectedDate = dateFormatter.parseDateTime(WorkPunch.selectedDate);

        String currentUser = punchStore.getCurrentUserName();
        String currentLanguage = punchStore.getCurrentLanguage(currentUser);

        // English gets the long month name first; any other language gets dd.MM.yyyy.
        String punchDatePattern = "";
        if (currentLanguage.equals("en")) {
            punchDatePattern = "MMMM dd, yyyy";
        } else {
            punchDatePattern = "dd.MM.yyyy";
        }

        DateTimeFormatter punchDateFormatter = DateTimeFormat.forPattern(punchDatePattern);

        // Printing and then parsing strips the padding, so a month printed as "03" becomes 3.
        year = Integer.valueOf(String.valueOf(yearFormatter.print(selectedDate)));
        month = Integer.valueOf(String.valueOf(monthFormatter.print(selectedDate)));
        day = Integer.valueOf(String.valueOf(dayFormatter.print(selectedDate)));
        punchDateView.setText(String.valueOf(punchDateFormatter.print(selectedDate)));
        // Only the label shows the current time; punchHour and punchMinute stay unset.
        punchTimeView.setText(String.valueOf(timeFormatter.print(new DateTime())));

        // Runs after the spinner is found, since populatePunchList attaches the adapter and
        // listener to it.
        populatePunchList();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Spinner positions line up with the insertion order of punchNameById (see
        // populatePunchList).
        selectedPunchId = (punchNameById.keySet().toArray())[position].toString();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Raised each time this screen resumes, not only on first start.
        WorkPunch.scrollPending = true;
    }

    /**
     * Validation runs in this order: missing time or date, a time in the future, then a blank
     * comment. The first failure breaks out of the switch into the toast at the end, while success
     * finishes the activity and returns.
     */
    public void saveHistoryPunch(View view) {
        String punchTime = formatPunchTime();
        String errorMessage = "";

        switch (punchTime) {
            case "punchTimeAndDateNotAvailable":
                errorMessage = context.getString(R.string.please_fill_punch_time_and_date);
                break;
            case "punchTimeNotAvailable":
                errorMessage = context.getString(R.string.please_fill_punch_time);
                break;
            case "punchDateNotAvailable":
                errorMessage = context.getString(R.string.please_fill_punch_date);
                break;
            case "punchTimeIsInFuture":
                errorMessage = context.getString(R.string.punch_time_must_not_be_in_the_future);
                break;
            default:

                // parse the combined date and time string into a DateTime object
                DateTime parsedPunchTime = fullDateTimeFormatter.parseDateTime(punchTime);

                // format the datetime to separate and format date and time strings
                DateTimeFormatter correctionDateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd");
                DateTimeFormatter correctionTimeFormatter = DateTimeFormat.forPattern("HH:mm");

                String correctionId = UUID.randomUUID().toString(); // generate a random id
                // Null when selectedPunchId is null or is not a key of the map.
                String correctionButtonName = punchNameById.get(selectedPunchId);
                String correctionDate = correctionDateFormatter.print(parsedPunchTime);
                String correctionTime = correctionTimeFormatter.print(parsedPunchTime);
                commentEdit = findViewById(R.id.comment_in_history);
                multiPunchCheckBox = findViewById(R.id.multi_punch);
                Boolean multiPunchCheck = multiPunchCheckBox.isChecked();

                // An empty comment and one made only of whitespace, such as spaces and newlines,
                // both count as blank.
                if (commentEdit.getText().toString().matches("") ||
                        (commentEdit.getText().toString().replaceAll("\\s+", "").length() == 0)) {
                    errorMessage = getString(R.string.fill_comment);
                    break;
                }

                // "POST" and the two "notAvailable" values are the same for every history punch,
                // and the multi-punch flag is passed as the text "true" or "false".
                PunchCorrector pc = new PunchCorrector(
                        context, "POST", correctionId, punchTime, "notAvailable",
                        "notAvailable", correctionButtonName, selectedPunchId,
                        correctionDate, correctionTime, commentEdit.getText().toString(), String.valueOf(multiPunchCheck)
                );

                pc.submitCorrection();

                finish();
                // Returning here skips the error toast below.
                return;
        }

        // Reached only when validation failed

        Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
        // Shown at the bottom of the screen, lifted by 148 pixels.
        toast.setGravity(Gravity.BOTTOM, 0, 148);
        toast.show();
    }

    public void setPunchDate(View v) {
        // date picker listener
        DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker datePick, int selectedYear, int selectedMonth,
                    int selectedDay) {
                year = selectedYear;
                // The picker gives a 0-based month; adding one keeps the field 1-based, as
                // formatPunchTime expects.
                month = selectedMonth + 1;
                day = selectedDay;

                String dateTime = year + "-" + month + "-" + day;

                String currentUser = punchStore.getCurrentUserName();
                String currentLanguage = punchStore.getCurrentLanguage(currentUser);

                SimpleDateFormat formatter;

                if (currentLanguage.equals("en")) {
                    formatter = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
                } else {
                    formatter = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                }

                try {
                    // dateFormat reads the unpadded year-month-day text; on ParseException the
                    // label shows that raw text instead.
                    dateTime = formatter.format(dateFormat.parse(dateTime));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                punchDateView.setText(dateTime);
            }
        };

        // The dialog opens on selectedDate from onCreate. A pick only changes year, month, day and
        // the label, so a reopened dialog starts there again, not at the last pick.
        int previousYear = Integer.valueOf(String.valueOf(yearFormatter.print(selectedDate)));
        int previousMonth = Integer.valueOf(String.valueOf(monthFormatter.print(selectedDate)));
        int previousDay = Integer.valueOf(String.valueOf(dayFormatter.print(selectedDate)));

        // DatePickerDialog takes a 0-based month, hence the minus one.
        DatePickerDialog d = new DatePickerDialog(this, R.style.DialogTheme, dateListener, previousYear, (previousMonth - 1), previousDay);
        d.show();
    }

    public void setPunchTime(View v) {
        // time picker listener
        TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
                punchHour = selectedHour;
                punchMinute = selectedMinute;
                // Storing the pick here makes the next time dialog open on it.
                currentHour = selectedHour;
                currentMinute = selectedMinute;
                String time = punchHour + ":" + punchMinute;
                DateFormat f = new SimpleDateFormat("HH:mm", Locale.getDefault());

                try {
                    // Parsing and formatting again pads the parts, so "8:5" is shown as "08:05".
                    time = f.format(f.parse(time));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                punchTimeView.setText(time);
            }
        };

        TimePickerDialog time = new TimePickerDialog(this, R.style.DialogTheme, timeListener, currentHour, currentMinute, true);
        time.show();
    }
}
