/*
 * Lets the user confirm a new punch of a chosen type and, for types that allow it, a return time,
 * then reports the outcome by broadcast and closes. onCreate reads the PUNCH_DETAILS extras to
 * preselect a type and show or hide the return controls, fills the spinner, writes today's date
 * and time into the return labels, and shows the multi-punch row only when the tenant
 * configuration enables it. Choosing another type reloads punchDetails and applies that type's
 * return visibility, and the switch enables or disables the return fields. saveNewPunch sends a
 * GetReturnTime broadcast carrying the return time or "skip", a short form, the multi-punch flag
 * and punchDetails; both back paths send cancelThePunch instead.
 */
package fi.melvotra.ta.android.punch;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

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

import app.adapters.PopupButtonAdapter;
import app.database.PunchStore;
import fi.melvotra.ta.android.R;

// Show a list of available punch types to pick from
public class NewPunchActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {

    SwitchCompat returnConfirmationSwitch;
    TextView returnTimeView;
    TextView returnDateView;
    RelativeLayout returnTimeLayout;
    RelativeLayout returnDateLayout;
    LinearLayout returnTimeHeaderLayout;
    PunchStore punchDataSource;
    /**
     * Details of the chosen type: index 1 is its id and index 2 the return-visibility flag. The
     * list is sent back unchanged in the save broadcast.
     */
    List<String> punchDetails;
    /**
     * Id of the chosen punch type; it comes from index 1 of the extras and then follows the
     * spinner.
     */
    String selectedPunchId;
    HashMap<String, List<String>> punchDetailsMap;
    List<String> punchKeys;
    List<Integer> punchIds;
    Spinner punchNameSpinner;

    LinearLayout multiPunchLayout;

    /**
     * Return date parts. month is 0-based, like Calendar.MONTH and the date picker, so every place
     * that prints it adds one.
     */
    int year = -1;
    int month = -1;
    int day = -1;
    /**
     * Stays -1 until the time picker is used; the current time shown by initDefaultDateTime does
     * not set it, so saving with the switch on requires a pick.
     */
    int returnHour = -1;
    int returnMinute = -1;

    Map<String, String> punchNameById = new LinkedHashMap<>();

    /**
     * Returns a timestamp only when the return moment is later than now. A past or equal moment
     * and a parse failure both leave the initial sentinel, and a missing hour gives
     * "fillReturnTime".
     */
    private String buildReturnTime() {
        String returnTime = "timeIsOlderThanCurrentTime";

        // format datetime
        String returnDate = String.valueOf(year) + "-" + String.valueOf(month + 1) + "-" + String.valueOf(day);
        String dateTimeSeparator = "T";
        String returnTimeString;

        if (returnHour == -1) {
            return "fillReturnTime";
        } else {
            // The trailing Z is matched as literal text by the parser below, so the value is read
            // as local time; hour 8 and minute 5 give "8:5:00.000Z".
            returnTimeString = String.valueOf(returnHour) + ":" + String.valueOf(returnMinute) + ":00." + "000Z";
        }

        String returnDateTime = returnDate + dateTimeSeparator + returnTimeString;

        // format to date object and back to string to get the correct format
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());

        try {
            Date d = f.parse(returnDateTime);
            // This second pattern prints the real offset, so the returned value carries the
            // device's zone offset instead of a Z.
            f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
            // Formatting now and parsing it back keeps full milliseconds, so the comparison is
            // against the present instant.
            String now = f.format(new Date());
            Date currentDate = f.parse(now);
            // An instant equal to now counts as not in the future.
            if (d.compareTo(currentDate) > 0) {
                returnTime = f.format(d);
            }
        } catch (ParseException ex) {
            ex.printStackTrace();
        }

