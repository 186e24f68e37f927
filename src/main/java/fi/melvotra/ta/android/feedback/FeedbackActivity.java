/*
 * Shows a feedback form and hands the typed text, with device details, to FeedbackSender. The send
 * button is enabled only while the text box holds at least one character. The result comes back
 * asynchronously: FeedbackSender reads the static resumed flag and, only when it is true,
 * broadcasts SendFeedbackSuccessfully. The receiver registered here turns that broadcast into
 * clearing the text and closing the screen. The receiver is registered in onResume and removed in
 * onPause, so the two calls pair up.
 */
package fi.melvotra.ta.android.feedback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import fi.melvotra.ta.android.R;

public class FeedbackActivity extends androidx.appcompat.app.AppCompatActivity {

    Button sendButton;
    EditText feedbackEditText;
    CheckBox anonymousCheckbox;
    Context appContext;
    /**
     * Static so FeedbackSender can check it without a reference to this activity; it is true only
     * between onResume and onPause.
     */
    public static boolean resumed = false;

    public void closeFeedbackWindow(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        // Passed to FeedbackSender, whose toasts and broadcast run after the send finishes,
        // possibly after this activity has closed.
        appContext = getApplicationContext();

        anonymousCheckbox = findViewById(R.id.send_as_anonymous_checkbox);
        feedbackEditText = findViewById(R.id.feedback_edittext);
        sendButton = findViewById(R.id.feedback_button);
        // Starts disabled because the text box starts empty; the watcher below keeps the enabled
        // state and the dimmed alpha in step with the text.
        sendButton.setEnabled(false);
        sendButton.setAlpha(0.5f);

        feedbackEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so clearing the text, including the clear done by the
                // receiver, disables the button again.
                if (s.length() > 0) {
                    sendButton.setAlpha(1f);
                    sendButton.setEnabled(true);
                } else {
                    sendButton.setEnabled(false);
                    sendButton.setAlpha(0.5f);
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        unregisterReceiver(feedbackReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        registerReceiver(feedbackReceiver, new IntentFilter("SendFeedbackSuccessfully"));
    }

    public void sendFeedBack(View v) {
        String model = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;
        String osVersion = Build.VERSION.RELEASE;
        String message = feedbackEditText.getText().toString();

        // The device field is the model and the manufacturer joined by a space, and the anonymous
        // flag travels as the string "true" or "false".
        FeedbackSender feedbackSender = new FeedbackSender(appContext, message, osVersion, "2.68",
                model + " " + manufacturer, String.valueOf(anonymousCheckbox.isChecked()));
        feedbackSender.send();

        // v is the clicked view; its window token is what the input method manager needs to hide
        // the keyboard.
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    private BroadcastReceiver feedbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // String.valueOf turns a null action into "null", so the comparison cannot throw.
            if ("SendFeedbackSuccessfully".equals(String.valueOf(intent.getAction()))) {
                feedbackEditText.getText().clear();
                finish();
            }
        }
    };
}
