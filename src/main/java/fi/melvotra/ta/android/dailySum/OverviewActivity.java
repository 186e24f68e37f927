/*
 * Shows one week's work and overtime totals, a horizontal strip of fifteen weeks from thirteen
 * weeks back to next week, and the seven days of the chosen week, all read from PunchStore.
 * onResume rebuilds the strip, starts a daily-sum download through DailySumSync, then fills the
 * drawer, header and summary from what is already stored; a GetCurrentUserDetails broadcast
 * repeats that fill while the activity is resumed. Week and day rows are comma-joined strings that
 * adapters and the total methods split by position. Several fields are public static, and the
 * scroll listener edits WeekListAdapter2's static selection state, so that state is shared across
 * classes.
 */
package fi.melvotra.ta.android.dailySum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.NavigationAdapter;
import app.adapters.WeekListAdapter;
import app.adapters.WeekListAdapter2;
import app.database.PunchStore;

import fi.melvotra.ta.android.R;
import fi.melvotra.ta.android.punch.WorkPunch;
import fi.melvotra.ta.android.settings.SettingsActivity;
import fi.melvotra.ta.android.util.LocaleHelper;
import fi.melvotra.ta.android.util.NonScrollableList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.Days;
import org.joda.time.LocalDate;

public class OverviewActivity extends AppCompatActivity {

	Context appContext;
	TextView workHourText;
	TextView overtimeHourText;
	TextView balanceText;
	PunchStore dataStore;
	private RecyclerView weekList;
	NonScrollableList previousDayList;
	/**
	 * Rows of the form 'dd.MM - dd.MM,yyyy-MM-dd,marker'; this same list object is handed to
	 * WeekListAdapter2 and is cleared and refilled in place.
	 */
	List<String> weekEntries = new ArrayList<>();
	DrawerLayout drawerLayout;
	ListView navList;
	/**
	 * Set true at the end of onResume and false in onPause and onStop.
	 */
	public static boolean isResumed;
	/**
	 * Created in each onCreate; being static, it holds the layout manager of the most recently
	 * created instance.
	 */
	public static LinearLayoutManager layoutManager;
	/**
	 * Edge positions of the week strip, written only by the scroll listener.
	 */
	int firstVisibleItem, lastCompletelyVisibleItem, firstCompletelyVisibleItem, lastVisibleItem;
	/**
	 * Monday of the current week as yyyy-MM-dd, computed in onCreate and passed to updateSummary.
	 */
	public static String mondayDate;

