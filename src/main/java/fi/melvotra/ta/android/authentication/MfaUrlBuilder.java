/*
 * Builds the MFA lookup URL from the organization and email held in static MainActivity fields.
 * The host is chosen by matching the organization name against fixed test and staging patterns.
 * The username is the URL-encoded form of organization, "#" and email.
 */
package fi.melvotra.ta.android.authentication;

import fi.melvotra.ta.android.main.MainActivity;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class MfaUrlBuilder {

    public URL buildMfaUrl() {

        String organizationValue = MainActivity.organizationValue;
        // Both static fields must be set before this call, because replaceAll on a null value
        // throws. All whitespace is removed, so "Test Company" becomes "TestCompany".
        organizationValue = organizationValue.replaceAll("\\s","");

        String emailValue = MainActivity.emailValue;
        emailValue = emailValue.replaceAll("\\s","");

        String resultOrgEmail = emailValue;
        try {
            resultOrgEmail = URLEncoder.encode(organizationValue + "#" + emailValue, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        URL mfaUrl = null;
        try {
            // Matching is case-insensitive and the first matching branch wins. For example,
            // "AcmePilot" lowercases to "acmepilot", which ends with "pilot", so the dev host is
            // chosen.
            if (organizationValue.toLowerCase().equals("testcompany") || organizationValue.toLowerCase().endsWith("pilot")) {
                mfaUrl = new URL("https://dev-auth.example/uaa/mfa?username=" + resultOrgEmail);
            } else if (organizationValue.toLowerCase().equals("staging") || organizationValue.toLowerCase().endsWith("sles12-test")
                    || organizationValue.toLowerCase().endsWith("access-control") || organizationValue.toLowerCase().endsWith("abloystaging")) {
                mfaUrl = new URL("https://staging-auth.example/uaa/mfa?username=" + resultOrgEmail);
            } else {
                mfaUrl = new URL("https://auth.example/uaa/mfa?username=" + resultOrgEmail);
            }
        } catch (MalformedURLException exception) {
            exception.printStackTrace();
        }
        // Null when URL construction fails, so callers must check before opening a connection.
        return mfaUrl;
    }
}
