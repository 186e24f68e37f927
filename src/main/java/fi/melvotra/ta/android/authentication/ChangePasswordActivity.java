/*
 * Screen where the signed-in user changes their password, using three fields with floating labels.
 * sendChangedPassword checks the fields in a fixed order and only then calls submitPasswordChange.
 * That method picks the endpoint from the stored user name and starts ChangePasswordTask. The
 * task's result string comes back to the callback, which closes the screen on success or hands the
 * same string to showChangeError to build a dialog.
 */
package fi.melvotra.ta.android.authentication;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.database.PunchStore;

import fi.melvotra.ta.android.R;

import java.net.MalformedURLException;
import java.net.URL;

public class ChangePasswordActivity extends AppCompatActivity {

    /**
     * Application context taken in onCreate; the store, the toast and the background task get this
     * rather than the activity itself.
     */
    Context context;
    /**
     * Labels above each field: they show the field's name while it has focus or holds text, and
     * are blank while it is empty and unfocused.
     */
    TextView oldPasswordFocus, newPasswordFocus, confirmPasswordFocus;
    EditText oldPassword, newPassword, confirmPassword;
    TextView passwordError;
    /**
     * Supplies the current user name, whose organization part decides the endpoint in
     * submitPasswordChange.
     */
    PunchStore sessionStorage;
    /**
     * Reassigned on each submit; a new submit replaces the reference and does nothing to a task
     * already running.
     */
    ChangePasswordTask changeTask;

