/*
 * Lets the user schedule a future punch: pick a button from a spinner, a punch date that defaults
 * to tomorrow, and a return date that defaults to the day after. The chosen dates are kept as
 * year, 0-based month and day fields that the pickers, the defaults, the display code and both
 * timestamp methods all share. Both timestamps are built for 08:00 local time, and the string
 * "timeIsOlderThanCurrentTime" marks a date that fails validation. saveFuturePunch checks both
 * dates, then passes the derived values to FuturePunchAdder, which sends them and closes this
 * screen on success.
 */
package fi.melvotra.ta.android.future.punch;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.adapters.PopupButtonAdapter;
import app.database.PunchStore;

import fi.melvotra.ta.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class FuturePunchActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Store set in onCreate before any other setup method runs, because each of them reads the
     * current user from it.
     */
    PunchStore dataStore;
    Spinner nameSpinner;
    TextView returnDateView;
    TextView punchDateView;
    LinearLayout returnTimeHeaderLayout;

    /**
     * Starts as the list from the launching intent and is replaced by the store's entry whenever
     * the spinner selection changes.
     */
    List<String> selectedPunch;
    String selectedKey;

    /**
     * Stays -1 until onCreate sets the defaults. The month is 0-based like Calendar, so every date
     * string adds 1 to it.
     */
    int punchYear = -1;
    int punchMonth = -1;
    int punchDay = -1;

    int returnYear = -1;
    int returnMonth = -1;
    int returnDay = -1;

    /**
     * Button details from the store for the current user, keyed by the button index as a decimal
     * string.
     */
    HashMap<String, List<String>> futurePunchesByIndex;

    /**
     * A LinkedHashMap, so its key order follows the sorted button indices and can be matched
     * against spinner positions.
     */
    Map<String, String> nameById = new LinkedHashMap<>();

    List<String> keys;
    /**
     * The button indices in ascending numeric order; position n in the spinner maps to
     * sortedIndices.get(n).
     */
    List<Integer> sortedIndices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_future_punch);
        dataStore = PunchStore.getInstance(getApplicationContext());
        nameSpinner = findViewById(R.id.future_punch_name_list_spinner);
        returnDateView = findViewById(R.id.return_date);
        punchDateView = findViewById(R.id.future_punch_date);
        returnTimeHeaderLayout = findViewById(R.id.return_time_header_layout);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // Index 1 of the passed punch details is the value that the spinner selection is
            // matched against (the key of nameById).
            selectedPunch = extras.getStringArrayList("PUNCH_DETAILS");
            // Index 1 of the passed punch details is the value that the spinner selection is
            // matched against (the key of nameById).
            selectedKey = selectedPunch.get(1);
        }
        // selectedKey has to be set before populateNameSpinner, because that method uses it for
        // the spinner's initial selection.
        populateNameSpinner();
        setDefaultReturnDate();
        setDefaultPunchDate();
    }

    /**
     * The check compares midnight at the start of the punch date, parsed in the default time zone,
     * with the current moment. Today's date therefore fails, because its midnight has already
     * passed, while tomorrow passes. A passing date is formatted at 08:00 with the local offset,
     * for example "...T08:00:00.000+0200".
     */
    private String punchTimestamp() {
        DateTimeFormatter timestampFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");
        // For a January punch, punchMonth is 0, so this builds "yyyy-1-d 08:00" without zero
        // padding.
        String punchDate = punchYear + "-" + (punchMonth + 1) + "-" + punchDay + " 08:00";
        DateTime punchDateTime = dateTimeFormatter.parseDateTime(punchDate);
        //format: 2018-01-10T08:00:00.000+0200
        String punchTimestamp = "";
        String punchDateToCompare = punchYear + "-" + (punchMonth + 1) + "-" + punchDay;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
            Date earlierPunchTime = simpleDateFormat.parse(punchDateToCompare);
            Date currentTime = new Date();
            if (earlierPunchTime.compareTo(currentTime) > 0) {
                punchTimestamp = timestampFormatter.print(punchDateTime);
            } else {
                // return timeIsOlderThanCurrentTime, if punch time is older than current time
                punchTimestamp = "timeIsOlderThanCurrentTime";
            }
        } catch (ParseException e) {
            e.printStackTrace();
            // If parsing fails, the raw unpadded date string is returned instead of a timestamp or
            // the marker.
            punchTimestamp = punchDateToCompare;
        }

        return punchTimestamp;
    }

    /**
     * The return date must be a strictly later calendar day than the punch date; the current time
     * is not checked here. With a punch on day 10, a return on day 10 gives the marker and a
     * return on day 11 gives the day-11 timestamp at 08:00.
     */
    private String returnTimestamp() {
        // Starting with the marker means a ParseException also produces the marker.
        String returnTimestamp = "timeIsOlderThanCurrentTime";
        String punchDateToCompare = punchYear + "-" + (punchMonth + 1) + "-" + punchDay;
        String returnDate = returnYear + "-" + (returnMonth + 1) + "-" + returnDay;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        DateTimeFormatter timestampFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");
        try {
            Date earlierPunchTime = simpleDateFormat.parse(punchDateToCompare);
            Date returnTime = simpleDateFormat.parse(returnDate);
            if (returnTime.compareTo(earlierPunchTime) > 0) {
                returnDate = returnYear + "-" + (returnMonth + 1) + "-" + returnDay + " 08:00";
                DateTime returnDateTime = dateTimeFormatter.parseDateTime(returnDate);
                //format: 2018-01-10T08:00:00.000+0200
                returnTimestamp = timestampFormatter.print(returnDateTime);
            } else {
                // return timeIsOlderThanCurrentTime, if return time is not later than punch time
                returnTimestamp = "timeIsOlderThanCurrentTime";
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return returnTimestamp;
    }

    /**
     * Sets tomorrow as the punch date and shows it in the user's display format.
     */
    private void setDefaultPunchDate() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, 1);

        punchYear = cal.get(Calendar.YEAR);
        punchMonth = cal.get(Calendar.MONTH);
        punchDay = cal.get(Calendar.DAY_OF_MONTH);

        String punchDate = punchYear + "-" + (punchMonth + 1) + "-" + punchDay;
        String formattedPunchDate;
        String currentUser = dataStore.getCurrentUserName();
        String currentLanguage = dataStore.getCurrentLanguage(currentUser);
        SimpleDateFormat destinationDateFormat;
        // The "en" language setting gives a long form such as "March 05, yyyy"; any other language
        // gives "05.03.yyyy". The month name follows the device's default locale, not the app
        // language.
        if (currentLanguage.equals("en")) {
            destinationDateFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
        } else {
            destinationDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        }

        SimpleDateFormat sourceDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        try {
            Date date = sourceDateFormat.parse(punchDate);
            formattedPunchDate = destinationDateFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            formattedPunchDate = punchDate;
        }
        punchDateView.setText(formattedPunchDate);
    }

    /**
     * The default is two days ahead, one day after the default punch date, so the default pair
     * passes both checks in saveFuturePunch.
     */
    private void setDefaultReturnDate() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, 2);

        returnYear = cal.get(Calendar.YEAR);
        returnMonth = cal.get(Calendar.MONTH);
        returnDay = cal.get(Calendar.DAY_OF_MONTH);

        String returnDate = returnYear + "-" + (returnMonth + 1) + "-" + returnDay;
        String formattedReturnDate;
        String currentUser = dataStore.getCurrentUserName();
        String currentLanguage = dataStore.getCurrentLanguage(currentUser);
        SimpleDateFormat destinationDateFormat;
        if (currentLanguage.equals("en")) {
            destinationDateFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
        } else {
            destinationDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        }

        SimpleDateFormat sourceDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        try {
            Date date = sourceDateFormat.parse(returnDate);
            formattedReturnDate = destinationDateFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            formattedReturnDate = returnDate;
        }
        returnDateView.setText(formattedReturnDate);
    }

    /**
     * Fills the spinner with the current user's buttons in ascending numeric index order and
     * builds nameById in that same order.
     */
    private void populateNameSpinner() {
        List<String> names = new ArrayList<>();
        String currentUser = dataStore.getCurrentUserName();
        int currentUserId = dataStore.getUserId(currentUser);
        futurePunchesByIndex = dataStore.getAllButtons(currentUserId);

        keys = new ArrayList<>(futurePunchesByIndex.keySet());
        List<Integer> intkeys = new ArrayList<>();
        for (String key : keys) {
            // Every key must be a decimal integer; any other key makes Integer.valueOf throw
            // NumberFormatException.
            intkeys.add(Integer.valueOf(key));
        }
        // The sort is numeric, so index 10 comes after 9, whereas a string sort would put "10"
        // before "9".
        Collections.sort(intkeys);
        sortedIndices = intkeys;
        Iterator<Integer> sortedIterator = intkeys.iterator();
        while (sortedIterator.hasNext()) {
            List<String> details = futurePunchesByIndex.get(String.valueOf(sortedIterator.next()));
            // The spinner label is the list's toString form of the whole details list, not only
            // the name.
            names.add(details.toString());
            // Entries are keyed by details[1], so buttons sharing that value collapse into one
            // entry, and the spinner positions then drift from nameById's order.
            nameById.put(details.get(1), details.get(0));
        }

        PopupButtonAdapter nameAdapter = new PopupButtonAdapter(this, names);
        nameSpinner.setAdapter(nameAdapter);

        nameSpinner.setOnItemSelectedListener(this);
        // The initial selection is the position of selectedKey among nameById's keys.
        ArrayList<String> selectNameKeys = new ArrayList<>(nameById.keySet());
        int selectionIndex = selectNameKeys.indexOf(selectedKey);
        nameSpinner.setSelection(selectionIndex);
    }

    /**
     * Closes the screen without sending the cancel broadcast that the back button sends.
     */
    public void dismissFuturePunchView(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        // The broadcast is limited to this app's package, so only this app's receivers get
        // "cancelThePunch".
        Intent intent = new Intent("cancelThePunch");
        intent.setPackage("fi.melvotra.ta.android");
        sendBroadcast(intent);
        finish();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position is mapped through nameById's insertion order, which follows the sorted
        // indices as long as no entries collapsed.
        selectedKey = nameById.keySet().toArray()[position].toString();

        // update the selectedPunch
        int index = sortedIndices.get(position);
        String key = Integer.toString(index);
        selectedPunch = futurePunchesByIndex.get(key);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    public void saveFuturePunch(View view) {
        // Shadows the returnTimestamp method. It stays empty on the validation-failure path and is
        // only assigned once both dates have passed.
        String returnTimestamp = "";
        // Both timestamp methods are recomputed on each call; each date's message is shown only
        // when that date is wrong.
        if (returnTimestamp().equals("timeIsOlderThanCurrentTime") || punchTimestamp().equals("timeIsOlderThanCurrentTime")) {
            Toast toast;
            if ("timeIsOlderThanCurrentTime".equals(returnTimestamp())) {
                toast = Toast.makeText(FuturePunchActivity.this,R.string.return_time_must_be_in_the_future, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM, 0, 148);
                toast.show();
            }
            if ("timeIsOlderThanCurrentTime".equals(punchTimestamp())) {
                toast = Toast.makeText(FuturePunchActivity.this,R.string.punch_time_must_be_in_the_future, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM, 0, 148);
                toast.show();
            }
        } else {
            // On this path both dates passed, so each timestamp method returns a formatted
            // timestamp rather than the marker.
            returnTimestamp = returnTimestamp();
            String returnDate = returnDay + "." + (returnMonth + 1) + "." + returnYear;
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
            try {
                // Parsing and reformatting zero-pads the date, so day 5 of March goes from
                // "5.3.yyyy" to "05.03.yyyy".
                returnDate = simpleDateFormat.format(simpleDateFormat.parse(returnDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            String time = "08:00";
            SimpleDateFormat simpleHoursAndMinutesFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            try {
                time = simpleHoursAndMinutesFormat.format(simpleHoursAndMinutesFormat.parse(time));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The result is the short return form "dd.MM.yyyy 08:00" that is stored with the
            // punch.
            returnDate = returnDate + " " + time;

            String punchDateTimeString = punchTimestamp();
            DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd");
            DateTimeFormatter timeFormatter = DateTimeFormat.forPattern("HH:mm");
            // The punch timestamp is parsed back so that the instant, the date ("yyyy-MM-dd") and
            // the time ("08:00") all come from one value.
            DateTime dateTime = dateTimeFormatter.parseDateTime(punchDateTimeString);
            String instant = dateTimeFormatter.print(dateTime);
            String punchDate = dateFormatter.print(dateTime);
            String punchTime = timeFormatter.print(dateTime);
            // Index 0 of the selected punch is its button name and index 1 its button id.
            String buttonId = selectedPunch.get(1);
            // A new random UUID becomes the punch's remote id; FuturePunchDeleter later uses the
            // same id to delete it on the server and locally.
            String id = UUID.randomUUID().toString();
            String buttonName = selectedPunch.get(0);
            // The adder sends the request and finishes this activity only if the server accepts
            // the punch.
            new FuturePunchAdder(FuturePunchActivity.this).addFuturePunch(id, buttonName, buttonId, instant, returnTimestamp, returnDate, punchDate, punchTime);
        }

    }

    // for calendar pop up
    public void setFuturePunchDate(View view) {
        // The dialog always opens at today's date, not at the punch date chosen so far.
        Calendar calendar = Calendar.getInstance();

        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // The picked date is only stored and shown here; it is not checked until
                // saveFuturePunch runs.
                punchYear = year;
                punchMonth = month;
                punchDay = day;

                String punchDate = punchYear + "-" + (punchMonth + 1) + "-" + punchDay;
                String formattedPunchDate;
                String currentUser = dataStore.getCurrentUserName();
                String currentLanguage = dataStore.getCurrentLanguage(currentUser);
                SimpleDateFormat destinationDateFormat;
                if (currentLanguage.equals("en")) {
                    destinationDateFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
                } else {
                    destinationDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                }

                SimpleDateFormat sourceDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

                try {
                    Date date = sourceDateFormat.parse(punchDate);
                    formattedPunchDate = destinationDateFormat.format(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                    formattedPunchDate = punchDate;
                }
                punchDateView.setText(formattedPunchDate);
            }
        };
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                R.style.DialogTheme, dateSetListener, year, month, dayOfMonth);
        datePickerDialog.show();
    }

    public void setReturnDate(View view) {
        Calendar calendar = Calendar.getInstance();

        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // As with the punch date, a return date earlier than the punch date is accepted
                // here and rejected only on save.
                returnYear = year;
                returnMonth = month;
                returnDay = day;
                String returnDate = returnYear + "-" + (returnMonth + 1) + "-" + returnDay;
                String formattedReturnDate;
                String currentUser = dataStore.getCurrentUserName();
                String currentLanguage = dataStore.getCurrentLanguage(currentUser);
                SimpleDateFormat destinationDateFormat;
                if (currentLanguage.equals("en")) {
                    destinationDateFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
                } else {
                    destinationDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                }

                SimpleDateFormat sourceDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

                try {
                    Date date = sourceDateFormat.parse(returnDate);
                    formattedReturnDate = destinationDateFormat.format(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                    formattedReturnDate = returnDate;
                }
                returnDateView.setText(formattedReturnDate);
            }
        };

        // initialize the calendar to current year, month, and day
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                R.style.DialogTheme, dateSetListener, year, month, dayOfMonth);
        datePickerDialog.show();
    }

}