	/**
	 * Registered in onResume and unregistered in onPause, so a broadcast reruns refreshUserDetails
	 * only while the activity is in the foreground.
	 */
	private BroadcastReceiver userDetailsReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = String.valueOf(intent.getAction());
			if ("GetCurrentUserDetails".equals(action))
				refreshUserDetails();
		}
	};

	/**
	 * Returns calendar days from the given yyyy-MM-dd date to today, so yesterday gives "1", also
	 * across a daylight-saving change. A date that fails to parse gives "", which Integer.parseInt
	 * in syncDailySums will reject.
	 */
	private String daysSince(String date) {
		String daysSince = "";
		Date today = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		String todayText = sdf.format(today);

		try {
			Date givenDate = sdf.parse(date);
			// Today is formatted and parsed back so both values are midnight dates and the
			// difference counts whole days; a date later than today yields a negative count.
			Date todayDate = sdf.parse(todayText);
			long diff = 0;
			if (givenDate != null && todayDate != null)
				diff = Days.daysBetween(LocalDate.fromDateFields(givenDate), LocalDate.fromDateFields(todayDate)).getDays();
			daysSince = String.valueOf(diff);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return daysSince;
	}

	/**
	 * Treats the value as seconds: 5400 gives '1 h 30 min', and 1500 gives '25 min' because the
	 * hour part is left out when zero. Minutes are truncated, so 119 gives '1 min'.
	 */
	private String formatDuration(String duration) {
		long durationInSeconds = Long.parseLong(duration);
		long h = durationInSeconds / (60 * 60);
		long min = (durationInSeconds % (60 * 60)) / 60;
		return h == 0 ? (min + " min") : (h + " h " + min + " min");
	}

	/**
	 * Appends fifteen rows, oldest first: i runs from 13 down to -1 and minusWeeks(-1) is next
	 * week, so the current week (i = 0) lands at index 13. It only appends, so callers clear
	 * weekEntries first.
	 */
	private void buildWeekEntries() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		SimpleDateFormat outputFormat = new SimpleDateFormat("dd.MM", Locale.getDefault());

		DateTime today = new DateTime();
		LocalDate monday;

		for (int i = 13; i >= -1; i--) {
			// Monday of the week i weeks before the current one
			monday =  new LocalDate(today.minusWeeks(i).withDayOfWeek(DateTimeConstants.MONDAY));
			int weekNumber = monday.getWeekOfWeekyear();

			// Add the first day of the week (Monday)
			String mondayKey = sdf.format(monday.plusDays(0).toDate());
			String mondayLabel = outputFormat.format(monday.plusDays(0).toDate());
			// add the last day of the week (Sunday)
			String sundayLabel = outputFormat.format(monday.plusDays(6).toDate());

			// Only the week-of-year number is compared, which within this fifteen-week span
			// matches just the current week; that row gets its Monday key as third field instead
			// of the notCurrentDayOrWeek marker.
			if (weekNumber == today.getWeekOfWeekyear()) {
				weekEntries.add(mondayLabel + " - " + sundayLabel + "," + mondayKey + "," + mondayKey);
			} else weekEntries.add(mondayLabel + " - " + sundayLabel + "," + mondayKey + "," + "notCurrentDayOrWeek");
		}
	}

	/**
	 * Returns seven rows 'EEE dd,yyyy-MM-dd' starting at the given date, which callers pass as a
	 * Monday; if it fails to parse, the calendar keeps the current time and the seven days start
	 * today.
	 */
	private List<String> buildDayEntries(String mondayDate) {
		List<String> dayEntries = new ArrayList<>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

		// add all days of the week (Monday - Sunday)
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(sdf.parse(mondayDate));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		c.get(Calendar.DAY_OF_WEEK);

		String date = sdf.format(c.getTime());
		Date d = null, d2 = null;
		try {
			d = sdf.parse(date);
			d2 = sdf2.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// From here sdf formats the short weekday and day of month for labels, while sdf2 keeps
		// the yyyy-MM-dd key the store is queried with.
		sdf.applyPattern("EEE dd");
		String dayLabel = sdf.format(d);
		String dayKey = sdf2.format(d2);
		dayEntries.add(dayLabel + "," + dayKey);

		// Six more days after the first give the full Monday-to-Sunday week.
		for (int i = 0; i < 6; i++) {
			c.add(Calendar.DATE, 1);
			dayLabel = sdf.format(c.getTime());
			dayKey = sdf2.format(c.getTime());
			dayEntries.add(dayLabel + "," + dayKey);
		}

		return dayEntries;
	}

	/**
	 * Rebuilds the drawer, header and week views from the current user's stored data; called from
	 * onResume and from userDetailsReceiver.
	 */
	private void refreshUserDetails() {
		// set the last selected application language
		String userName = dataStore.getCurrentUserName();
		String lang = dataStore.getCurrentLanguage(userName);
		// The sentinel no_language_available keeps the current locale.
		if (!lang.equals("no_language_available")) {
			LocaleHelper localeHelper = new LocaleHelper();
			localeHelper.setLocale(lang, this);
		}

		// navigation list
		List<String> navItems = new ArrayList<>();
		navItems.add(getString(R.string.home));
		navItems.add(getString(R.string.overview));
		navItems.add(getString(R.string.settings));
		NavigationAdapter navAdapter = new NavigationAdapter(appContext, navItems);
		navList.setAdapter(navAdapter);
		navList.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int i, long id) {
				Intent intent = null;
				// Positions follow the order of navItems; position 1 is this screen, so it only
				// closes the drawer.
				if (i == 1) {
					drawerLayout.closeDrawer(Gravity.START);
				} else {
					switch (i) {
						case 0:
							intent = new Intent(OverviewActivity.this, WorkPunch.class);
							break;
						case 2:
							intent = new Intent(OverviewActivity.this, SettingsActivity.class);
							break;
						default:
							return;
					}
					if (intent != null) {
						// The activity is started from the application context, which is not an
						// Activity, and Android requires FLAG_ACTIVITY_NEW_TASK for that.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						appContext.startActivity(intent);
					}
					drawerLayout.closeDrawer(Gravity.START);
				}
			}
		});

		// user info
		String userNameLong = dataStore.getRealName(userName);
		String userEmail = dataStore.getEmailAddress(userName);
		String userCompany = dataStore.getCompanyName(userName);

		// Both the literal text 'null' and an empty value show the not-available label.
		if (userNameLong.equals("null") || userNameLong.isEmpty())
			userNameLong = getString(R.string.not_available);
		if (userEmail.equals("null") || userEmail.isEmpty())
			userEmail = getString(R.string.not_available);
		if (userCompany.equals("null") || userCompany.isEmpty())
			userCompany = getString(R.string.not_available);

		TextView userName_nav = findViewById(R.id.navHeaderUserNameLong);
		userName_nav.setText(userNameLong);

		TextView userEmail_nav = findViewById(R.id.navHeaderEmailAddress);
		userEmail_nav.setText(userEmail);

		TextView userCompany_nav = findViewById(R.id.navHeaderCompanyName);
		userCompany_nav.setText(userCompany);

		TextView workHourLabel = findViewById(R.id.workHourLabel);
		workHourLabel.setText(getString(R.string.work_for_a_week));

		weekList.setLayoutManager(layoutManager);
		WeekListAdapter2 adapter = new WeekListAdapter2(appContext, weekEntries, workHourText, overtimeHourText, previousDayList);
		// With buildWeekEntries' ordering, size() - 2 is index 13 of 15, the current week.
		layoutManager.scrollToPosition(weekEntries.size() - 2);
		weekList.setAdapter(adapter);
		updateSummary(appContext, workHourText, overtimeHourText, previousDayList, mondayDate);
	}

	/**
	 * Sums stored overtime over the seven days from date, skipping days that return the noOverTime
	 * sentinel, and returns a decimal long that formatDuration can parse. The local dataStore
	 * shadows the field.
	 */
	private String totalOvertime(String date, Context context) {
		long totalOvertime = 0;
		String dailySumsOvertime;
		// get information from requested database
		PunchStore dataStore = PunchStore.getInstance(context);
		int userId = dataStore.getUserId(dataStore.getCurrentUserName());
		List<String> dayEntries;
		dayEntries = buildDayEntries(date);
		String day;
		for (int i = 0; i < dayEntries.size(); i++) {
			day = dayEntries.get(i);
			String[] separated = day.split(",");
			// Field 1 of each day row is the yyyy-MM-dd key.
			String dayDate = separated[1];
			dailySumsOvertime = dataStore.getDailySumsOvertime(userId, dayDate);
			if (!dailySumsOvertime.equals("noOverTime"))
				totalOvertime = totalOvertime + Long.parseLong(dailySumsOvertime);
		}
		return String.valueOf(totalOvertime);
	}

	/**
	 * Same seven-day walk as totalOvertime, over stored work time and skipping noWorkTime.
	 */
	private String totalWorkTime(String date, Context context) {
		long totalWorkTime = 0;
		String dailySumsWorkTime;
		// get information from requested database
		PunchStore dataStore = PunchStore.getInstance(context);
		int userId = dataStore.getUserId(dataStore.getCurrentUserName());
		List<String> dayEntries;
		dayEntries = buildDayEntries(date);
		String day;
		for (int i = 0; i < dayEntries.size(); i++) {
			day = dayEntries.get(i);
			String[] separated = day.split(",");
			String dayDate = separated[1];
			dailySumsWorkTime = dataStore.getDailySumsWorkTime(userId, dayDate);
			if (!dailySumsWorkTime.equals("noWorkTime"))
				totalWorkTime = totalWorkTime + Long.parseLong(dailySumsWorkTime);
		}
		return String.valueOf(totalWorkTime);
	}

	/**
	 * Fetch and save daily sums
	 */
	public void syncDailySums() {
		// get information of the user
		String userName = dataStore.getCurrentUserName();
		int userId = dataStore.getUserId(userName);
		// last update date of the daily sums; without one, the last 92 days are fetched
		String dailySumsUpdateDate = dataStore.getDailySumsLastUpdateDate(userId);
		DailySumSync dailySumSync = null;
		if (dailySumsUpdateDate.equals("noDailySumEntryDate")) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			// Every branch starts from yesterday and goes back, so today is never requested.
			Calendar newDate = Calendar.getInstance();
			newDate.add(Calendar.DATE, -1);
			dailySumsUpdateDate = sdf.format(newDate.getTime());
			// The first date has no prefix because DailySumSync already supplies the date
			// parameter; each later one adds &date=, giving repeated query parameters.
			String dates = dailySumsUpdateDate;
			for (int i = 0; i < 91; i++) {
				newDate.add(Calendar.DATE, -1);
				dailySumsUpdateDate = sdf.format(newDate.getTime());
				dates = dates + "&date=" + dailySumsUpdateDate;
			}
			dailySumSync = new DailySumSync(appContext, dates);
		} else {
			String daysSinceTheGivenDate = daysSince(dailySumsUpdateDate);
			// Two to seven days behind: yesterday plus that many earlier days, so a count of 3
			// gives four dates, one to four days back, reaching one day before the stored update
			// date.
			if (Integer.parseInt(daysSinceTheGivenDate) > 1 && Integer.parseInt(daysSinceTheGivenDate) <= 7) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				Calendar newDate = Calendar.getInstance();
				newDate.add(Calendar.DATE, -1);
				dailySumsUpdateDate = sdf.format(newDate.getTime());
				String dates = dailySumsUpdateDate;
				for (int i = 0; i < Integer.parseInt(daysSinceTheGivenDate); i++) {
					newDate.add(Calendar.DATE, -1);
					dailySumsUpdateDate = sdf.format(newDate.getTime());
					dates = dates + "&date=" + dailySumsUpdateDate;
				}
				dailySumSync = new DailySumSync(appContext, dates);
			} else if (Integer.parseInt(daysSinceTheGivenDate) <= 7) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				Calendar newDate = Calendar.getInstance();
				newDate.add(Calendar.DATE, -1);
				dailySumsUpdateDate = sdf.format(newDate.getTime());
				dailySumSync = new DailySumSync(appContext, dailySumsUpdateDate);
			} else {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				Calendar newDate = Calendar.getInstance();
				newDate.add(Calendar.DATE, -1);
				dailySumsUpdateDate = sdf.format(newDate.getTime());
				String dates = dailySumsUpdateDate;
				for (int i = 0; i < 91; i++) {
					newDate.add(Calendar.DATE, -1);
					dailySumsUpdateDate = sdf.format(newDate.getTime());
					dates = dates + "&date=" + dailySumsUpdateDate;
				}
				dailySumSync = new DailySumSync(appContext, dates);
			}
		}

		// start daily sums fetching
		if (dailySumSync != null)
			dailySumSync.fetch();
	}

	/**
	 * Rebuilds weekEntries and shows the weekly totals and day list for the week starting at
	 * weekStart.
	 */
	public void updateSummary(Context context, TextView workHourText, TextView overtimeHourText, NonScrollableList previousDayList, String weekStart) {
		// Clears and refills the same list object rather than assigning a new one.
		if (!weekEntries.isEmpty())
			weekEntries.clear();
		buildWeekEntries();

		String totalWorkTime = totalWorkTime(weekStart, context);
		String totalWork = formatDuration(totalWorkTime);
		SpannableString workSummary = new SpannableString(totalWork);
		workSummary.setSpan(new RelativeSizeSpan(1.0f), 0, totalWork.length(), 0);
		workSummary.setSpan(new ForegroundColorSpan(Color.BLACK), 0, totalWork.length(), 0);
		workHourText.setText(workSummary);

		String totalOvertime = totalOvertime(weekStart, context);
		String totalOver = formatDuration(totalOvertime);
		SpannableString overtimeSummary = new SpannableString(totalOver);
		overtimeSummary.setSpan(new RelativeSizeSpan(1.0f), 0, totalOver.length(), 0);
		overtimeSummary.setSpan(new ForegroundColorSpan(Color.BLACK), 0, totalOver.length(), 0);
		overtimeHourText.setText(overtimeSummary);

		List<String> previousDayData;

		previousDayData = buildDayEntries(weekStart);
		WeekListAdapter weekListAdapter = new WeekListAdapter(context, previousDayData);
		previousDayList.setAdapter(weekListAdapter);
		previousDayList.setFocusable(false);
	}

	/**
	 * Drawer layout open on click
	 */
	@SuppressWarnings("UnusedParameters")
	public void onClickOverviewNavigation(View view) {
		drawerLayout.openDrawer(Gravity.START);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_overview);

		appContext = getApplicationContext();
		dataStore = PunchStore.getInstance(this);
		weekList = findViewById(R.id.HorizontalWeekList);

		// Monday of the current week; weeks start on Monday whatever the locale, as in
		// buildWeekEntries.
		Calendar cal = Calendar.getInstance();        // locale-specific
		// The first day must be set before DAY_OF_WEEK so the move stays inside a Monday-to-Sunday
		// week: on a Sunday it goes back six days, not forward one.
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		Date time = cal.getTime();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		mondayDate = sdf.format(time);

		workHourText = findViewById(R.id.workHourText);
		overtimeHourText = findViewById(R.id.overtimeHourText);
		balanceText = findViewById(R.id.balanceText);
		drawerLayout = findViewById(R.id.overviewDrawerLayout);
		navList = findViewById(R.id.overviewNavList);
		previousDayList = findViewById(R.id.previousDayList);

		layoutManager = new LinearLayoutManager(appContext, RecyclerView.HORIZONTAL, false);
		// Looks up the same view as weekList.
		RecyclerView recyclerView = findViewById(R.id.HorizontalWeekList);

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
				firstCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
				lastCompletelyVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();
				lastVisibleItem = layoutManager.findLastVisibleItemPosition();
				// Only the first visible and the last completely visible items, the two at the
				// strip's edges, are checked.
				if (WeekListAdapter2.deselectedPositions.contains(firstVisibleItem) || WeekListAdapter2.deselectedPositions.contains(lastCompletelyVisibleItem)) {

					if (WeekListAdapter2.deselectedPositions.contains(firstVisibleItem)) {
						View itemInvView = layoutManager.findViewByPosition(firstVisibleItem);
						if (itemInvView != null) {
							RelativeLayout textFrame = itemInvView.findViewById(R.id.weekListInOverviewTextLayout);
							TextView weekInfo = itemInvView.findViewById(R.id.week_dates);
							// Resets the item's background and text color, then drops that
							// position from deselectedPositions so the reset is done once.
							textFrame.setBackgroundResource(0);
							weekInfo.setTextColor(Color.BLACK);
						}
						// Searching by index and calling remove(j) removes the entry holding this
						// value, whereas remove with the int position itself would treat it as an
						// index; only the first match is removed.
						for (int j = 0; j < WeekListAdapter2.deselectedPositions.size(); j++) {
							if (WeekListAdapter2.deselectedPositions.get(j).equals(firstVisibleItem)) {
								WeekListAdapter2.deselectedPositions.remove(j);
								break;
							}
						}
					}
					if (WeekListAdapter2.deselectedPositions.contains(lastCompletelyVisibleItem)) {
						View itemInvView = layoutManager.findViewByPosition(lastCompletelyVisibleItem);
						if (itemInvView != null) {
							RelativeLayout textFrame = itemInvView.findViewById(R.id.weekListInOverviewTextLayout);
							TextView weekInfo = itemInvView.findViewById(R.id.week_dates);
							textFrame.setBackgroundResource(0);
							weekInfo.setTextColor(Color.BLACK);
						}
						for (int j = 0; j < WeekListAdapter2.deselectedPositions.size(); j++) {
							if (WeekListAdapter2.deselectedPositions.get(j).equals(lastCompletelyVisibleItem)) {
								WeekListAdapter2.deselectedPositions.remove(j);
								break;
							}
						}
					}
				}
				// Shows the current-date indicator on an edge item at indicatorPosition unless it
				// is the selected one; findViewByPosition returns null for items not laid out,
				// hence the null check.
				if (WeekListAdapter2.indicatorPosition == firstVisibleItem && WeekListAdapter2.indicatorPosition != WeekListAdapter2.selectedPosition) {
					View itemInvView = layoutManager.findViewByPosition(firstVisibleItem);
					if (itemInvView != null) {
						ImageView imageView = itemInvView.findViewById(R.id.current_date_indicator);
						imageView.setVisibility(View.VISIBLE);
					}
				}
				if (WeekListAdapter2.indicatorPosition == lastCompletelyVisibleItem && WeekListAdapter2.indicatorPosition != WeekListAdapter2.selectedPosition) {
					View itemInvView = layoutManager.findViewByPosition(lastCompletelyVisibleItem);
					if (itemInvView != null) {
						ImageView imageView = itemInvView.findViewById(R.id.current_date_indicator);
						imageView.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		dataStore.close();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		isResumed = false;
		// Pairs with the registration at the end of onResume, so each pause unregisters what the
		// preceding resume registered.
		unregisterReceiver(userDetailsReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();

		// buildWeekEntries only appends, so without this clear each resume would add fifteen more
		// rows.
		if (!weekEntries.isEmpty())
			weekEntries.clear();
		buildWeekEntries();

		// get the last data for the balance
		syncDailySums();

		refreshUserDetails();
		isResumed = true;
		registerReceiver(userDetailsReceiver, new IntentFilter("GetCurrentUserDetails"));

	}

	@Override
	public void onStop() {
		super.onStop();

		isResumed = false;
	}
}
