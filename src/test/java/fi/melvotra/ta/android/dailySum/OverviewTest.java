/*
 * Tests the overview screen, opened from the punch screen's drawer after a real login. Punches are
 * put on StubServer as history corrections through the app's own ApiClient, so the overview's
 * fetch finds them. The first test checks the week totals, the per-day rows with their graphs and
 * their growth on tap, and the drawer's links. The second checks which days a later sync fetches,
 * given a stored last update date.
 */
package fi.melvotra.ta.android.dailySum;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.joda.time.LocalDate;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.UUID;

import app.auth.ApiClient;
import app.database.PunchStore;
import fi.melvotra.ta.android.AppTestBase;
import fi.melvotra.ta.android.R;
import fi.melvotra.ta.android.punch.WorkPunch;
import fi.melvotra.ta.android.settings.SettingsActivity;
import fi.melvotra.ta.android.util.CreateGraph;

/**
 * Native graphics mode makes drawing the graph into a bitmap produce real pixel colours for
 * barColour to read.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverviewTest extends AppTestBase {

    private WorkPunch home;

    private void openHome() {
        home = Robolectric.buildActivity(WorkPunch.class,
                logIn("testcompany", "anna@testcompany.example", "Anna1234")).setup().get();
        idle();
    }

    private OverviewActivity openOverview() {
        ((ListView) home.findViewById(R.id.HomeNavList)).performItemClick(null, 1, 1);
        OverviewActivity overview = Robolectric.buildActivity(OverviewActivity.class, nextStarted()).setup().get();
        idle();
        return overview;
    }

    /** Puts a history punch on the server through the app's own HTTP client. */
    private void punch(LocalDate day, int hour, int minute, int buttonNumber) throws Exception {
        // Formats the local start of the day plus the hour and minute with a numeric zone offset;
        // for example 8:00 in a zone two hours ahead of UTC ends in 08:00:00.000+0200.
        String time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH)
                .format(day.toDateTimeAtStartOfDay().plusHours(hour).plusMinutes(minute).toDate());
        JSONObject body = new JSONObject().put("punchId", UUID.randomUUID().toString())
                .put("newPunchTime", time).put("buttonId", server.buttonId(buttonNumber))
                .put("comment", "").put("multiPunch", "false");
        // Requiring a 200 response makes a rejected correction fail here rather than later as a
        // missing sum.
        assertEquals(200, ApiClient.getInstance(app)
                .sendRequest("POST", body, new URL("https://dev-server.example/api/punch-correction")).getResponseCode());
    }

    /** The colour the graph draws in the middle of its first bar. */
    private static int barColour(CreateGraph graph) {
        // The bitmap is as wide as the graph but only 100 pixels high; the sample point 12 pixels
        // down must fall inside the first bar.
        Bitmap bitmap = Bitmap.createBitmap(graph.getWidth(), 100, Bitmap.Config.ARGB_8888);
        graph.draw(new Canvas(bitmap));
        return bitmap.getPixel(graph.getWidth() / 2, 12);
    }

    @Test
    public void theOverviewShowsAWeeksSumsAndATappedDayExpands() throws Exception {
        openHome();
        // minusWeeks(1) then withDayOfWeek(1) gives Monday of last week, so both punches fall in a
        // finished week.
        LocalDate lastMonday = new LocalDate().minusWeeks(1).withDayOfWeek(1);
        // 8:00 with button 10 and 16:30 with button 11 give the 8 h 30 min day asserted below.
        punch(lastMonday, 8, 0, 10);
        punch(lastMonday, 16, 30, 11);
        OverviewActivity overview = openOverview();

        RecyclerView weeks = overview.findViewById(R.id.HorizontalWeekList);
        // The week at adapter position 12 must be last week, since the totals asserted after the
        // tap are those of the two punches.
        weeks.findViewHolderForAdapterPosition(12).itemView.performClick();
        idle();
        assertEquals("8 h 30 min", text(overview, R.id.workHourText));
        assertEquals("30 min", text(overview, R.id.overtimeHourText));

        ListView days = overview.findViewById(R.id.previousDayList);
        View monday = days.getChildAt(0);
        // The day row writes minutes as "m", unlike the "min" of the header texts above.
        assertEquals("8 h 30 m", ((TextView) monday.findViewById(R.id.week_list_total_work_time)).getText().toString());
        CreateGraph mondayGraph = monday.findViewById(R.id.week_list_graph);
        assertEquals(ContextCompat.getColor(app, R.color.normal_work_color), barColour(mondayGraph));
        tap(monday);
        // A day with work grows to a minimum height of 80 when tapped, and Tuesday, which has no
        // punches, grows only to 60; Monday's bar keeps its normal-work colour after the change.
        assertEquals(80, mondayGraph.getMinimumHeight());
        assertEquals(ContextCompat.getColor(app, R.color.normal_work_color), barColour(mondayGraph));
        View tuesday = days.getChildAt(1);
        tap(tuesday);
        assertEquals(60, tuesday.findViewById(R.id.week_list_graph).getMinimumHeight());

        ListView drawer = overview.findViewById(R.id.overviewNavList);
        drawer.performItemClick(null, 0, 0);
        assertEquals(WorkPunch.class.getName(), nextStarted().getComponent().getClassName());
        // Drawer position 0 leads to the punch screen and position 2 to settings; each check reads
        // the next started intent, so it must follow its own click.
        drawer.performItemClick(null, 2, 2);
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aLaterSyncFetchesTheDaysSinceTheLastOne() throws Exception {
        openHome();
        PunchStore store = PunchStore.getInstance(app);
        int anna = store.getUserId(store.getCurrentUserName());
        LocalDate today = new LocalDate();
        // With the last update set three days back, the day four back is fetched as 14400 seconds
        // (8:00 to 12:00, 4 h × 3600), while the day six back stays noWorkTime and the update date
        // moves to today.
        store.setDailySumsLastUpdateDate(anna, today.minusDays(3).toString());
        punch(today.minusDays(4), 8, 0, 10);
        punch(today.minusDays(4), 12, 0, 11);
        punch(today.minusDays(6), 8, 0, 10);
        punch(today.minusDays(6), 12, 0, 11);
        openOverview();

        assertEquals("14400", store.getDailySumsWorkTime(anna, today.minusDays(4).toString()));
        assertEquals("noWorkTime", store.getDailySumsWorkTime(anna, today.minusDays(6).toString()));
        assertEquals(today.toString(), store.getDailySumsLastUpdateDate(anna));
    }
}
