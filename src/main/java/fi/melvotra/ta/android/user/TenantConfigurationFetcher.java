/*
 * Picks the tenant-configuration endpoint on the dev, staging or production auth host, using the
 * same tenant-prefix rules as the current-user lookup, and starts TenantConfigurationTask against
 * it. The task stores the configuration itself, so the listener here only receives the outcome
 * marker and takes no action on either value.
 */
package fi.melvotra.ta.android.user;

import android.content.Context;

import app.database.PunchStore;

import java.net.MalformedURLException;
import java.net.URL;

public class TenantConfigurationFetcher {

    private URL tenantConfigUrl;
    private Context context;
    private PunchStore settings;

    public TenantConfigurationFetcher(Context context) {
        this.context = context;
        settings = PunchStore.getInstance(context);
    }

    public void fetchTenantConfiguration() {
        String currentUserName = settings.getCurrentUserName();
        try {
            // The prefix before the first '#' picks the host: "acme#anna" matches no rule and goes
            // to the production host.
            String[] username = currentUserName.split("#");
            if (username[0].toLowerCase().equals("testcompany") || username[0].toLowerCase().endsWith("pilot")) {
                tenantConfigUrl = new URL("https://dev-auth.timeclock.example/uaa/tenants/configuration");
            } else if (username[0].toLowerCase().equals("staging") || username[0].toLowerCase().endsWith("sles12-test") ||
                    username[0].toLowerCase().endsWith("access-control") || username[0].toLowerCase().endsWith("abloystaging")) {
                tenantConfigUrl = new URL("https://staging-auth.timeclock.example/uaa/tenants/configuration");
            } else {
                tenantConfigUrl = new URL("https://auth.timeclock.example/uaa/tenants/configuration");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        TenantConfigurationTask.ResultListener listener = new TenantConfigurationTask.ResultListener() {
            @Override
            public void onResult(String tenantConfiguration) {
                // Both possible markers are accepted without any follow-up.
                switch (tenantConfiguration) {
                    case "tenant_configuration_successful":
                        break;
                    case "server_communication_error":
                        break;
                }
            }
        };
        TenantConfigurationTask tenantConfigurationTask = new TenantConfigurationTask(listener,context);
        // Returns at once; the URL is null if its construction threw.
        tenantConfigurationTask.execute(tenantConfigUrl);
    }
}
