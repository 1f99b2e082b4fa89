/*
 * Starts MainActivity against the directory that Host starts and stops, and checks its three tabs.
 * All stations pages in by scrolling and refreshes on a pull. Categories shows genre groups and
 * the stations of a chosen genre. Favourites reads from the database. Several tests loop over the
 * app's own fragments and then the fragments from the second package, shown in the same container.
 * Those tests set Host to answer every request with an error or an unusable body, to check that
 * spinners and footers stop and that the page is asked for again. The main looper is idled after
 * clicks so that fragment transactions and posted work have run.
 */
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

import android.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.BaseAdapter;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.dormelin.app.activities.MainActivity;
import com.dormelin.app.adapter.StationListAdapter;
import com.dormelin.app.helper.DatabaseHandler;
import com.dormelin.app.model.Station;
import com.dormelin.app.utils.CacheRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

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
        // The first page holds 50 rows. Its first station shows the name and its genres joined
        // with ", ".
        assertTrue(runUntil(() -> rows(list) == 50));
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Urban Radio", text(first, R.id.tv_station_name));
        assertEquals("Electronic, Pop, Dance Pop", text(first, R.id.tv_station_category));

        // Scrolling to the end asks for page two, which brings 10 more rows.
        scrollToEnd(list);
        assertTrue(runUntil(() -> rows(list) == 60));
        // The third page is empty: paging ends there.
        scrollToEnd(list);
        // A condition that is never true just lets pending work run for as long as runUntil waits,
        // so a late third page would show in the count.
        runUntil(() -> false);
        assertEquals(60, rows(list));

        // The list goes back to the top before the pull. The refresh replaces the 60 rows with the
        // first page's 50, and paging starts over after it.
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
        // A fresh activity is built after the directory stops, so its first request fails: the
        // network message is toasted and the empty layout is shown.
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
        // Six genre groups. Labels read "name (count)": group 0 is Pop (32), and its child 1 is
        // Top 40 (10).
        assertTrue(runUntil(() -> genres.getExpandableListAdapter() != null
                && genres.getExpandableListAdapter().getGroupCount() == 6));
        View pop = genres.getExpandableListAdapter().getGroupView(0, false, null, genres);
        assertEquals("Pop (32)", text(pop, R.id.tv_category_name));
        assertEquals("Top 40 (10)", text(genres.getExpandableListAdapter().getChildView(0, 1, false, null, genres), R.id.lblListItem));

        final ListView stations = activity.findViewById(R.id.listView_station);
        ViewFlipper flipper = activity.findViewById(R.id.viewFlipper);
        // Choosing a child loads its 10 stations into the shared ListView and flips to child 1.
        // Back flips to 0 without finishing the activity.
        genres.getExpandableListAdapter().getChildView(0, 1, false, null, genres).findViewById(R.id.lblListItem).performClick();
        assertTrue(runUntil(() -> rows(stations) == 10));
        assertEquals(1, flipper.getDisplayedChild());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, flipper.getDisplayedChild());
        assertTrue(!activity.isFinishing());

        // Talk has no station.
        genres.getExpandableListAdapter().getGroupView(5, false, null, genres).findViewById(R.id.tv_category_name).performClick();
        // An empty category shows the empty layout and no rows.
        assertTrue(runUntil(() -> activity.findViewById(R.id.ln_empty_list).getVisibility() == View.VISIBLE));
        assertEquals(0, rows(stations));
    }

    @Test
    public void favouritesNewestFirstReloadedOnPullAndOnChange() throws Exception {
        DatabaseHandler db = new DatabaseHandler(activity);
        db.addFavoriteStation(station(1, "First Radio"));
        // The 1100 ms gap gives the second favourite a later stored time, so it sorts first.
        Thread.sleep(1100);
        db.addFavoriteStation(station(2, "Second Radio"));
        activity.findViewById(R.id.tab_favorite_station).performClick();
        shadowOf(getMainLooper()).idle();
        final ListView list = activity.findViewById(R.id.listView_station);
        assertTrue(runUntil(() -> rows(list) == 2));
        assertEquals("Second Radio", ((Station) list.getAdapter().getItem(0)).getName());

        db.addFavoriteStation(station(3, "Third Radio"));
        // A pull reloads from the database and picks up the third station.
        pull(activity.findViewById(R.id.station_swipe_refresh));
        assertTrue(runUntil(() -> rows(list) == 3));

        db.deleteFavoriteStation(station(1, "First Radio"));
        // The FAVORITE_STATION broadcast makes the open list reload without a pull.
        activity.sendBroadcast(new android.content.Intent("FAVORITE_STATION"));
        assertTrue(runUntil(() -> rows(list) == 2));
    }

    /** Shows a fragment in the tabs' place, as the app shows its own lists. */
    private void show(Fragment fragment) {
        // Idling after the commit lets the fragment build its views, which use the same ids the
        // tests look up.
        activity.getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
        shadowOf(getMainLooper()).idle();
    }

    /** The user scrolls back up, then to the end again, which asks for the next page. */
    private void scrollAgain(ListView list) {
        list.setSelection(0);
        shadowOf(getMainLooper()).idle();
        scrollToEnd(list);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private ExpandableListView genres() {
        final ExpandableListView genres = activity.findViewById(R.id.expandableListView_category);
        // The adapter only appears once the genres reply has been handled.
        assertTrue(runUntil(() -> genres.getExpandableListAdapter() != null));
        return genres;
    }

    private void chooseTop40(ExpandableListView genres) {
        // Clicks the label of group 0, child 1, Top 40, whose list holds 10 stations.
        genres.getExpandableListAdapter().getChildView(0, 1, false, null, genres).findViewById(R.id.lblListItem).performClick();
    }

    @Test
    public void aPageThatFailsOrCantBeUsedStopsItsSpinnerAndIsAskedForAgain() throws Exception {
        // The app's own lists, then their copies under com.calteto.online.
        for (Fragment copy : new Fragment[]{null, new com.calteto.online.fragment.AllStationFragment()}) {
            // Each pass restarts the directory, because the previous pass left Host answering with
            // bad bodies.
            Host.startDirectory();
            if (copy != null) show(copy);
            final ListView list = activity.findViewById(R.id.listView_station);
            assertTrue(runUntil(() -> rows(list) == 50));
            // The toast count before the failure, so the wait looks for a new toast rather than
            // any.
            final int toasts = ShadowToast.shownToastCount();
            // A 500 reply must toast the server message and hide the list's paging footer.
            Host.answerEveryRequestWith("{\"response\":{\"statusCode\":500,\"statusText\":\"Server error\"}}");
            scrollAgain(list);
            assertTrue(runUntil(() -> ShadowToast.shownToastCount() > toasts));
            assertEquals(activity.getString(R.string.message_error_server), ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, Host.footer(list).getVisibility());
            // With the directory working again, the same scroll fetches page two, so the failed
            // page was not taken as loaded.
            Host.startDirectory();
            scrollAgain(list);
            assertTrue(runUntil(() -> rows(list) == 60));

            // An HTML body can't be parsed. The refresh must still end its spinner and leave the
            // 60 rows as they were.
            Host.answerEveryRequestWith("<html>");
            list.setSelection(0);
            shadowOf(getMainLooper()).idle();
            final SwipeRefreshLayout swipe = activity.findViewById(R.id.station_swipe_refresh);
            pull(swipe);
            assertTrue(runUntil(() -> !swipe.isRefreshing()));
            assertEquals(60, rows(list));
        }
        for (Fragment copy : new Fragment[]{null, new com.calteto.online.fragment.CategoryStationFragment()}) {
            Host.startDirectory();
            if (copy != null) show(copy);
            else click(R.id.tab_category_station);
            ExpandableListView genres = genres();
            chooseTop40(genres);
            final ListView stations = activity.findViewById(R.id.listView_station);
            assertTrue(runUntil(() -> rows(stations) == 10));
            // An unparsable reply for page two must hide the footer of the category's station
            // list.
            Host.answerEveryRequestWith("<html>");
            scrollAgain(stations);
            assertTrue(runUntil(() -> Host.footer(stations).getVisibility() == View.GONE));

            // Back returns to the genres. Choosing Top 40 again with every request failing must
            // end the category spinner and show the empty layout.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            Host.answerEveryRequestWith("{\"response\":{\"statusCode\":500,\"statusText\":\"Server error\"}}");
            chooseTop40(genres);
            assertTrue(runUntil(() -> activity.findViewById(R.id.progressBar_category).getVisibility() == View.GONE));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.ln_empty_list).getVisibility());
        }
    }

    @Test
    public void comingBackShowsTheListOnceAndAReplyAfterLeavingIsDropped() throws Exception {
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        final AtomicInteger answered = new AtomicInteger();
        // Counts every CacheRequest that finishes on the app's shared queue, so a reply can be
        // awaited even after its list is gone.
        queue.addRequestFinishedListener((RequestQueue.RequestFinishedListener<NetworkResponse>) request -> {
            if (request instanceof CacheRequest) answered.incrementAndGet();
        });
        Fragment copy = new com.calteto.online.fragment.AllStationFragment();
        for (Fragment shown : new Fragment[]{null, copy}) {
            Host.startDirectory();
            if (shown != null) show(shown);
            final ListView list = activity.findViewById(R.id.listView_station);
            assertTrue(runUntil(() -> rows(list) == 50));
            scrollToEnd(list);
            assertTrue(runUntil(() -> rows(list) == 60));
            // Leaving for favourites and coming back must show the first page once, 50 rows, not
            // the 60 loaded before.
            click(R.id.tab_favorite_station);
            if (shown != null) show(shown);
            else click(R.id.tab_all_station);
            final ListView again = activity.findViewById(R.id.listView_station);
            assertTrue(runUntil(() -> rows(again) == 50));

            // The user leaves while a refresh is on its way, and its failure comes after.
            again.setSelection(0);
            shadowOf(getMainLooper()).idle();
            // Every request now fails with status 500. The counter is reset so the wait below only
            // sees this reply.
            Host.answerEveryRequest(500, "", 500);
            answered.set(0);
            pull(activity.findViewById(R.id.station_swipe_refresh));
            // The tab is left before the failure arrives. The test waits until that reply has been
            // handled, with the list it was meant for already gone.
            click(R.id.tab_favorite_station);
            assertTrue(runUntil(() -> answered.get() == 1));
        }
        for (Fragment shown : new Fragment[]{null, new com.calteto.online.fragment.CategoryStationFragment()}) {
            Host.startDirectory();
            if (shown != null) show(shown);
            else click(R.id.tab_category_station);
            ExpandableListView genres = genres();
            Host.answerEveryRequest(500, "", 500);
            answered.set(0);
            // The same holds for a category's stations: the genre is chosen and left before its
            // failing reply comes back.
            chooseTop40(genres);
            click(R.id.tab_favorite_station);
            assertTrue(runUntil(() -> answered.get() == 1));
        }
    }

    @Test
    public void aRecycledRowShowsNoTextOfItsEarlierStation() {
        ListView list = activity.findViewById(R.id.listView_station);
        ArrayList<Station> stations = new ArrayList<>();
        stations.add(station(1, "First Radio"));
        stations.get(0).setGenre("Pop");
        stations.add(station(2, ""));
        BaseAdapter[] adapters = {new StationListAdapter(activity, stations, null),
                new com.calteto.online.adapter.StationListAdapter(activity, stations, null)};
        for (BaseAdapter adapter : adapters) {
            // Row 0 is filled with "First Radio" and "Pop", then handed back for station 2, which
            // has an empty name and no genre. The adapter must reuse the view it is given and
            // clear both texts.
            View row = adapter.getView(0, null, list);
            assertEquals("First Radio", text(row, R.id.tv_station_name));
            assertEquals(row, adapter.getView(1, row, list));
            assertEquals("", text(row, R.id.tv_station_name));
            assertEquals("", text(row, R.id.tv_station_category));
        }
    }

    /**
     * Sets only id and name; every other field keeps Station's defaults.
     */
    private static Station station(int id, String name) {
        Station station = new Station();
        station.setId(id);
        station.setName(name);
        return station;
    }
}
