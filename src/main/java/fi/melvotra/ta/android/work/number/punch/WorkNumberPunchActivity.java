/*
 * Lets a user record a work number punch: a work number of 2 to 20 characters, an optional work
 * name, and either a number or an HH:mm:ss duration, stamped with a date and time that default to
 * now. Field listeners keep floating labels, hints, the send button and the save-as-favorite
 * checkbox in step with what is typed, while favorites arrive through a broadcast that refills the
 * two suggestion lists. The number and duration share one input; their values live in numberValue
 * and durationValue, chosen by selectedTab, with "notAvailable" marking an empty value. On send,
 * the stored year, month, day, hour and minute become a punch time that must be neither in the
 * future nor older than the tenant's hour limit, and a new punch row is saved through PunchStore
 * and handed to WorkNumberSyncer before the activity closes.
 */
package fi.melvotra.ta.android.work.number.punch;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.database.IndexedFlagBuilder;
import app.database.PunchDetailsBuilder;
import app.database.PunchStore;

import fi.melvotra.ta.android.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Lifecycle order matters here: onCreate binds views and the store before any listener can run,
 * and onResume and onPause pair the registration of the favorites receiver.
 */
public class WorkNumberPunchActivity extends AppCompatActivity {
    // True while this activity is in the foreground
    public static boolean isActive = false;

    /**
     * The radio group switches the single durationOrNumberInput between number entry and duration
     * entry; the two radios are recoloured so the checked one shows white text.
     */
    RadioGroup durationOrNumberRadioGroup;
    RadioButton durationRadio;
    RadioButton numberRadio;

    /**
     * Each focus label sits above its field and holds the field's title while the field has focus
     * or text; it is blanked and replaced by the field's hint when the field is left empty.
     */
    TextView durationOrNumberFocusLabel;
    EditText durationOrNumberInput;
    TextView workNameFocusLabel;
    /**
     * Shows the work number's length against the 20-character maximum, coloured by whether that
     * length is valid.
     */
    TextView validationText;
    TextView workNumberFocusLabel;
    /**
     * Enabled only while the typed name and number form a pair found in neither favorites list;
     * its checked state is sent with the punch as "true" or "false".
     */
    CheckBox saveFavoriteCheckBox;

    AutoCompleteTextView workNameInput;
    AutoCompleteTextView workNumberInput;

    /**
     * Made clickable only while the work number is 2 to 20 characters long; sendWorkNumberPunch
     * repeats the length check itself before saving.
     */
    Button sendButton;
    LinearLayout sendButtonLayout;

    /**
     * Set in onCreate before any other setup step, since initCurrentDateTime and every listener
     * read the current user through it.
     */
    PunchStore dataStore;

    /**
     * Display copies of the chosen date and time; the values actually used for the punch are the
     * year to minute fields.
     */
    TextView workNumberDateText;
    TextView workNumberTimeText;

    /**
     * Either "NUMBER_TAB_SELECTED" or "DURATION_TAB_SELECTED"; saveEnteredValue uses it to decide
     * which of the two values the shared input's text belongs to.
     */
    String selectedTab = "NUMBER_TAB_SELECTED";

    /**
     * "notAvailable" marks an empty value, set whenever the input is blank or whitespace only; at
     * send time it is replaced by "0" for the number and "00:00:00" for the duration.
     */
    String numberValue = "notAvailable";
    String durationValue = "notAvailable";
    /**
     * Holds the last result of buildPunchTime, which is either a time string with milliseconds and
     * zone offset or one of its error markers.
     */
    String punchTime = "notAvailable";

    /**
     * -1 means not yet set; initCurrentDateTime fills all five with the current moment in
     * onCreate, and the date and time pickers overwrite them. month is kept 1-based, unlike
     * Calendar.
     */
    int year = -1;
    int month = -1;
    int day = -1;
    int hour = -1;
    int minute = -1;
    /**
     * Start values for the duration picker; as int fields they begin at 0, so the first dialog
     * opens at 00:00 and later ones at the last picked duration.
     */
    int pickedHour;
    int pickedMinute;

