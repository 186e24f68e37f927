/*
 * Downloads the current user's favourite buttons and replaces the stored favourites with them.
 * fetchFavourites chooses the server from the user name and runs a FavouritesTask. On success the
 * listener writes a button update timestamp for the user and calls saveFavourites. saveFavourites
 * deletes the user's favourites, saves one entry per array element, then broadcasts "GetPunchData"
 * inside the app's package if WorkPunch.resumed is set.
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
import org.json.JSONObject;

public class FavouritesFetcher {

    private URL url;
    private Context context;
    private PunchStore store;

    public FavouritesFetcher(Context context){

        this.context = context;
        store = PunchStore.getInstance(context);

    }

    /**
     * Works on the user who is current when the result arrives, not at fetch time. An empty
     * "buttons" array just clears the favourites. A missing key in any entry throws, leaving the
     * favourites saved so far and skipping the broadcast.
     */
    private void saveFavourites(String favouritesButtonNamesResult){

        try {

            JSONObject jsonObject = new JSONObject(favouritesButtonNamesResult);

            JSONArray jsonArray = jsonObject.getJSONArray("buttons");

            String username = store.getCurrentUserName();

            int id = store.getUserId(username);

            store.deleteFavButtons(id);

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject buttonObject = jsonArray.getJSONObject(i);

                String text = buttonObject.getString("buttonText");
                String idText = buttonObject.getString("id");
                String returnTime = buttonObject.getString("returnTimeEnabled");
                // As in ButtonNamesFetcher, "number" goes to buttonNumber and "buttonNumber" goes
                // to numberIdentity.
                String buttonNumber = buttonObject.getString("number");
                String numberIdentity = buttonObject.getString("buttonNumber");
                String groupIdentity = buttonObject.getString("buttonGroupIdentity");

                store.saveFavButton(id, text, idText, returnTime, buttonNumber, numberIdentity, groupIdentity);

            }


            if (WorkPunch.resumed) {
                Intent intent = new Intent("GetPunchData");
                intent.setPackage("fi.melvotra.ta.android");
                context.sendBroadcast(intent);
            }

        } catch (org.json.JSONException j) {
            j.printStackTrace();
        }


    }

    public void fetchFavourites(){

        String currentUserName = store.getCurrentUserName();

        try {

            // the company part of the user name selects the server
            String inputCompanyName = currentUserName.split("#")[0];

            // The part before the first '#' is lower-cased and matched. A name without '#' is
            // matched whole, so "testcompany" on its own also selects the dev URL.
            if (inputCompanyName.toLowerCase().equals("testcompany") || inputCompanyName.toLowerCase().endsWith("pilot")) {
                url = new URL("https://ta-dev-server.example/api/buttonNames/favourites");
            } else if (inputCompanyName.toLowerCase().equals("staging") || inputCompanyName.toLowerCase().endsWith("sles12-test")
                    || inputCompanyName.toLowerCase().endsWith("access-control") || inputCompanyName.toLowerCase().endsWith("acmestaging")) {
                url = new URL("https://ta-staging-server.example/api/buttonNames/favourites");
            } else {
                url = new URL("https://server.ta.example/api/buttonNames/favourites");
            }

        } catch (MalformedURLException m) {
            m.printStackTrace();
        }

        new FavouritesTask(new FavouritesTask.FavouritesListener() {
            @Override
            public void onResult(String result) {

                String username = store.getCurrentUserName();

                switch (result) {
                    // Unlike the button-name fetch, a failed favourites fetch leaves the button
                    // update status unchanged.
                    case "server_communication_error":
                        break;
                    default:

                        // The timestamp goes into the same button update status that
                        // ButtonNamesFetcher writes. The stored value therefore reflects whichever
                        // of the two results was handled last.
                        String date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault()).format(new Date());

                        //store timestamp as handled before parsing
                        store.setButtonUpdateStatusFromServer(username, date);

                        saveFavourites(result);

                        break;

                }
            }
        }, context).execute(url);
    }
}
