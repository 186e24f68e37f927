/*
 * Handles push messages and token refreshes for the signed-in user. A data message is acted on
 * only when its username matches the stored current user and that user is logged in. Its
 * notification_type then selects which PunchStore values to update, which fetchers to start and
 * which local broadcasts to send. Broadcasts go only to this app's package and only while a screen
 * flag (WorkPunch.resumed, OverviewActivity.isResumed or SettingsActivity.isActive) says a
 * receiver is listening. Several cases sync punches or daily sums over the window from the Monday
 * of the week 13 weeks back through today. A new token is stored for the current user and
 * registered through NotificationRegistrar.
 */
package fi.melvotra.ta.android.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.buttons.ButtonNamesFetcher;
import app.buttons.FavouritesFetcher;
import app.database.PunchStore;
import app.auth.ApiClient;

import fi.melvotra.ta.android.R;
import fi.melvotra.ta.android.dailySum.DailySumSync;
import fi.melvotra.ta.android.dailySum.OverviewActivity;
import fi.melvotra.ta.android.main.MainActivity;
import fi.melvotra.ta.android.punch.PunchFetcher;
import fi.melvotra.ta.android.punch.WorkPunch;
import fi.melvotra.ta.android.settings.SettingsActivity;
import fi.melvotra.ta.android.user.CurrentUserFetcher;
import fi.melvotra.ta.android.user.TenantConfigurationFetcher;
import fi.melvotra.ta.android.user.UserPermissionFetcher;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Treats the text as seconds and keeps whole hours and minutes, dropping leftover seconds and
     * omitting hours when zero: "3725" gives "1 h 2 min" and "300" gives "5 min". Non-numeric text
     * throws NumberFormatException.
     */
    private String formatDuration(String val){

        long seconds = Long.parseLong(val);
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;

        return ((hours == 0) ? "" : hours + " h ") + minutes + " min";
    }

    private int notificationIcon() {
        int notificationIcon = R.mipmap.app_icon_abloy;
        int version = Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.LOLLIPOP) {
        }
        return notificationIcon;
    }

    /**
     * Reports the system-level switch for this app's notifications; the per-user preference is
     * checked separately in onMessageReceived.
     */
    private boolean notificationsEnabled () {
        return NotificationManagerCompat.from(this).areNotificationsEnabled();
    }

    private void showBalanceNotification(String message) {
        // Tapping the notification opens MainActivity, clearing any activities above it if it is
        // already in the stack.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With FLAG_ONE_SHOT the pending intent can be used only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                .setSmallIcon(notificationIcon())
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.mipmap.app_icon_abloy))
                .setContentTitle("Balance")
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        final NotificationManager notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on; creating one with an existing id
        // leaves that channel in place, so repeating the call for each notification keeps a single
        // channel.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            NotificationChannel channel = new NotificationChannel(getString(R.string.default_notification_channel_id), "Time Tracker", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        // The fixed ID makes each new balance notification replace the previous one rather than
        // stack.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Calendar days from date (yyyy-MM-dd) to today; both are parsed at local midnight.
     * Returns "" on parse failure, which makes Integer.valueOf throw in the callers.
     */
    static String daysSince(String date){
        // Today is formatted and then parsed back with the same pattern, which drops the time of
        // day. A date three calendar days back therefore yields "3", and a future date yields a
        // negative count.
        String dateStop = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date d1 = null;
        Date d2 = null;

        try {
            d1 = format.parse(date);
            d2 = format.parse(dateStop);

            // Calendar days, so a daylight-saving change between the two dates loses no day.
            return String.valueOf(Days.daysBetween(LocalDate.fromDateFields(d1), LocalDate.fromDateFields(d2)).getDays());

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Messages without a data payload are ignored.
        if(remoteMessage.getData().size() > 0){
            try {

                Map<String,String> params = remoteMessage.getData();
                // Missing keys make getString throw JSONException, which is caught at the end and
                // stops handling of the message, even partway through a case.
                JSONObject json = new JSONObject(params);

                // The incoming name is lower-cased before the comparison, so a match requires the
                // stored current user name to be lower case too.
                String userName = json.getString("username").toLowerCase();
                PunchStore settings = PunchStore.getInstance(this);
                String currentUserName = settings.getCurrentUserName();
                int currentIndex = settings.getUserId(currentUserName);

                if (!userName.toLowerCase().equals(currentUserName)) {
                    return;
                }

                // Even for the matching user, nothing is updated while that user is logged out.
                boolean loginState = settings.getLoginState(currentIndex);

                if(!loginState){
                    return;
                }

                // Types not listed here pass through the switch with no effect.
                switch (json.getString("notification_type")) {

                    case "PUNCH_RESPONSE":
                        // A non-empty punchId triggers a refetch of today's punches; an empty one
                        // skips the fetch but still updates the status and balance below.
                        if (!json.getString("punchId").isEmpty()) {
                            Date date = new Date();
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                            String dateNow = formatter.format(date);
                            PunchFetcher punchFetcherToday = new PunchFetcher(this,  dateNow, dateNow);
                            punchFetcherToday.fetchPunches();
                        }

                        String status = json.getString("status");

                        try {
                            // The status arrives URL-encoded and is decoded as ISO-8859-1, a
                            // charset every Java platform supports, so the catch is not expected
                            // to run.
                            status = URLDecoder.decode(status, "iso-8859-1");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        settings.setCurrentStatus(currentIndex, status);

                        if (WorkPunch.resumed) {

                            Intent intent = new Intent("GetCurrentStatus");
                            intent.setPackage("fi.melvotra.ta.android");
                            sendBroadcast(intent);

                        }

                        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                                .format(Calendar.getInstance().getTime());

                        // The raw balance string is stored under today's local date; the
                        // notification below formats the same value.
                        settings.setDailySumsBalance(currentIndex, date, json.getString("balance"));

                        // Both rejection messages mark the punch's button entry with a reason and
                        // "false", then send the same GetWrongPunchInfo broadcast to a resumed
                        // WorkPunch screen.
                        if (json.getString("punchResponseMessage").equals("WRONG_DRIECTION")) {
                            settings.updateButtonClickStatus(currentIndex,
                                    json.getString("punchId"), "wrongDirection", "false");

                            if (WorkPunch.resumed) {
                                Intent wrongDirectionIntent = new Intent("GetWrongPunchInfo");
                                wrongDirectionIntent.setPackage("fi.melvotra.ta.android");
                                sendBroadcast(wrongDirectionIntent);
                            }
                        }

                        if (json.getString("punchResponseMessage").equals("ERROR")) {
                            settings.updateButtonClickStatus(
                                    currentIndex, json.getString("punchId"),
                                    "ERROR", "false"
                            );
                            if (WorkPunch.resumed) {
                                Intent errorIntent = new Intent("GetWrongPunchInfo");
                                errorIntent.setPackage("fi.melvotra.ta.android");
                                sendBroadcast(errorIntent);
                            }
                        }

                        // The notification needs both this user's setting in PunchStore and the
                        // system-level permission.
                        boolean isNotificationEnabled = settings.getNotificationStatus(currentUserName);


                        if(currentUserName.equals(userName) && isNotificationEnabled && notificationsEnabled()){

                            String notificationMessage;

                            String balance = json.getString("balance");
                            // A minus sign anywhere marks a negative balance. The look-behind
                            // split cuts right after the '-' without removing it, so "-3725"
                            // splits into "-" and "3725", and the message ends in "-1 h 2 min".
                            if(balance.indexOf('-') >= 0){

                                String[] split = balance.split("(?<=-)");
                                String duration = formatDuration(split[1]);
                                notificationMessage = getString(R.string.your_current_balance) + " " + split[0] +  duration;

                            }else{
                                String duration = formatDuration(balance);
                                notificationMessage = getString(R.string.your_current_balance) + " " + duration;
                            }
                            showBalanceNotification(notificationMessage);
                        }

                        if (WorkPunch.resumed) {

                            Intent intent = new Intent("GetBalanceData");
                            // The extra carries the balance read back from PunchStore for this
                            // user, not the raw value from the message.
                            intent.putExtra("balance", settings.getBalance(userName));
                            intent.setPackage("fi.melvotra.ta.android");
                            sendBroadcast(intent);

                        }

                        break;
                    case "DAILYSUM":
                        SimpleDateFormat dailySumFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        DateTime dailySumTime = new DateTime();
                        // Window starts on the Monday of the week 13 weeks ago.
                        LocalDate dailySumStart = new LocalDate(dailySumTime.minusWeeks(13).withDayOfWeek(DateTimeConstants.MONDAY));
                        // If today is a Wednesday, the start is the Monday 93 days back and
                        // daysSince returns "93". The loop then appends 93 more dates, listing 94
                        // days that end today, joined by "&date=".
                        int dailySumDays = Integer.valueOf(daysSince(dailySumFormat.format(dailySumStart.toDate())));

                        StringBuilder dailySumDates = new StringBuilder(dailySumFormat.format(dailySumStart.toDate()));

                        for (int i = 1; i <= dailySumDays; i++) {
                            dailySumDates.append("&date=").append(dailySumFormat.format(dailySumStart.plusDays(i).toDate()));
                        }

                        new DailySumSync(this, dailySumDates.toString()).fetch();

                        break;
                    case "RE_SYNC":

                        // This pattern formats the handling time for savePunchNotification;
                        // durationDateFormat is used for the plain dates of the window.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
                        SimpleDateFormat durationDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        DateTime dateTime = new DateTime();
                        LocalDate startDate = new LocalDate(dateTime.minusWeeks(13).withDayOfWeek(DateTimeConstants.MONDAY));

                        // RE_SYNC first stores the balance and status and notifies a resumed
                        // WorkPunch screen of each. It then records the notification and syncs
                        // punches and daily sums over the 13-week window.
                        settings.setDailySumsBalance(currentIndex, durationDateFormat.format(new Date()), json.getString("balance"));

                        if (WorkPunch.resumed) {
                            Intent intent = new Intent("GetBalanceData");
                            intent.putExtra("balance", settings.getBalance(userName));
                            intent.setPackage("fi.melvotra.ta.android");
                            sendBroadcast(intent);
                        }

                        String userStatus = json.getString("status");

                        try {
                            userStatus = URLDecoder.decode(userStatus, "iso-8859-1");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        settings.setCurrentStatus(currentIndex, userStatus);

                        if (WorkPunch.resumed) {
                            Intent intent = new Intent("GetCurrentStatus");
                            intent.setPackage("fi.melvotra.ta.android");
                            sendBroadcast(intent);
                        }

                        Date rightNow = new Date();
                        String regularDate = json.getString("date");
                        // Stores the time this message was handled next to the date the server
                        // sent.
                        settings.savePunchNotification(currentIndex, simpleDateFormat.format(rightNow), regularDate);

                        Date untilDate = new Date();

                        String reSyncStartDate = durationDateFormat.format(startDate.toDate());
                        String reSyncEndDate = durationDateFormat.format(untilDate);

                        PunchFetcher punchFetcher = new PunchFetcher(this, reSyncStartDate, reSyncEndDate);
                        punchFetcher.fetchPunches();

                        String noOfDays = daysSince(durationDateFormat.format(startDate.toDate()));

                        StringBuilder stringBuilder = new StringBuilder(reSyncStartDate);

                        // noOfDays is parsed again on each loop check; the dates follow the same
                        // pattern as in the DAILYSUM example.
                        for (int i = 1; i <= Integer.valueOf(noOfDays); i++) {
                            stringBuilder.append("&date=").append(durationDateFormat.format(startDate.plusDays(i).toDate()));
                        }

                        DailySumSync dailySumSync = new DailySumSync(this, stringBuilder.toString());
                        dailySumSync.fetch();

                        // Sent after both fetch calls have returned.
                        if (WorkPunch.resumed) {
                            Intent punchDataIntent = new Intent("GetPunchData");
                            punchDataIntent.setPackage("fi.melvotra.ta.android");
                            sendBroadcast(punchDataIntent);
                        }

                        break;

                    case "USER_UPDATE":
                        String swedishLang = "SE";
                        String loginStatus = json.getString("status");

                        try {
                            loginStatus = URLDecoder.decode(loginStatus, "iso-8859-1");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        // USER_UPDATE stores the decoded status, refetches the user, button names
                        // and favourites, and then applies the language.
                        settings.setCurrentStatus(currentIndex, loginStatus);

                        new CurrentUserFetcher(this, "GET").fetchCurrentUser();
                        new ButtonNamesFetcher(this).fetchButtonNames();
                        new FavouritesFetcher(this).fetchFavourites();
                        String jsonLang = json.getString("language");

                        // The server code "SE" is stored as "sv"; any other code is stored
                        // lower-cased as sent, so "FI" becomes "fi". In both paths an unchanged
                        // language ends the case without any broadcast.
                        if (jsonLang.equals(swedishLang)) {

                            String currentLang = settings.getCurrentLanguage(userName);

                            if (currentLang.equals("sv")) {
                                break;
                            }

                            settings.setCurrentLanguage(userName, "sv");

                            // Each screen whose flag says it is open gets its own
                            // GetCurrentUserDetails broadcast; the same three checks repeat below
                            // for other languages.
                            if (OverviewActivity.isResumed) {
                                Intent overview = new Intent("GetCurrentUserDetails");
                                overview.setPackage("fi.melvotra.ta.android");
                                sendBroadcast(overview);
                            }

                            if (WorkPunch.resumed) {
                                Intent workPunch = new Intent("GetCurrentUserDetails");
                                workPunch.setPackage("fi.melvotra.ta.android");
                                sendBroadcast(workPunch);
                            }

                            if (SettingsActivity.isActive) {
                                Intent settingsLang = new Intent("GetCurrentUserDetails");
                                settingsLang.setPackage("fi.melvotra.ta.android");
                                sendBroadcast(settingsLang);
                            }

                            break;
                        }

                        if (settings.getCurrentLanguage(userName)
                                .equals(json.getString("language").toLowerCase())) {
                            break;
                        }

                        settings.setCurrentLanguage(
                                userName, json.getString("language").toLowerCase()
                        );

                        if (OverviewActivity.isResumed) {
                            Intent overview = new Intent("GetCurrentUserDetails");
                            overview.setPackage("fi.melvotra.ta.android");
                            sendBroadcast(overview);
                        }

                        if (WorkPunch.resumed) {
                            Intent workPunch = new Intent("GetCurrentUserDetails");
                            workPunch.setPackage("fi.melvotra.ta.android");
                            sendBroadcast(workPunch);
                        }

                        if (SettingsActivity.isActive) {
                            Intent settingsLang = new Intent("GetCurrentUserDetails");
                            settingsLang.setPackage("fi.melvotra.ta.android");
                            sendBroadcast(settingsLang);
                        }

                        break;

                    case "BUTTON_UPDATE":
                        // Button names and favourites are refetched, and no broadcast follows.
                        new ButtonNamesFetcher(this).fetchButtonNames();
                        new FavouritesFetcher(this).fetchFavourites();
                        break;

                    case "APPROVED_OR_LOCKED":

                        DateTime dtime = new DateTime();
                        // Builds the same window as RE_SYNC, from the Monday of the week 13 weeks
                        // ago through today.
                        LocalDate localDate = new LocalDate(dtime.minusWeeks(13).withDayOfWeek(DateTimeConstants.MONDAY));
                        Date now = new Date();
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        String approvedStartDate = sdf.format(localDate.toDate());
                        String approvedEndDate = sdf.format(now);
                        PunchFetcher pf = new PunchFetcher(this, approvedStartDate, approvedEndDate);
                        pf.fetchPunches();

                        if (WorkPunch.resumed) {
                            Intent intent = new Intent("GetPunchCorrectionResponse");
                            intent.setPackage("fi.melvotra.ta.android");
                            sendBroadcast(intent);
                        }

                        // falls through to the permission refresh and the future punch fetch

                    case "PERMISSION_UPDATE":

                        // The shared ApiClient is reset before permissions and tenant
                        // configuration are fetched again; APPROVED_OR_LOCKED reaches this step
                        // too.
                        ApiClient apiClient = ApiClient.getInstance(this);
                        apiClient.reset();
                        UserPermissionFetcher permissionFetcher =
                                new UserPermissionFetcher(this);
                        permissionFetcher.fetchPermissions();
                        TenantConfigurationFetcher tenantConfigurationFetcher =
                                new TenantConfigurationFetcher(this);
                        tenantConfigurationFetcher.fetchTenantConfiguration();

                    // There is no break above, so PERMISSION_UPDATE also continues here, and both
                    // it and APPROVED_OR_LOCKED end with this punch fetch over the 13-week window.
                    case "FUTURE_PUNCH_RESPONSE":
                        DateTime punchDate = new DateTime();
                        LocalDate windowStart = new LocalDate(punchDate.minusWeeks(13).withDayOfWeek(DateTimeConstants.MONDAY));
                        Date endDate = new Date();
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        String punchStartDate = formatter.format(windowStart.toDate());
                        String punchEndDate = formatter.format(endDate);
                        PunchFetcher punchFetcher2 = new PunchFetcher(this, punchStartDate, punchEndDate);
                        punchFetcher2.fetchPunches();
                        // Without a resumed WorkPunch screen there is no receiver, so the
                        // broadcast is skipped.
                        if (!WorkPunch.resumed) {
                            break;
                        }

                        Intent refreshIntent = new Intent("GET_FUTURE_PUNCH_RESPONSE");
                        refreshIntent.setPackage("fi.melvotra.ta.android");
                        sendBroadcast(refreshIntent);
                        break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        PunchStore settings = PunchStore.getInstance(this);

        String currentUserName = settings.getCurrentUserName();

        // When the stored name is "noUserName", the token is neither saved nor registered.
        if(currentUserName.equals("noUserName")){
            return;
        }

        int currentIndex = settings.getUserId(currentUserName);

        settings.setFirebaseRegistrationId(currentIndex, token);

        // The "update" action makes NotificationRegistrar use the notification path without the
        // registration query string.
        NotificationRegistrar notificationRegistrar = new NotificationRegistrar(this, token, "update");
        notificationRegistrar.sendRegistration();
    }
}
