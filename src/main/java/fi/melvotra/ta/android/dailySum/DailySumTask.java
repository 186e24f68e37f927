/*
 * Runs one GET for daily sums off the main thread, writes each returned day into PunchStore under
 * the current user's id, and passes a result code to the callback on the main thread. The codes
 * are no_internet, no_data_available, server_communication_error and daily_sum_data_available;
 * DailySumSync switches on these exact strings, so both sides must use the same text.
 */
package fi.melvotra.ta.android.dailySum;

import android.content.Context;
import android.os.AsyncTask;

import app.database.PunchStore;
import app.auth.ApiClient;

import fi.melvotra.ta.android.util.NetworkUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for fetching latest data from server
 */
class DailySumTask extends AsyncTask<URL, Void, String> {

	private PunchStore store;
	private ApiClient httpClient;
	private DailySumTask.ResultCallback callback;

	interface ResultCallback {
		void onResult(String result);
	}

	DailySumTask(ResultCallback callback, Context context) {
		this.callback = callback;
		store = PunchStore.getInstance(context);
		httpClient = ApiClient.getInstance(context);
	}

	/**
	 * Only urls[0] is used; the user id is looked up once and attached to every row stored below.
	 */
	protected String doInBackground(URL... urls) {
		String userName = store.getCurrentUserName();
		int userId = store.getUserId(userName);
		HttpURLConnection urlConnection = null;
		try {
			if (!NetworkUtil.isNetworkConnected()) {
				return "no_internet";
			}

			urlConnection = httpClient.sendRequest("GET", null, urls[0]);

			// A null connection or any status other than 200 ends as server_communication_error,
			// and the finally block still disconnects.
			if (urlConnection != null && urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK && urlConnection.getInputStream() != null) {
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				StringBuilder stringBuilder = new StringBuilder();
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					stringBuilder.append(line).append("\n");
				}
				bufferedReader.close();

				JSONObject responseData = new JSONObject(stringBuilder.toString());
				if (responseData.has("dailySums")) {

					JSONObject dailySums = responseData.getJSONObject("dailySums");
					JSONArray datesArray = dailySums.names();

					// names() gives null for an empty object, so an empty dailySums map returns
					// no_data_available before the update date is written.
					if (datesArray == null || datesArray.length() <= 0)
						return "no_data_available";

					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
					String currentDate = sdf.format(new Date());

					for (int i = 0; i < datesArray.length(); i++) {
						// Each key of dailySums holds one day's object; its date and balance are
						// stored even when the day has no entries.
						JSONObject dailySum = dailySums.getJSONObject(datesArray.get(i).toString());
						String date = dailySum.optString("date");
						String balance = dailySum.optString("balance");
						store.setDailySumsBalance(userId, date, balance);

						// The nested value is read as a string and parsed again, so it works
						// whether it arrives as a JSON array or as text holding one; when it is
						// missing, optString gives an empty string and the parse throws
						// JSONException, ending as server_communication_error.
						JSONArray daySums = new JSONArray(dailySum.optString("dailySums"));
						if (daySums.length() > 0) {
							String workTime = String.valueOf(dailySum.optLong("worktime"));
							String overTime = String.valueOf(dailySum.optLong("overtime"));
							// Both are read as numbers, so the store gets whole seconds with their sign,
							// which the totals in OverviewActivity can parse as longs.
							store.saveDailySums(userId, date, daySums.toString(), currentDate, workTime, overTime);
						}
					}
					// The update date is saved only once every day is stored, so a response that
					// fails part way is asked for again on the next sync.
					store.setDailySumsLastUpdateDate(userId, currentDate);
				} else {
					return "server_communication_error";
				}
			} else {
				return "server_communication_error";
			}
		} catch (IOException e) {
			return "no_internet";
		} catch (JSONException e) {
			return "server_communication_error";
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}

		return "daily_sum_data_available";
	}

	@Override
	protected void onPostExecute(String result) {
		// AsyncTask runs this on the main thread, which is why the callback can show a Toast
		// directly.
		this.callback.onResult(result);
	}

}
