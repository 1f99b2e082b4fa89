package com.dormelin.app;

import static com.dormelin.app.Host.pull;
import static com.dormelin.app.Host.rows;
import static com.dormelin.app.Host.runUntil;
import static com.dormelin.app.Host.scrollToEnd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dormelin.app.activities.MainActivity;
import com.dormelin.app.helper.DatabaseHandler;
import com.dormelin.app.model.Station;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The three station lists, from the app's start, against the directory stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StationListsTest {
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        Host.startDirectory();
        Host.device();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        Host.stopDirectory();
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void allStationsPageRefreshAndPageAgain() {
        final ListView list = activity.findViewById(R.id.listView_station);
        assertTrue(runUntil(() -> rows(list) == 50));
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Urban Radio", text(first, R.id.tv_station_name));
        assertEquals("Electronic, Pop, Dance Pop", text(first, R.id.tv_station_category));

        scrollToEnd(list);
        assertTrue(runUntil(() -> rows(list) == 60));
        // The third page is empty: paging ends there.
        scrollToEnd(list);
        runUntil(() -> false);
        assertEquals(60, rows(list));

        list.setSelection(0);
        runUntil(() -> false);
        pull(activity.findViewById(R.id.station_swipe_refresh));
        assertTrue(runUntil(() -> rows(list) == 50));
        scrollToEnd(list);
        assertTrue(runUntil(() -> rows(list) == 60));
    }

    @Test
    public void aFailedRequestShowsTheErrorText() {
        Host.stopDirectory();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(runUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(activity.getString(R.string.message_error_network), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ln_empty_list).getVisibility());
    }

    @Test
    public void categoriesShowGenresTheirChildrenAndStations() {
        activity.findViewById(R.id.tab_category_station).performClick();
        shadowOf(getMainLooper()).idle();
        final ExpandableListView genres = activity.findViewById(R.id.expandableListView_category);
        assertTrue(runUntil(() -> genres.getExpandableListAdapter() != null
                && genres.getExpandableListAdapter().getGroupCount() == 6));
        View pop = genres.getExpandableListAdapter().getGroupView(0, false, null, genres);
        assertEquals("Pop (32)", text(pop, R.id.tv_category_name));
        assertEquals("Top 40 (10)", text(genres.getExpandableListAdapter().getChildView(0, 1, false, null, genres), R.id.lblListItem));

        final ListView stations = activity.findViewById(R.id.listView_station);
        ViewFlipper flipper = activity.findViewById(R.id.viewFlipper);
        genres.getExpandableListAdapter().getChildView(0, 1, false, null, genres).findViewById(R.id.lblListItem).performClick();
        assertTrue(runUntil(() -> rows(stations) == 10));
        assertEquals(1, flipper.getDisplayedChild());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, flipper.getDisplayedChild());
        assertTrue(!activity.isFinishing());

        // Talk has no station.
        genres.getExpandableListAdapter().getGroupView(5, false, null, genres).findViewById(R.id.tv_category_name).performClick();
        assertTrue(runUntil(() -> activity.findViewById(R.id.ln_empty_list).getVisibility() == View.VISIBLE));
        assertEquals(0, rows(stations));
    }

    @Test
    public void favouritesNewestFirstReloadedOnPullAndOnChange() throws Exception {
        DatabaseHandler db = new DatabaseHandler(activity);
        db.addFavoriteStation(station(1, "First Radio"));
        Thread.sleep(1100);
        db.addFavoriteStation(station(2, "Second Radio"));
        activity.findViewById(R.id.tab_favorite_station).performClick();
        shadowOf(getMainLooper()).idle();
        final ListView list = activity.findViewById(R.id.listView_station);
        assertTrue(runUntil(() -> rows(list) == 2));
        assertEquals("Second Radio", ((Station) list.getAdapter().getItem(0)).getName());

        db.addFavoriteStation(station(3, "Third Radio"));
        pull(activity.findViewById(R.id.station_swipe_refresh));
        assertTrue(runUntil(() -> rows(list) == 3));

        db.deleteFavoriteStation(station(1, "First Radio"));
        activity.sendBroadcast(new android.content.Intent("FAVORITE_STATION"));
        assertTrue(runUntil(() -> rows(list) == 2));
    }

    private static Station station(int id, String name) {
        Station station = new Station();
        station.setId(id);
        station.setName(name);
        return station;
    }
}