    /**
     * favoriteWorkNames and favoriteNumbers run parallel to favoriteEntries: index i of each holds
     * the second and first value of entry i, and they back the two suggestion adapters.
     */
    List<PunchDetailsBuilder> favoriteEntries = new ArrayList<>();
    List<String> favoriteWorkNames = new ArrayList<>();
    List<String> favoriteNumbers = new ArrayList<>();
    /**
     * Set when a suggestion is chosen from either dropdown, together with the matching value of
     * the same entry.
     */
    String selectedWorkNumber = "notAvailable";
    String selectedWorkName = "notAvailable";

    /**
     * Registered only between onResume and onPause, so favorites refresh only while the screen is
     * in front.
     */
    private BroadcastReceiver favoriteDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Only the favorites action is handled; the filter registered in onResume carries the
            // same action string.
            if ("GetFavWorkNumberData".equals(String.valueOf(intent.getAction()))) {
                String userName = dataStore.getCurrentUserName();
                int userID = dataStore.getUserId(userName);
                // The user ID is resolved from the current user name on each broadcast, so a
                // change of signed-in user is picked up on the next refresh.
                favoriteEntries = dataStore.getFavWorkNumbers(userID);
                // The lists are refilled, so a repeated broadcast adds no duplicate suggestions.
                favoriteWorkNames.clear();
                favoriteNumbers.clear();
                for (PunchDetailsBuilder entry : favoriteEntries) {
                    favoriteWorkNames.add(entry.getSecondValue());
                    favoriteNumbers.add(entry.getFirstValue());
                }
                // New adapters are built over the refilled lists and both item click listeners are
                // set again.
                setupAutoCompleteAdapters();
            }
        }
    };



    // Returns the ISO punch time, or an error code when it is in the future or too old
    private String buildPunchTime() {
        // formatter gives the stored form with milliseconds and a numeric zone offset;
        // dateTimeFormatter reads the text built below from the stored fields.
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");

        // Only hour and day are tested for the unset -1 marker; once initCurrentDateTime has run
        // in onCreate all five fields hold real values.
        if (hour != -1 && day != -1) {
            // The fields are joined without zero padding; for instance hour 9 and minute 5 give
            // the time part "9:5".
            punchTime = year + "-" + month + "-" + day;
            String timeOfDay = hour + ":" + minute;
            punchTime = punchTime + " " + timeOfDay;
            // The parsed time lies in the device's default zone, with seconds and milliseconds at
            // zero.
            DateTime punchTimeDateTime = dateTimeFormatter.parseDateTime(punchTime);
            String formattedDate = formatter.print(punchTimeDateTime);
            // Now is printed and reparsed through the same pattern, so both sides of the
            // comparison carry millisecond precision and the same kind of offset.
            DateTime dateTimeNow = new DateTime();
            String dateTimeFormatNow = formatter.print(dateTimeNow);

            // The check is strict and the punch has zero seconds, so a punch in the current minute
            // is never after now. For example, at 10:15:30 a picked 10:15 passes while 10:16 is in
            // the future.
            if (formatter.parseDateTime(formattedDate).isAfter(formatter.parseDateTime(dateTimeFormatNow))) {
                punchTime = "punchTimeIsInFuture";

            } else {
                // The future check runs first, so a future time never reaches the tenant's limit.
                if (!isWithinPermittedTime(formattedDate)) punchTime = "WORK_NUMBER_PUNCH_TIME_IS_OLDER_THAN_PERMITTED_TIME";
                else punchTime = formattedDate;
            }
        } else {
            // Returned when the date or time was never set.
            punchTime = "Fill work punch time";
        }
        // The result is both stored in the punchTime field and returned.
        return punchTime;
    }

    // A limit of zero hours means any past time is permitted
    private boolean isWithinPermittedTime(String punchTime) {
        // The user, user ID and tenant configuration are read again on every call; nothing is
        // cached between sends.
        String userName = dataStore.getCurrentUserName();
        int userId = dataStore.getUserId(userName);
        IndexedFlagBuilder workNumberTimeLimitConfig = dataStore.getTenantConfiguration(userId);
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        // The argument must be in the pattern above, as produced by buildPunchTime.
        DateTime punchTimeDateTime = formatter.parseDateTime(punchTime);

        // The tenant's hour limit is read as a number of hours back from now. For example, a limit
        // of 48 allows punches later than exactly 48 hours ago, and a punch at that very instant is
        // rejected.
        DateTime cutoffDateTime = new DateTime().minusHours(workNumberTimeLimitConfig.getHistoryWorkNumberPunchHours());
        // The cutoff is printed and reparsed with the same pattern so it is compared at the same
        // precision as the punch.
        String cutoffTime = cutoffDateTime.toString(DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ"));

        // Zero switches the check off. A negative limit would move the cutoff into the future and
        // reject every punch.
        if (workNumberTimeLimitConfig.getHistoryWorkNumberPunchHours() != 0) {
            return (punchTimeDateTime.isAfter(formatter.parseDateTime(cutoffTime)));
        } else return true;
    }

    /**
     * Copies the shared input's text into the value of the tab named by selectedTab, not by the
     * radio state. Text that is empty after removing whitespace stores "notAvailable"; other text
     * is stored as typed, spaces included. Any other selectedTab value changes nothing.
     */
    private void saveEnteredValue() {
        switch (selectedTab) {
            case "NUMBER_TAB_SELECTED":
                if (!durationOrNumberInput.getText().toString().replaceAll("\\s", "").isEmpty()) {
                    numberValue = durationOrNumberInput.getText().toString();
                } else {
                    numberValue = "notAvailable";
                }
                break;
            case "DURATION_TAB_SELECTED":
                if (!durationOrNumberInput.getText().toString().replaceAll("\\s", "").isEmpty()) {
                    durationValue = durationOrNumberInput.getText().toString();
                } else {
                    durationValue = "notAvailable";
                }
                break;
        }
    }

    /**
     * Gates the date and time pickers: only users whose permission list contains this role may
     * move the punch away from the current moment.
     */
    private boolean hasCorrectionRole() {
        String userName = dataStore.getCurrentUserName();
        int userID = dataStore.getUserId(userName);
        return dataStore.getUserPermissions(userID).getItems().contains("ROLE_WORKNUMBER_PUNCH_CORRECTION");
    }

    /**
     * The label, hint and cursor handling here mirrors setupFocusListeners, with the title chosen
     * from the checked radio.
     */
    private void setupDurationOrNumberFocusListener() {
        durationOrNumberInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String val = durationOrNumberInput.getText().toString();
                // Runs on both gaining and losing focus, so leaving the field stores what was
                // typed even without pressing Enter.
                saveEnteredValue();
                boolean isEmpty = val.isEmpty();
                if (hasFocus) {
                    if (isEmpty) {
                        if (durationRadio.isChecked()) {
                            durationOrNumberFocusLabel.setText(getString(R.string.duration));
                        } else {
                            durationOrNumberFocusLabel.setText(getString(R.string.number));
                        }
                        // The label slides from 40 px right and 50 px down into its place over 80
                        // ms.
                        TranslateAnimation translateAnimation = new TranslateAnimation(40, 0, 50, 0);
                        translateAnimation.setDuration(80);
                        durationOrNumberFocusLabel.setAnimation(translateAnimation);
                    } else {
                        // Moves the cursor to the end of the existing text.
                        durationOrNumberInput.setSelection(durationOrNumberInput.getText().length());
                        if (durationRadio.isChecked()) {
                            durationOrNumberFocusLabel.setText(getString(R.string.duration));
                        } else {
                            durationOrNumberFocusLabel.setText(getString(R.string.number));
                        }
                    }
                } else {
                    if (isEmpty) {
                        durationOrNumberFocusLabel.setText("");
                        // Restore the value saved for the selected tab, or show its hint
                        if (durationRadio.isChecked()) {
                            if (durationValue.equals("notAvailable")) {
                                durationOrNumberInput.setHint(getString(R.string.duration_optional));
                            } else {
                                durationOrNumberInput.setText(durationValue);
                            }
                        } else {
                            if (numberValue.equals("notAvailable")) {
                                durationOrNumberInput.setHint(getString(R.string.number_info));
                            } else {
                                durationOrNumberInput.setText(numberValue);
                            }
                        }
                        // Returns early so the hint just set is not cleared by the last line.
                        return;
                    } else {
                        if (durationRadio.isChecked()) {
                            durationOrNumberFocusLabel.setText(getString(R.string.duration));
                        } else {
                            durationOrNumberFocusLabel.setText(getString(R.string.number));
                        }
                    }
                }
                // Reached whenever the field has focus or text, where the label takes the hint's
                // place.
                durationOrNumberInput.setHint("");
            }
        });
    }

    // Validates the work number length and enables saving as favorite only for new valid combinations
    private void setupWorkFieldWatcher(AutoCompleteTextView autoCompleteTextView) {
        // Each call first disables the checkbox, so both calls in onCreate leave it disabled until
        // a qualifying edit.
        saveFavoriteCheckBox.setEnabled(false);
        autoCompleteTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The same watcher code serves both fields; which branch runs depends on the field
                // it was attached to, and each branch also tests the other field's current text.
                if (autoCompleteTextView.equals(workNameInput)) {
                    // The name text is checked against favoriteWorkNames and the number text against
                    // favoriteNumbers. This matches setupAutoCompleteAdapters, where
                    // workNameInput is fed the second values and workNumberInput the first.
                    if ((autoCompleteTextView.equals(workNameInput) && !favoriteWorkNames.contains(String.valueOf(s))) && s.length() > 0 && workNumberInput.getText().toString().length() >= 2 && workNumberInput.getText().toString().length() <= 20 &&
                            !favoriteNumbers.contains(workNumberInput.getText().toString())) {
                        // For example, typing a new name while the number holds a non-favorite
                        // "1234" enables the box; clearing the name, or a number of 1 or 21
                        // characters, disables it.
                        saveFavoriteCheckBox.setEnabled(true);
                    } else {
                        saveFavoriteCheckBox.setEnabled(false);
                    }
                } else if (autoCompleteTextView.equals(workNumberInput)) {
                    // Length counts every character, spaces included, against the 2 to 20 range
                    // that sendWorkNumberPunch also enforces.
                    int length = workNumberInput.getText().toString().length();
                    boolean validationOk = (length >= 2 && length <= 20);
                    // Example: "A" gives a red 1/20 and an unclickable gray button, while "AB"
                    // gives a green 2/20 and a clickable white button.
                    if (validationOk) {
                        sendButton.setClickable(true);
                        sendButton.setBackgroundResource(R.drawable.save_button_white);
                        validationText.setTextColor(Color.parseColor("#6ddc79"));
                        validationText.setText(length + "/20");
                    } else {
                        sendButton.setClickable(false);
                        sendButton.setBackgroundResource(R.drawable.save_button_gray);

                        // An empty field shows the range hint instead of a count, in a neutral
                        // gray.
                        if (workNumberInput.getText().toString().isEmpty() || length == 0) {
                            validationText.setTextColor(Color.parseColor("#737373"));
                            validationText.setText(R.string.two_to_twenty);
                        } else {
                            validationText.setTextColor(Color.parseColor("#ff2a13"));
                            validationText.setText(length + "/20");
                        }
                    }


                    // The box needs a new number, a non-empty name that is not a favorite name,
                    // and a valid length; choosing a suggestion fills both fields with a favorite
                    // pair and so disables it.
                    if ((autoCompleteTextView.equals(workNumberInput) && !favoriteNumbers.contains(String.valueOf(s))) && !favoriteWorkNames.contains(workNameInput.getText().toString()) && !workNameInput.getText().toString().isEmpty() && validationOk) {
                        saveFavoriteCheckBox.setEnabled(true);
                    } else {
                        saveFavoriteCheckBox.setEnabled(false);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * The token of durationOrNumberInput names this activity's window; the keyboard is hidden for
     * that window.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(durationOrNumberInput.getWindowToken(), 0);
    }


    /**
     * Seeds the punch fields with the current moment and shows them; it reads the language through
     * dataStore, so it must run after dataStore is set.
     */
    private void initCurrentDateTime() {
        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added to match the 1-based month used by
        // buildPunchTime.
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);

        String currentWorkNumberDate = year + "-" + month + "-" + day;
        String userName = dataStore.getCurrentUserName();
        String currentLang = dataStore.getCurrentLanguage(userName);
        DateFormat formatter;
        // Any language other than "en" gets the day-first numeric format; "en" gets the month name
        // first.
        if (!currentLang.equals("en")) formatter = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        else formatter = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date date = null;
        try {
            // The default lenient parser accepts the unpadded text; if parsing fails, the raw
            // "y-m-d" text is shown instead.
            date = dateFormat.parse(currentWorkNumberDate);
            currentWorkNumberDate = formatter.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        workNumberDateText.setText(currentWorkNumberDate);

        // Parsing and formatting pad the time: hour 9 and minute 5 become "9:5" and then "09:05".
        String currentWorkNumberTime = hour + ":" + minute;
        DateFormat timeFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
        Date time = null;
        try {
            time = timeFormatter.parse(currentWorkNumberTime);
            currentWorkNumberTime = timeFormatter.format(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        workNumberTimeText.setText(currentWorkNumberTime);
    }

    /**
     * Enter on key down saves the value and closes the keyboard; returning true consumes that
     * event so the field's default Enter handling does not run. Other keys and all key-up events
     * return false and pass through.
     */
    private void setupKeyListener() {
        durationOrNumberInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {

                        saveEnteredValue();
                        hideKeyboard();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Called from onCreate with empty lists and again after each favorites broadcast; each call
     * builds fresh adapters over the current list objects. A threshold of 1 opens the dropdown
     * after one typed character.
     */
    private void setupAutoCompleteAdapters() {
        ArrayAdapter<String> autoCompleteNameAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item, favoriteWorkNames);
        workNameInput.setThreshold(1);
        workNameInput.setAdapter(autoCompleteNameAdapter);
        workNameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedWorkName = (String) parent.getItemAtPosition(position);
                // Every entry with the chosen name is visited, so when two favorites share a name
                // the last match decides the number. Setting the number text also runs the number
                // field's watcher, which updates validation and the send button.
                for (PunchDetailsBuilder entry : favoriteEntries) {

                    if (entry.getSecondValue().equals(selectedWorkName)) {
                        workNameInput.setText(entry.getSecondValue());
                        workNameInput.setSelection(workNameInput.getText().length());
                        selectedWorkNumber = entry.getFirstValue();
                        workNumberInput.setText(selectedWorkNumber);
                        workNumberFocusLabel.setText(getString(R.string.work_number));
                    }
                }
            }
        });

        ArrayAdapter<String> autoCompleteNumberAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item, favoriteNumbers);
        workNumberInput.setThreshold(1);
        workNumberInput.setAdapter(autoCompleteNumberAdapter);
        workNumberInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedWorkNumber = (String) parent.getItemAtPosition(position);
                // As above, the last entry with the chosen number supplies the name.
                for (PunchDetailsBuilder entry : favoriteEntries) {
                    if (entry.getFirstValue().equals(selectedWorkNumber)) {
                        selectedWorkName = entry.getSecondValue();
                        workNameInput.setText(selectedWorkName);
                        workNameFocusLabel.setText(getString(R.string.work_name));
                        workNumberInput.setText(entry.getFirstValue());
                        workNumberInput.setSelection(workNumberInput.getText().length());
                    }
                }
            }
        });
    }

    /**
     * Both fields follow the same rule: the title label shows while the field has focus or text,
     * and an empty unfocused field shows its title as a hint instead.
     */
    public void setupFocusListeners() {
        workNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                boolean isEmpty = workNameInput.getText().toString().isEmpty();
                if (hasFocus) {
                    if (isEmpty) {
                        workNameFocusLabel.setText(getString(R.string.work_name));
                        TranslateAnimation translateAnimation = new TranslateAnimation(40, 0, 50, 0);
                        translateAnimation.setDuration(80);
                        workNameFocusLabel.setAnimation(translateAnimation);
                    } else {
                        workNameFocusLabel.setText(getString(R.string.work_name));
                    }
                } else {
                    if (isEmpty) {
                        workNameFocusLabel.setText("");
                        workNameInput.setHint(getString(R.string.work_name));
                        // The return keeps the hint just set; every other path clears the hint at
                        // the end.
                        return;
                    } else {
                        workNameFocusLabel.setText(getString(R.string.work_name));
                    }
                }
                workNameInput.setHint("");
            }
        });

        workNumberInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                boolean isEmpty = workNumberInput.getText().toString().isEmpty();
                if (hasFocus) {
                    if (isEmpty) {
                        workNumberFocusLabel.setText(getString(R.string.work_number));
                        TranslateAnimation translateAnimation = new TranslateAnimation(40, 0, 50, 0);
                        translateAnimation.setDuration(80);
                        workNumberFocusLabel.setAnimation(translateAnimation);
                    } else {
                        workNumberFocusLabel.setText(getString(R.string.work_number));
                    }
                } else {
                    if (isEmpty) {
                        workNumberFocusLabel.setText("");
                        workNumberInput.setHint(getString(R.string.work_number));
                        return;
                    } else {
                        workNumberFocusLabel.setText(getString(R.string.work_number));
                    }
                }
                workNumberInput.setHint("");
            }
        });
    }



    /**
     * Switching tabs swaps what the shared input shows and how it accepts input.
     */
    public void setupDurationOrNumberToggle() {
        durationOrNumberRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Runs before selectedTab changes, so the text is saved under the tab being left.
                // For example, with "12" on the number tab, switching to duration sets numberValue
                // to "12", and switching back writes "12" into the field again.
                saveEnteredValue();
                if (checkedId == R.id.duration) {
                    selectedTab = "DURATION_TAB_SELECTED";
                    if (durationValue.equals("notAvailable")) {
                        durationOrNumberInput.setText("");
                    } else {
                        durationOrNumberInput.setText(durationValue);
                    }

                    durationRadio.setTextColor(getResources().getColor(R.color.white));
                    numberRadio.setTextColor(getResources().getColor(R.color.deep_blue));
                    // Duration is entered through a time picker, not the keyboard
                    durationOrNumberInput.setInputType(InputType.TYPE_NULL);
                    // Not focusable in duration mode, so a tap reaches the field's click handling
                    // rather than text entry; onClickDurationOrNumberEditText opens the picker
                    // only in this mode.
                    durationOrNumberInput.setFocusable(false);
                    hideKeyboard();

                    if (!durationOrNumberInput.hasFocus()) {
                        durationOrNumberFocusLabel.setText("");
                        durationOrNumberInput.setHint(getString(R.string.duration_optional));
                        return;
                    } else {
                        durationOrNumberFocusLabel.setText(getString(R.string.duration));
                    }

                } else if (checkedId == R.id.number) {
                    selectedTab = "NUMBER_TAB_SELECTED";
                    if (numberValue.equals("notAvailable")) {
                        durationOrNumberInput.setText("");
                    } else {
                        durationOrNumberInput.setText(numberValue);
                    }

                    durationRadio.setTextColor(getResources().getColor(R.color.deep_blue));
                    numberRadio.setTextColor(getResources().getColor(R.color.white));
                    // Number mode restores touch focus and a numeric keyboard.
                    durationOrNumberInput.setFocusableInTouchMode(true);
                    durationOrNumberInput.setInputType(InputType.TYPE_CLASS_NUMBER);

                    if (!durationOrNumberInput.hasFocus()) {
                        durationOrNumberFocusLabel.setText("");
                        durationOrNumberInput.setHint(getString(R.string.number_info));
                        return;
                    } else {
                        durationOrNumberFocusLabel.setText(getString(R.string.number));
                    }
                } else {
                    // Any other ID leaves the field unchanged.
                    return;
                }
                // Reached only while the field has focus; the hint is cleared and the cursor moved
                // to the end of the restored text.
                durationOrNumberInput.setHint("");
                durationOrNumberInput.setSelection(durationOrNumberInput.getText().length());
            }
        });
    }


    /**
     * Closes this screen without saving anything entered.
     */
    public void backToHomePage(View view) {
        finish();
    }

    /**
     * Opens the duration picker only while the duration radio is checked; in number mode a tap
     * does nothing here.
     */
    public void onClickDurationOrNumberEditText(View view) {
        if (durationRadio.isChecked()) setDurationTime(view);
    }

    /**
     * Views are bound first, then dataStore, because initCurrentDateTime and the listeners read
     * both. The send button starts unclickable until the number watcher sees a valid length.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_number_punch);

        durationOrNumberRadioGroup = findViewById(R.id.durationOrNumberInfoButton);
        durationRadio = findViewById(R.id.duration);
        numberRadio = findViewById(R.id.number);

        durationOrNumberFocusLabel = findViewById(R.id.durationOrNumber_info_focus);
        durationOrNumberInput = findViewById(R.id.durationOrNumberInfo);

        workNameFocusLabel = findViewById(R.id.work_name_focus);
        workNameInput = findViewById(R.id.work_name);

        workNumberFocusLabel = findViewById(R.id.work_number_focus);
        workNumberInput = findViewById(R.id.work_number);

        workNumberDateText = findViewById(R.id.work_number_date);
        workNumberTimeText = findViewById(R.id.work_number_time);

        saveFavoriteCheckBox = findViewById(R.id.save_favorite_work_number_checkbox);
        validationText = findViewById(R.id.work_number_validation_text);
        sendButton = findViewById(R.id.send_work_number_punch_button);
        sendButtonLayout = findViewById(R.id.send_work_number_punch_button_layout);

        dataStore = PunchStore.getInstance(getApplicationContext());

        initCurrentDateTime();

        setupDurationOrNumberToggle();
        setupFocusListeners();

        setupDurationOrNumberFocusListener();
        setupKeyListener();
        setupAutoCompleteAdapters();
        setupWorkFieldWatcher(workNameInput);
        setupWorkFieldWatcher(workNumberInput);

        // Both the button and its layout start unclickable.
        sendButton.setClickable(false);
        sendButtonLayout.setClickable(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // isActive is cleared here and again in onStop, and set only in onResume, so it is true
        // only between resume and pause.
        isActive = false;
        // Pairs with the registration in onResume, which the lifecycle runs before every onPause.
        unregisterReceiver(favoriteDataReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        isActive = true;
        // The filter carries the one action the receiver handles.
        registerReceiver(favoriteDataReceiver, new IntentFilter("GetFavWorkNumberData"));
    }

    @Override
    public void onStop() {
        super.onStop();
        isActive = false;
    }

    /**
     * Checks run in order: blank number, number length, punch time, then a duplicate check; each
     * failure shows a long toast 148 px above the bottom and keeps the screen open. Only a
     * successful save closes it.
     */
    public void sendWorkNumberPunch(View view) {
        Toast toast;
        // Whitespace-only text counts as blank here, while the length check below counts spaces.
        if (workNumberInput.getText().toString().replaceAll("\\s", "").isEmpty()) {
            toast = Toast.makeText(this, R.string.fill_work_number, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM, 0, 148);
            toast.show();
        } else if (workNumberInput.getText().toString().length() < 2 || workNumberInput.getText().toString().length() > 20) {
            toast = Toast.makeText(this, R.string.fill_work_number_between_2_and_20_char, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM, 0, 148);
            toast.show();
        } else {
            hideKeyboard();
            // Called here because the field may still have focus, in which case its latest text
            // would not yet be stored.
            saveEnteredValue();

            punchTime = buildPunchTime();
            if (punchTime.equals("WORK_NUMBER_PUNCH_TIME_IS_OLDER_THAN_PERMITTED_TIME") || punchTime.equals("punchTimeIsInFuture")) {
                String message;
                if (punchTime.equals("WORK_NUMBER_PUNCH_TIME_IS_OLDER_THAN_PERMITTED_TIME")) {
                    String userName = dataStore.getCurrentUserName();
                    int userId = dataStore.getUserId(userName);
                    IndexedFlagBuilder workNumberTimeLimitConfig = dataStore.getTenantConfiguration(userId);
                    // The message places the tenant's hour limit between two text parts, read from
                    // the same configuration that isWithinPermittedTime used.
                    message = getString(R.string.history_work_number_punch_not_possible_part_one) + workNumberTimeLimitConfig.getHistoryWorkNumberPunchHours() + getString(R.string.history_work_number_punch_not_possible_part_two);
                } else {
                    message = getString(R.string.punch_time_must_not_be_in_the_future);
                }
                toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM, 0, 148);
                toast.show();
            } else {
                String rowId = UUID.randomUUID().toString();
                String workName = workNameInput.getText().toString();
                // An empty name is sent as "notAvailable".
                if (workName.isEmpty()) workName = "notAvailable";
                String workNumber = workNumberInput.getText().toString();
                // Only the value of the tab selected at send time goes out; the other is sent as
                // its zero default. A duration entered and then left for the number tab is not
                // sent.
                String numberValueToHistory = "0";
                String durationValueToHistory = "00:00:00";
                if (!numberValue.equals("notAvailable") && selectedTab.equals("NUMBER_TAB_SELECTED")) {
                    numberValueToHistory = numberValue;
                }
                if (!durationValue.equals("notAvailable") && selectedTab.equals("DURATION_TAB_SELECTED")) {
                    durationValueToHistory = durationValue;
                }
                String favSaved = String.valueOf(saveFavoriteCheckBox.isChecked());
                // The stored time string is read back into an instant, then split into a
                // "yyyy-MM-dd" date and an "HH:mm" time in the device's default zone and locale.
                DateTime punchTimeDateTime = new DateTime(punchTime);
                Date punchDateDate = punchTimeDateTime.toDate();
                DateFormat formatterDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                DateFormat formatterTime = new SimpleDateFormat("HH:mm", Locale.getDefault());
                String punchDate = formatterDate.format(punchDateDate);
                String punchTimeStr = formatterTime.format(punchDateDate);
                String userName = dataStore.getCurrentUserName();
                int userId = dataStore.getUserId(userName);
                // The store is asked with the user ID and the full punch time string. Because that
                // string has zero seconds, two punches by the same user in the same minute give
                // the same string.
                if (!dataStore.hasWorkNumberButtonClick(userId, punchTime)) {
                    dataStore.saveButtonClick(userId, workName, workNumber, punchTime, "notAvailable", "notAvailable", "false",
                            rowId, "noStatus", punchDate, punchTimeStr, "false", "false",
                            "null", "true", "true", durationValueToHistory, numberValueToHistory, favSaved, "false");
                    // The sync runs right after the save, before the screen closes.
                    new WorkNumberSyncer(this).sendUndeliveredPunches();
                    finish();
                } else {
                    toast = Toast.makeText(this,getString(R.string.history_work_number_punch_already_exists),Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM, 0, 148);
                    toast.show();
                }
            }
        }
    }

    /**
     * Builds a zero-padded duration from the 24-hour picker; for example 1 and 30 become "1:30:00"
     * and then "01:30:00". The picked values are kept so the next dialog opens on them.
     */
    public void setDurationTime(View v) {
        TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                pickedHour = hourOfDay;
                pickedMinute = minute;
                String duration = pickedHour + ":" + pickedMinute + ":00";
                DateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                Date time = null;
                try {
                    time = formatter.parse(duration);
                    duration = formatter.format(time);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                durationOrNumberInput.setText(duration);
                durationOrNumberFocusLabel.setText(getString(R.string.duration));
                // Saves at once, since the field cannot take focus in duration mode, so no focus
                // change would store it.
                saveEnteredValue();
            }
        };

        TimePickerDialog timePickerDialog = new TimePickerDialog(this, R.style.DialogTheme, timeSetListener, pickedHour, pickedMinute, true);
        timePickerDialog.show();
    }

    /**
     * The dialog opens on today, not on the stored date; only a confirmed date changes year, month
     * and day.
     */
    public void setWorkNumberPunchDate(View v) {
        if (hasCorrectionRole()) {
            Calendar c = Calendar.getInstance();
            DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int yearD, int monthD, int dayD) {
                    year = yearD;
                    // The picker's month is 0-based, so 1 is added.
                    month = monthD + 1;
                    day = dayD;
                    String date = year + "-" + month + "-" + day;
                    String userName = dataStore.getCurrentUserName();
                    String currentLang = dataStore.getCurrentLanguage(userName);
                    DateFormat formatter;
                    if (!currentLang.equals("en"))
                        formatter = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                    else formatter = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    Date workTime = null;
                    try {
                        workTime = dateFormat.parse(date);
                        date = formatter.format(workTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // The display follows the same language rule as initCurrentDateTime.
                    workNumberDateText.setText(date);
                }
            };
            DatePickerDialog datePickerDialog = new DatePickerDialog(this, R.style.DialogTheme, dateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();
        }
    }

    public void setWorkNumberPunchTime(View v) {
        if (hasCorrectionRole()) {
            Calendar c = Calendar.getInstance();
            // The dialog opens on now; the stored hour and minute change only when a time is set.
            int nowHour = c.get(Calendar.HOUR_OF_DAY);
            int nowMinute = c.get(Calendar.MINUTE);
            TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int selectedMinute) {
                    hour = hourOfDay;
                    minute = selectedMinute;
                    String time = hour + ":" + minute;
                    DateFormat formatterTime = new SimpleDateFormat("HH:mm", Locale.getDefault());
                    Date workTime = null;
                    try {
                        workTime = formatterTime.parse(time);
                        time = formatterTime.format(workTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // hour and minute feed buildPunchTime on send; the display gets the padded
                    // form.
                    workNumberTimeText.setText(time);
                }
            };

            TimePickerDialog timePickerDialog = new TimePickerDialog(this, R.style.DialogTheme, timeSetListener, nowHour, nowMinute, true);
            timePickerDialog.show();
        }
    }
}
