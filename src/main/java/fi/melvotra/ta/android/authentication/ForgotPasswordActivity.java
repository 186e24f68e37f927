/*
 * Screen where a user who can't sign in asks for a password reset by giving their organization and
 * email. Two floating-label fields behave as in the change-password screen. onClickSendRequestPass
 * checks that both are filled and calls sendResetRequest, which picks an endpoint from the
 * organization and runs ResetPasswordTask. The task's result string closes the screen on success
 * or goes to showResetError, which shows a dialog for each failure.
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

import fi.melvotra.ta.android.R;

import java.net.MalformedURLException;
import java.net.URL;

public class ForgotPasswordActivity extends AppCompatActivity {

    /**
     * Application context used for the toast; dialogs use the activity itself.
     */
    Context context;
    TextView emailFocus, organizationFocus;
    EditText emailField, organizationField;
    TextView errorMsg;
    /**
     * Reassigned on each send; an earlier task keeps running.
     */
    ResetPasswordTask resetTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        context = getApplicationContext();

        organizationField = (EditText)findViewById(R.id.requestPassOrganization);
        organizationFocus = (TextView)findViewById(R.id.requestPassOrganizationFocus);

        // On focus the organization hint moves into the label above, with a short slide-in only
        // when the field is empty. On losing focus an empty field gets its hint back and a blank
        // label, while a filled one keeps the label.
        organizationField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    if (organizationField.getText().toString().isEmpty()){
                        organizationFocus.setText(getString(R.string.organization_hint));
                        TranslateAnimation animation = new TranslateAnimation(40,0,50,0);
                        animation.setDuration(80);
                        organizationFocus.setAnimation(animation);
                    }else{
                        organizationFocus.setText(getString(R.string.organization_hint));
                    }
                    organizationField.setHint("");
                }else{
                    if (organizationField.getText().toString().isEmpty()){
                        organizationFocus.setText("");
                        organizationField.setHint(getString(R.string.organization_hint));
                    }else{
                        organizationFocus.setText(getString(R.string.organization_hint));
                        organizationField.setHint("");
                    }
                }
            }
        });

        emailField = (EditText)findViewById(R.id.requestPassMailAddress);
        emailFocus = (TextView)findViewById(R.id.requestPassEmailFocus);

        // Same floating-label steps for the email field, with the email hint string.
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    if (emailField.getText().toString().isEmpty()){
                        emailFocus.setText(getString(R.string.email_hint));
                        TranslateAnimation animation = new TranslateAnimation(40,0,50,0);
                        animation.setDuration(80);
                        emailFocus.setAnimation(animation);
                    }else{
                        emailFocus.setText(getString(R.string.email_hint));
                    }
                    emailField.setHint("");
                }else{
                    if (emailField.getText().toString().isEmpty()){
                        emailFocus.setText("");
                        emailField.setHint(getString(R.string.email_hint));
                    }else{
                        emailFocus.setText(getString(R.string.email_hint));
                        emailField.setHint("");
                    }
                }
            }
        });

    }

    /**
     * Checks organization before email, so with both empty only the organization message shows.
     * The values are passed on exactly as typed, without trimming.
     */
    public void onClickSendRequestPass(View v){

        errorMsg = (TextView)findViewById(R.id.requestPassErrorMsg);
        String organization = organizationField.getText().toString();
        String mailAddr = emailField.getText().toString();

        // Hides any earlier message before checking again.
        errorMsg.setVisibility(View.INVISIBLE);

        if (TextUtils.isEmpty(organization)){

            errorMsg.setVisibility(View.VISIBLE);
            errorMsg.setText(getString(R.string.please_fill_organization));

        }else if (TextUtils.isEmpty(mailAddr)){

            errorMsg.setVisibility(View.VISIBLE);
            errorMsg.setText(getString(R.string.please_fill_email));

        }else{

            sendResetRequest(organization, mailAddr);

        }

    }

    /**
     * Helper Function: Send the password reset request to the server chosen by the organization
     * */
    private void sendResetRequest(String organization, String email){

        // Shown before the request starts; long duration, 140 px above the bottom edge.
        Toast toast = Toast.makeText(context,R.string.syncing_data,Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 140);
        toast.show();

        URL url = null;
        try {
            // Organization is lowercased and compared against one exact name or a pilot suffix for
            // the first endpoint. The second endpoint matches a fixed list of whole names, and
            // anything else gets the last one. Example: northpilot gives the first endpoint, while
            // north-staging matches neither list and gets the last.
            if (organization.toLowerCase().equals("testcompany") || organization.toLowerCase().endsWith("pilot")) {
                url = new URL("https://dev-auth.example/uaa/password/reset");
            } else if (organization.toLowerCase().equals("staging") || organization.toLowerCase().equals("sles12-test") || organization.equals("access-control") || organization.toLowerCase().equals("partnerstaging")) {
                url = new URL("https://staging-auth.example/uaa/password/reset");
            } else {
                url = new URL("https://auth.example/uaa/password/reset");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // The task gets only the organization and email, not a context, and is executed with the
        // chosen URL.
        resetTask = (ResetPasswordTask) new ResetPasswordTask(new ResetPasswordTask.ResetPasswordCallback() {
            @Override
            public void onResult(String result) {

                // Success closes the screen and the three known failures go to showResetError; any
                // other string matches no case and leaves the screen as it is.
                switch (result){

                    case "reset_password_successful":{

                        finish();

                        break;

                    }

                    case "no_internet":{

                        showResetError("no_internet");

                        break;

                    }

                    case "reset_password_error":{

                        showResetError("reset_password_error");

                        break;

                    }

                    case "wrong_organization_or_email":{

                        showResetError("wrong_organization_or_email");

                        break;

                    }

                }

            }
        },organization,email).execute(url);

    }

    /**
     * Only no_internet and wrong_organization_or_email get their own message. Every other id,
     * including reset_password_error, falls to the default dialog about a server communication
     * error, so alert is always set before show().
     */
    private void showResetError(String id){

        // A result that arrives after the user has left the screen shows no dialog, as the
        // closing screen has no window left to show it in.
        if (isFinishing()) return;

        AlertDialog.Builder alert = null;

        switch (id){

            case "no_internet":{

                alert = new AlertDialog.Builder(ForgotPasswordActivity.this)
                        .setTitle(getString(R.string.password_reset))
                        .setMessage(getString(R.string.internet_not_available))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {

                                // The positive button closes the screen in every dialog here; the
                                // negative button only dismisses the dialog.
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

            case "wrong_organization_or_email": {

                alert = new AlertDialog.Builder(ForgotPasswordActivity.this)
                        .setTitle(getString(R.string.password_reset))
                        .setMessage(getString(R.string.invalid_organization_or_email))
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

            default: {

                alert = new AlertDialog.Builder(ForgotPasswordActivity.this)
                        .setTitle(getString(R.string.password_reset))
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

        }

        alert.show();

    }

}