    /**
     * Takes a View so it can serve as a click handler; it closes the screen without sending
     * anything.
     */
    public void backToSettingPage(View v) {

        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        context = getApplicationContext();
        sessionStorage = PunchStore.getInstance(context);
        oldPasswordFocus = (TextView) findViewById(R.id.old_password_focus);
        oldPassword = (EditText)findViewById(R.id.old_password);
        newPasswordFocus = (TextView) findViewById(R.id.new_password_focus);
        newPassword = (EditText)findViewById(R.id.new_password);
        confirmPasswordFocus = (TextView) findViewById(R.id.confirm_new_password_focus);
        confirmPassword = (EditText)findViewById(R.id.confirm_new_password);

        // Floating-label behaviour: on focus the field's name moves from the hint into the label
        // above and the hint is cleared. On losing focus, an empty field gets its hint back and a
        // blank label, while a filled field keeps the label. The two listeners below repeat this
        // with their own strings.
        oldPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    if (oldPassword.getText().toString().isEmpty()){
                        oldPasswordFocus.setText(getString(R.string.password_hint));
                        // Slides the label from 40 px right and 50 px below its place into
                        // position over 80 ms; played only when the field is empty, the one case
                        // where the label was blank before focus.
                        TranslateAnimation animation = new TranslateAnimation(40,0,50,0);
                        animation.setDuration(80);
                        oldPasswordFocus.setAnimation(animation);
                    }else{
                        oldPasswordFocus.setText(getString(R.string.password_hint));
                    }
                    oldPassword.setHint("");
                }else{
                    if (oldPassword.getText().toString().isEmpty()){
                        oldPasswordFocus.setText("");
                        oldPassword.setHint(getString(R.string.password_hint));
                    }else{
                        oldPasswordFocus.setText(getString(R.string.password_hint));
                        oldPassword.setHint("");
                    }
                }
            }
        });

        newPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    if (newPassword.getText().toString().isEmpty()){
                        // The same string serves as both label and hint, so the text just moves
                        // between the two places.
                        newPasswordFocus.setText(getString(R.string.new_password));
                        TranslateAnimation animation = new TranslateAnimation(40,0,50,0);
                        animation.setDuration(80);
                        newPasswordFocus.setAnimation(animation);
                    }else{
                        newPasswordFocus.setText(getString(R.string.new_password));
                    }
                    newPassword.setHint("");
                }else{
                    if (newPassword.getText().toString().isEmpty()){
                        newPasswordFocus.setText("");
                        newPassword.setHint(getString(R.string.new_password));
                    }else{
                        newPasswordFocus.setText(getString(R.string.new_password));
                        newPassword.setHint("");
                    }
                }
            }
        });

        confirmPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    if (confirmPassword.getText().toString().isEmpty()){
                        // Same floating-label steps as above, with the confirm-password string.
                        confirmPasswordFocus.setText(getString(R.string.confirm_password));
                        TranslateAnimation animation = new TranslateAnimation(40,0,50,0);
                        animation.setDuration(80);
                        confirmPasswordFocus.setAnimation(animation);
                    }else{
                        confirmPasswordFocus.setText(getString(R.string.confirm_password));
                    }
                    confirmPassword.setHint("");
                }else{
                    if (confirmPassword.getText().toString().isEmpty()){
                        confirmPasswordFocus.setText("");
                        confirmPassword.setHint(getString(R.string.confirm_password));
                    }else{
                        confirmPasswordFocus.setText(getString(R.string.confirm_password));
                        confirmPassword.setHint("");
                    }
                }
            }
        });

    }

    /**
     * Shows at most one message in passwordError, and goes on to submitPasswordChange only when
     * both new fields are filled and equal. Example: new "abc1" and confirm "abc2" gives
     * password_do_not_match. New "" with confirm "" gives fill_new_password, since the new field
     * is reported before the confirm field.
     */
    public void sendChangedPassword (View v){

        passwordError = (TextView)findViewById(R.id.password_error);
        // An empty current password stops the request before anything else is checked.
        String currentPassword = oldPassword.getText().toString();

        // Hides a message from an earlier tap first, so a valid submit leaves no stale error on
        // screen.
        passwordError.setVisibility(View.INVISIBLE);
        if (!(TextUtils.isEmpty(currentPassword))) {

            String newPasswordString = newPassword.getText().toString();
            String oldPasswordString = oldPassword.getText().toString();
            String confirmPasswd = confirmPassword.getText().toString();

            if (!TextUtils.isEmpty(newPasswordString) & !TextUtils.isEmpty(confirmPasswd)) {

                // Exact, case-sensitive comparison; no length or strength rule is checked here,
                // and a policy failure comes back from the server as password_policy_do_not_match.
                if (newPasswordString.equals(confirmPasswd)) {

                    // upload to server

                    submitPasswordChange(newPasswordString, oldPasswordString);

                } else {

                    passwordError.setText(getString(R.string.password_do_not_match));
                    passwordError.setVisibility(View.VISIBLE);

                }

            }else if (newPasswordString.isEmpty()){
                // Reached when at least one new field is empty; the confirm message below appears
                // only when the new field is filled and the confirm field is not.
                passwordError.setText(getString(R.string.fill_new_password));
                passwordError.setVisibility(View.VISIBLE);
            }else {
                passwordError.setText(getString(R.string.fill_confirm_password));
                passwordError.setVisibility(View.VISIBLE);
            }


        }else {
            passwordError.setText(getString(R.string.fill_password));
            passwordError.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Helper Function: Submit the password change to the server chosen by the user's organization
     * */
    private void submitPasswordChange(String newPassword, String oldPassword){

        // The stored name has the form organization#user, and the lowercased part before the first
        // # picks one of three endpoints. Example: northpilot#user1 gives names[0] northpilot,
        // which ends with pilot, so the first URL is used. An organization matching no rule gets
        // the last URL.
        String username = sessionStorage.getCurrentUserName();
        // Shown before the request starts, giving feedback while the task runs; long duration, 140
        // px above the bottom edge.
        Toast toast = Toast.makeText(context,R.string.syncing_data,Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 140);
        toast.show();

        URL url = null;
        try {
            String[] names = username.split("#");
            if (names[0].toLowerCase().equals("testcompany") || names[0].toLowerCase().endsWith("pilot")) {
                url = new URL("https://dev-auth.example/uaa/password");
            } else if (names[0].toLowerCase().equals("staging") || names[0].toLowerCase().endsWith("sles12-test") || names[0].toLowerCase().endsWith("access-control") || names[0].toLowerCase().endsWith("partnerstaging")) {
                // The second endpoint takes one exact name and several suffixes, all compared
                // after lowercasing.
                url = new URL("https://staging-auth.example/uaa/password");
            } else {
                url = new URL("https://auth.example/uaa/password");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // The task gets the application context and both passwords and is executed with the chosen
        // URL; its callback decides what the screen does next.
        changeTask = (ChangePasswordTask) new ChangePasswordTask(new ChangePasswordTask.ChangePasswordCallback() {
            @Override
            public void onResult(String result) {

                // Success closes the screen, and the four known failure strings go unchanged to
                // showChangeError. Any other string matches no case, so the screen stays open with
                // no message.
                switch (result){

                    case "change_password_successful":{

                        finish();

                        break;

                    }

                    case "no_internet":{

                        showChangeError("no_internet");

                        break;

                    }

                    case "change_password_error":{

                        showChangeError("change_password_error");

                        break;

                    }

                    case "password_do_not_match":{

                        // This server result means the current password was wrong, not that the
                        // two new fields differ (sendChangedPassword already ruled that out); the
                        // dialog's message says so.
                        showChangeError("password_do_not_match");

                        break;

                    }

                    case "password_policy_do_not_match":{

                        showChangeError("password_policy_do_not_match");

                        break;

                    }

                }

            }
        },context,newPassword,oldPassword).execute(url);

    }

    /**
     * Builds one dialog for each known id. In every one, the positive button closes the screen and
     * the negative button only dismisses the dialog, so the user can edit and retry.
     */
    private void showChangeError(String id){

        // A result that arrives after the user has left the screen shows no dialog, as the
        // closing screen has no window left to show it in.
        if (isFinishing()) return;

        AlertDialog.Builder alert = null;

        switch (id){

            case "password_do_not_match": {

                // Title says the password was not changed; the other three dialogs use the
                // send-password title.
                alert = new AlertDialog.Builder(ChangePasswordActivity.this)
                        .setTitle(getString(R.string.password_not_changed))
                        .setMessage(getString(R.string.current_password_is_incorrect))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {

                                finish();

                            }
                        })

                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {

                            }
                        });

                break;

            }

            case "password_policy_do_not_match": {

                alert = new AlertDialog.Builder(ChangePasswordActivity.this)
                        .setTitle(getString(R.string.send_password))
                        .setMessage(getString(R.string.password_policy_do_not_match))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {

                                finish();

                            }
                        })

                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {

                            }
                        });

                break;

            }

            case "no_internet": {

                alert = new AlertDialog.Builder(ChangePasswordActivity.this)
                        .setTitle(getString(R.string.send_password))
                        .setMessage(getString(R.string.internet_not_available))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {

                                finish();

                            }
                        })

                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {

                            }
                        });

                break;

            }

            case "change_password_error": {

                alert = new AlertDialog.Builder(ChangePasswordActivity.this)
                        .setTitle(getString(R.string.send_password))
                        .setMessage(getString(R.string.server_communication_error))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {

                                finish();

                            }
                        })

                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {

                            }
                        });

                break;

            }

            default:
                // Unknown ids return here without a dialog, which also keeps alert from being null
                // at show().
                return;

        }

        // Reached only after one of the four cases has built a builder.
        alert.show();

    }

}