        return returnTime;
    }

    private String isMultiPunchChecked() {
        // Read at save time even when the multi-punch row is hidden, so its checked state is sent
        // either way.
        CheckBox multiPunchCheckBox = findViewById(R.id.multi_punch_for_regular_punch_check_box);
        return String.valueOf(multiPunchCheckBox.isChecked());
    }

    /**
     * Sets enabled, clickable and focusable on both labels, but only enabled on their layouts.
     */
    private void setReturnFieldsEnabled(boolean enabled) {
        returnTimeView.setEnabled(enabled);
        returnTimeView.setClickable(enabled);
        returnTimeView.setFocusable(enabled);
        returnTimeLayout.setEnabled(enabled);

        returnDateView.setEnabled(enabled);
        returnDateView.setClickable(enabled);
        returnDateView.setFocusable(enabled);
        returnDateLayout.setEnabled(enabled);
    }

    /**
     * Any flag other than the exact text "true" hides the whole return block. Unchecking the
     * switch also fires onCheckedChanged if it was on, and it makes saveNewPunch treat the punch
     * as having no return time.
     */
    private void updateReturnVisibility(String returnVisibility) {
        if (returnVisibility.equals("true")) {
            returnConfirmationSwitch.setVisibility(View.VISIBLE);
            returnTimeHeaderLayout.setVisibility(View.VISIBLE);
            returnTimeLayout.setVisibility(View.VISIBLE);
            returnDateLayout.setVisibility(View.VISIBLE);
            // The shown fields follow the switch: visible but disabled until it is turned on.
            if (returnConfirmationSwitch.isChecked()) {
                setReturnFieldsEnabled(true);
            } else {
                setReturnFieldsEnabled(false);
            }
        } else {
            returnConfirmationSwitch.setChecked(false);
            returnConfirmationSwitch.setVisibility(View.GONE);
            returnTimeHeaderLayout.setVisibility(View.GONE);
            returnTimeLayout.setVisibility(View.GONE);
            returnDateLayout.setVisibility(View.GONE);
        }
    }

    private void populatePunchList() {
        List<String> punchList = new ArrayList<>();
        String currentUser = punchDataSource.getCurrentUserName();
        int currentUserId = punchDataSource.getUserId(currentUser);
        punchDetailsMap = punchDataSource.getAllButtons(currentUserId);
        punchKeys = new ArrayList<>(punchDetailsMap.keySet());
        punchIds = new ArrayList<>();

        for (String punchId : punchKeys) {
            punchIds.add(Integer.valueOf(punchId));
        }
        // As in the history screen, ids are sorted numerically (2 before 10), so spinner rows,
        // punchIds and the keys of punchNameById share one order.
        Collections.sort(punchIds);

        for (int id : punchIds) {
            List<String> punchDetails = punchDetailsMap.get(String.valueOf(id));
            punchList.add(punchDetails.toString());
            // The LinkedHashMap order matches the sorted spinner order. onItemSelected depends on
            // this, and duplicate ids would break the mapping.
            punchNameById.put(punchDetails.get(1), punchDetails.get(0));
        }

        PopupButtonAdapter popupButtonAdapter = new PopupButtonAdapter(this, punchList);
        punchNameSpinner.setAdapter(popupButtonAdapter);
        punchNameSpinner.setOnItemSelectedListener(this);

        // Preselect the selected punch in the spinner
        List<String> punchIdList = new ArrayList<>(punchNameById.keySet());
        // Without extras selectedPunchId is still null, so indexOf yields -1.
        int position = punchIdList.indexOf(selectedPunchId);
        punchNameSpinner.setSelection(position);
    }

    /**
     * Seeds year, month and day with today, so a save without using the date picker uses today;
     * month stays 0-based.
     */
    private void initDefaultDateTime() {
        // get the current date for date fields
        Calendar cal = Calendar.getInstance();
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DAY_OF_MONTH);
        int currentHour = cal.get(Calendar.HOUR_OF_DAY);
        int currentMinute = cal.get(Calendar.MINUTE);

        // Set current date to return date box
        String date = year + "-" + String.valueOf(month + 1) + "-" + day;

        String currentUser = punchDataSource.getCurrentUserName();
        String currentLanguage = punchDataSource.getCurrentLanguage(currentUser);

        SimpleDateFormat displayFormat;

        if (currentLanguage.equals("en")) {
            displayFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
        } else {
            displayFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        }

        SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        try {
            date = displayFormat.format(sourceFormat.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        returnDateView.setText(date);

        // Set current time to return time box
        String time = currentHour + ":" + currentMinute;
        DateFormat f = new SimpleDateFormat("HH:mm", Locale.getDefault());

        try {
            time = f.format(f.parse(time));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        returnTimeView.setText(time);
    }

    public void backToPunchListView(View view) {
        // setPackage limits delivery of the cancel broadcast to receivers in the app's own
        // package.
        Intent intent = new Intent("cancelThePunch");
        intent.setPackage("fi.melvotra.ta.android");

        sendBroadcast(intent);

        finish();
    }

    @Override
    public void onBackPressed() {
        // cancel the punch when the back button is pressed
        Intent intent = new Intent("cancelThePunch");
        intent.setPackage("fi.melvotra.ta.android");

        sendBroadcast(intent);

        finish();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Reads the switch rather than the isChecked argument; both hold the new state.
        if (returnConfirmationSwitch.isChecked()) {
            setReturnFieldsEnabled(true);
        } else {
            setReturnFieldsEnabled(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_punch);

        punchDataSource = PunchStore.getInstance(getApplicationContext());

        returnConfirmationSwitch = findViewById(R.id.return_time_confirmation_switch);

        // set listener to get potential change on return time confirmation switch state
        returnConfirmationSwitch.setOnCheckedChangeListener(this);

        punchNameSpinner = findViewById(R.id.punch_name_list_spinner);

        returnTimeView = findViewById(R.id.return_time);
        returnDateView = findViewById(R.id.return_date);
        returnTimeLayout = findViewById(R.id.return_time_layout);
        returnDateLayout = findViewById(R.id.return_date_layout);
        returnTimeHeaderLayout = findViewById(R.id.return_time_header_layout);
        // All return views must be found before the extras are handled, because
        // updateReturnVisibility touches them.
        multiPunchLayout = findViewById(R.id.multi_punch_layout);

        Bundle b = getIntent().getExtras();

        if (b != null) {
            punchDetails = b.getStringArrayList("PUNCH_DETAILS");
            // The extras are expected to carry a PUNCH_DETAILS list with the id at index 1 and
            // the return-visibility flag at index 2.
            selectedPunchId = punchDetails.get(1);

            String returnVisibility = punchDetails.get(2);
            // Applies the preselected type's flag before the spinner is filled; onItemSelected
            // applies it again for the selected row.
            updateReturnVisibility(returnVisibility);
        }

        // The spinner is filled first, then the default date and time; both run whether or not
        // extras were present.
        populatePunchList();
        initDefaultDateTime();

        String currentUser = punchDataSource.getCurrentUserName();
        int currentUserId = punchDataSource.getUserId(currentUser);

        // The multi-punch row depends on the current user's tenant setting, not on the punch type.
        if (punchDataSource.getTenantConfiguration(currentUserId).isRealTimeMultiPunchEnabled()) {
            multiPunchLayout.setVisibility(View.VISIBLE);
        } else {
            multiPunchLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // punchIds and the key order of punchNameById share the spinner's sorted order, so the
        // same position indexes both.
        selectedPunchId = (punchNameById.keySet().toArray())[position].toString();
        // Replaces the extras list with the chosen type's details, which are what saveNewPunch
        // sends.
        punchDetails = punchDetailsMap.get(punchIds.get(position).toString());
        updateReturnVisibility(punchDetails.get(2));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    public void saveNewPunch(View view) {
        // Three outcomes: switch off sends "skip"; switch on with no picked hour or a time not in
        // the future shows a toast and stays open; otherwise the built timestamp is sent.
        // buildReturnTime runs on each check, so now is read again every time.
        if (!returnConfirmationSwitch.isChecked() || returnHour == -1 || buildReturnTime().equals("timeIsOlderThanCurrentTime")) {
            if (returnConfirmationSwitch.isChecked()) {
                String errorText;
                // A match means the picked moment is not after now; any other result here means no
                // hour was picked, since buildReturnTime then returns "fillReturnTime".
                if ("timeIsOlderThanCurrentTime".equals(buildReturnTime())) {
                    errorText = getString(R.string.return_time_must_be_in_the_future);
                } else {
                    errorText = getString(R.string.fill_return_time);
                }

                Toast toast = Toast.makeText(this, errorText, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM, 0, 148);
                toast.show();
                return;
            } else {
                // switch is not selected, so return time doesn't matter
                Intent intent = new Intent("GetReturnTime");
                intent.setPackage("fi.melvotra.ta.android");
                intent.putExtra("multiPunchStatus", isMultiPunchChecked());
                // With the switch off the receiver gets "skip" and "notAvailable" in place of
                // times.
                intent.putExtra("returnTime", "skip");
                intent.putExtra("returnTimeShortForm", "notAvailable");

                Bundle bundle = new Bundle();
                // The cast requires punchDetails to be an ArrayList at runtime, or it throws
                // ClassCastException.
                bundle.putStringArrayList("PUNCH_DETAILS_FROM_NEW_PUNCH_ACTIVITY", (ArrayList<String>) punchDetails);
                intent.putExtras(bundle);

                sendBroadcast(intent);
            }
        } else {
            // Computed again rather than reused; the condition above has just checked that it is
            // in the future.
            String returnTime = buildReturnTime();

            Intent intent = new Intent("GetReturnTime");
            intent.setPackage("fi.melvotra.ta.android");
            intent.putExtra("multiPunchStatus", isMultiPunchChecked());
            intent.putExtra("returnTime", returnTime);

            // short form of the return time
            String returnTimeShortForm = day + "." + (month + 1) + "." + year;

            SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

            try {
                returnTimeShortForm = f.format(f.parse(returnTimeShortForm));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            String returnTimeString = returnHour + ":" + returnMinute;
            f = new SimpleDateFormat("HH:mm", Locale.getDefault());

            try {
                returnTimeString = f.format(f.parse(returnTimeString));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The result has the form dd.MM.yyyy HH:mm, for example ending "08:05" for hour 8 and
            // minute 5.
            returnTimeShortForm = returnTimeShortForm + " " + returnTimeString;

            intent.putExtra("returnTimeShortForm", returnTimeShortForm);

            Bundle bundle = new Bundle();
            bundle.putStringArrayList("PUNCH_DETAILS_FROM_NEW_PUNCH_ACTIVITY", (ArrayList<String>) punchDetails);
            intent.putExtras(bundle);

            sendBroadcast(intent);
        }

        // Reached after either broadcast; the error toast path returns before this point.
        finish();
    }

    public void setReturnDate(View v) {

        // The dialog always opens on today, not on a date picked earlier.
        final Calendar c = Calendar.getInstance();

        // date picker listener
        DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker datePick, int selectedYear, int selectedMonth,
                    int selectedDay) {
                year = selectedYear;
                // Stored 0-based as the picker gives it; buildReturnTime and saveNewPunch add one.
                month = selectedMonth;
                day = selectedDay;

                String dateTime = year + "-" + (month + 1) + "-" + day;
                String currentUser = punchDataSource.getCurrentUserName();
                String currentLanguage = punchDataSource.getCurrentLanguage(currentUser);

                SimpleDateFormat formatter;

                if (currentLanguage.equals("en")) {
                    formatter = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
                } else {
                    formatter = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                }

                SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

                try {
                    // On ParseException the label keeps the raw year-month-day text.
                    dateTime = formatter.format(sourceFormat.parse(dateTime));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                returnDateView.setText(dateTime);
            }
        };

        // date picker
        DatePickerDialog d = new DatePickerDialog(this, R.style.DialogTheme, dateListener,
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

        d.show();
    }

    public void setReturnTime(View v) {
        // get the current time for time picker
        final Calendar c = Calendar.getInstance();
        // The time dialog opens on the current time every time, not on the last pick.
        int currentHour = c.get(Calendar.HOUR_OF_DAY);
        int currentMinute = c.get(Calendar.MINUTE);

        TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
                returnHour = selectedHour;
                returnMinute = selectedMinute;
                // Padded by parsing and formatting, so "8:5" is shown as "08:05".
                String time = returnHour + ":" + returnMinute;
                DateFormat f = new SimpleDateFormat("HH:mm", Locale.getDefault());

                try {
                    time = f.format(f.parse(time));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                returnTimeView.setText(time);
            }
        };

        // time picker
        TimePickerDialog time = new TimePickerDialog(this, R.style.DialogTheme, timeListener, currentHour, currentMinute, true);
        time.show();
    }
}
