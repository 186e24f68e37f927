/*
 * Fetches the current user's favourite work numbers from the server and mirrors them into the
 * local store. loadFavorites picks an endpoint from the user name and starts FetchFavoritesTask.
 * In the main-thread callback, any result other than the error sentinel is parsed, the user's
 * stored favourites are replaced with the returned list, and if the work number punch screen is
 * active a broadcast tells it to reload.
 */
package fi.melvotra.ta.android.work.number.punch;

import android.content.Context;
import android.content.Intent;

import app.database.PunchStore;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteWorkNumberLoader {
    private Context context;
    private PunchStore dbHelper;
    private URL url;

    public FavoriteWorkNumberLoader(Context context) {
        this.context = context;
        dbHelper = PunchStore.getInstance(context);
    }

    private void parseFavorites(String result) {
        try {
            JSONObject textResult = new JSONObject(result);
            JSONArray array = textResult.getJSONArray("userFavoriteWorkNumbers");
            String userName = dbHelper.getCurrentUserName();
            int userId = dbHelper.getUserId(userName);
            // Old favourites are deleted only after the reply and its array have parsed, so a
            // malformed reply leaves the stored list as it was, while an empty array clears it.
            dbHelper.deleteFavWorkNumbers(userId);
            for (int i = 0; i < array.length(); i++ )
            {
                JSONObject obj = array.getJSONObject(i);

                String workNumber = obj.getString("workNumber");
                String name = obj.getString("name");
                dbHelper.saveFavWorkNumber(userId, workNumber, name);

           }
            // The broadcast is sent only while the screen is active, and setPackage limits it to
            // the app's own package.
            if(WorkNumberPunchActivity.isActive) {
                Intent updateData = new Intent("GetFavWorkNumberData");
                updateData.setPackage("fi.melvotra.ta.android");
                context.sendBroadcast(updateData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void loadFavorites() {
            String cUser = dbHelper.getCurrentUserName();
            try {
                String preUrl = "https://main-server.example/api/favorite-worknumber-punch";

                // Only the part before the first '#' decides the endpoint. For example, a name
                // starting with 'northpilot#' ends with pilot and gets the first alternative URL,
                // names that match the staging checks get the second, and all others get the
                // default URL.
                String[] userNameParts = cUser.split("#");
                if (userNameParts[0].equalsIgnoreCase("testcompany") || userNameParts[0].toLowerCase().endsWith("pilot")) {
                    url = new URL("https://dev-server.example/api/favorite-worknumber-punch");
                } else if (userNameParts[0].equalsIgnoreCase("staging") || userNameParts[0].toLowerCase().endsWith("sles12-test") || userNameParts[0].toLowerCase().endsWith("access-control") || userNameParts[0].toLowerCase().endsWith("partnerstaging")) {
                    url = new URL("https://stage-server.example/api/favorite-worknumber-punch");
                } else {
                    url = new URL(preUrl);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            new FetchFavoritesTask(new FetchFavoritesTask.FetchCallback() {
                @Override
                public void onResult(String result) {
                    // FetchFavoritesTask returns either this sentinel or the response JSON, so the
                    // default branch always receives JSON text.
                    switch (result) {
                        case "server_communication_error":
                            break;
                        default:
                            parseFavorites(result);
                            break;
                    }
                }
            }, context).execute(url);
        }
}
