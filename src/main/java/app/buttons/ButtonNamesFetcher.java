/*
 * Downloads the current user's full button list and replaces the locally stored buttons with it.
 * fetchButtonNames picks one of three servers from the user name and starts a ButtonNamesTask. The
 * task's listener records an update status for the user and, on success, calls saveButtons, which
 * rewrites the stored buttons and passes each one on to the favourite and click-name updates. When
 * WorkPunch.resumed is set, a "GetPunchData" broadcast confined to the app's package follows.
 */
package app.buttons;

import android.content.Context;
import android.content.Intent;

import app.database.PunchStore;

import fi.melvotra.ta.android.punch.WorkPunch;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ButtonNamesFetcher {

    private URL url;
    private Context context;
    private PunchStore store;

    public ButtonNamesFetcher(Context context){

        this.context = context;
        store = PunchStore.getInstance(context);

    }

    /**
     * Uses the user id of whoever is current when the result arrives, deletes all of that user's
     * buttons, then saves one row per array entry. A missing key in any entry throws, which stops
     * the loop with earlier entries already saved and skips the broadcast.
     */
    private void saveButtons(String buttonNamesResult){

        try {

            JSONObject jsonObject = new JSONObject(buttonNamesResult);

            JSONArray jsonArray = jsonObject.getJSONArray("buttons");

            String username = store.getCurrentUserName();

            int id = store.getUserId(username);

            store.deleteAllButtons(id);

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject buttonObject = jsonArray.getJSONObject(i);


                String text = buttonObject.getString("buttonText");
                String idText = buttonObject.getString("id");
                String returnTime = buttonObject.getString("returnTimeEnabled");

                // The JSON key "number" fills buttonNumber, and "buttonNumber" fills
                // numberIdentity. The store calls below receive them in that order.
                String buttonNumber = buttonObject.getString("number");
                String numberIdentity = buttonObject.getString("buttonNumber");
                String groupIdentity = buttonObject.getString("buttonGroupIdentity");


                store.saveAllButton(id, text, idText, returnTime, buttonNumber, numberIdentity, groupIdentity);

                store.updateFavButton(id, text, idText, buttonNumber, numberIdentity, groupIdentity);
                store.updateButtonClickName(id, text, idText);

            }


            if (WorkPunch.resumed) {
                Intent intent = new Intent("GetPunchData");
                intent.setPackage("fi.melvotra.ta.android");
                context.sendBroadcast(intent);
            }

        } catch (JSONException j) {
            j.printStackTrace();
        }


    }

    public void fetchButtonNames(){

        String currentUserName = store.getCurrentUserName();

        try {

            // the company part of the user name selects the server
            String inputCompanyName = currentUserName.split("#")[0];

            // Uses the same rule as the balance fetcher: the lower-cased text before the first '#'
            // chooses dev, staging or production. For example, "Staging#jdoe" gives "staging" and
            // selects the staging URL.
            if (inputCompanyName.toLowerCase().equals("testcompany") || inputCompanyName.toLowerCase().endsWith("pilot")) {
                url = new URL("https://ta-dev-server.example/api/buttonNames");
            } else if (inputCompanyName.toLowerCase().equals("staging") || inputCompanyName.toLowerCase().endsWith("sles12-test")
                    || inputCompanyName.toLowerCase().endsWith("access-control") || inputCompanyName.toLowerCase().endsWith("acmestaging")) {
                url = new URL("https://ta-staging-server.example/api/buttonNames");
            } else {
                url = new URL("https://server.ta.example/api/buttonNames");
            }

        } catch (MalformedURLException m) {
            m.printStackTrace();
        }

        new ButtonNamesTask(new ButtonNamesTask.ButtonNamesListener() {
            @Override
            public void onResult(String result) {

                String username = store.getCurrentUserName();

                switch (result) {
                    case "server_communication_error":
                        // On failure the status becomes the marker "no_button_update_time" instead
                        // of a timestamp.
                        store.setButtonUpdateStatusFromServer(username, "no_button_update_time");
                        break;
                    default:

                        // The status uses the pattern yyyy-MM-dd'T'HH:mm:ss.SSSZ, with
                        // milliseconds and a numeric zone offset. It is written even if
                        // saveButtons later fails to parse the result.
                        String date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault()).format(new Date());

                        //store timestamp as handled before parsing
                        store.setButtonUpdateStatusFromServer(username, date);

                        saveButtons(result);

                        break;

                }
            }
        }, context).execute(url);
    }
}
