/*
 * Shows a bottom popup that lists the punch actions the user's roles allow, and sends a tap to the
 * matching flow. show builds the menu from the roles in a fixed order and binds it to the list
 * inside the popup. The click handler maps the tapped position back through that same list to a
 * role string. The plain punch role opens a return-time popup, first fetching favourites when few
 * are stored; the other roles start an activity in a new task. Every branch then dismisses the
 * popup through the shared static field.
 */
package fi.melvotra.ta.android.main;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.adapters.PopupListAdapter;
import app.buttons.FavouritesFetcher;
import app.buttons.ReturnTimePopup;
import app.database.PunchStore;

import fi.melvotra.ta.android.R;
import fi.melvotra.ta.android.future.punch.FuturePunchActivity;
import fi.melvotra.ta.android.punch.HistoryPunchActivity;
import fi.melvotra.ta.android.util.NonScrollableList;
import fi.melvotra.ta.android.work.number.punch.FavoriteWorkNumberLoader;
import fi.melvotra.ta.android.work.number.punch.WorkNumberPunchActivity;

import java.util.ArrayList;
import java.util.List;

public class PunchTypeMenu {
    private Context context;
    private PunchStore dataStore;
    /**
     * Static, so it holds whichever popup the most recent show call created, across all instances;
     * each click branch dismisses through it.
     */
    private static PopupWindow popupWindow;

    public PunchTypeMenu(Context context) {
        this.context = context;
        dataStore = PunchStore.getInstance(this.context);
    }

    /**
     * Expects view to contain a NonScrollableList with id punch_type_list; punchList,
     * statusSubMessage and statusMessage are only handed on to the return-time popup.
     */
    public void show(View view, NonScrollableList punchList, List<String> roles, TextView statusSubMessage, View statusMessage) {
        int height = this.context.getResources().getDisplayMetrics().heightPixels;
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setContentView(view);
        // Lifts the popup above the bottom edge by a tenth of the screen height: on a 1920 px tall
        // display that is 192 px.
        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, height / 10);
        // The order of these checks fixes the menu order, and roles the user lacks add nothing.
        // With no matching roles the list is empty and nothing can be tapped.
        final List<String> punchTypes = new ArrayList<>();
        if (roles.contains("ROLE_PUNCH")) {
            punchTypes.add("ROLE_PUNCH");
        }
        if (roles.contains("ROLE_WORK_NUMBER_PUNCH")) {
            punchTypes.add("ROLE_WORK_NUMBER_PUNCH");
        }
        if (roles.contains("ROLE_PUNCH_CORRECTION")) {
            punchTypes.add("ROLE_PUNCH_CORRECTION");
        }
        if (roles.contains("ROLE_FUTURE_PUNCH")) {
            punchTypes.add("ROLE_FUTURE_PUNCH");
        }

        final NonScrollableList punchTypeList = (NonScrollableList) view.findViewById(R.id.punch_type_list);
        final PopupListAdapter menuItems = new PopupListAdapter(this.context, punchTypes);
        punchTypeList.setAdapter(menuItems);
        punchTypeList.setFocusable(false);

        punchTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                /*Start the subMenu activity*/
                Intent openNewActivity;
                // The position indexes punchTypes, the same list given to the adapter, so the row
                // and the role always line up. With no default case, only the four strings added
                // above can arrive here.
                switch (punchTypes.get(position)) {
                    case "ROLE_PUNCH":
                        int currentUserId = dataStore.getUserId(dataStore.getCurrentUserName());
                        // When the user has fewer than five stored favourite buttons, a favourites
                        // fetch is started before the return-time popup is shown.
                        if (dataStore.getFavButtons(currentUserId).size() < 5) {
                            new FavouritesFetcher(context).fetchFavourites();
                        }
                        ReturnTimePopup returnTimePopup = new ReturnTimePopup(context);
                        returnTimePopup.show(statusMessage, punchList, statusSubMessage);
                        popupWindow.dismiss();
                        break;
                    case "ROLE_WORK_NUMBER_PUNCH":
                        FavoriteWorkNumberLoader favoriteWorkNumberLoader = new FavoriteWorkNumberLoader(context);
                        favoriteWorkNumberLoader.loadFavorites();
                        openNewActivity = new Intent(context, WorkNumberPunchActivity.class);
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the
                        // constructor's context is not an Activity.
                        openNewActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(openNewActivity);
                        popupWindow.dismiss();
                        break;
                    case "ROLE_PUNCH_CORRECTION":
                        openNewActivity = new Intent(context, HistoryPunchActivity.class);
                        openNewActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(openNewActivity);
                        popupWindow.dismiss();
                        break;
                    case "ROLE_FUTURE_PUNCH":
                        openNewActivity = new Intent(context, FuturePunchActivity.class);
                        openNewActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(openNewActivity);
                        popupWindow.dismiss();
                        break;
                }

            }
        });

    }
}
