/*
 * Drives MainActivity end to end. Tapping rows of the station list starts playback in
 * MediaPlayerService, and the tests follow the player panel's status text, the broadcasts sent,
 * notification 101 and its big view, and the stored live station. Every test starts the directory
 * through Host before it runs and stops it afterwards. The teardown also destroys Host.service
 * when there is one, so no service outlives its test. launch() must run before any helper that
 * reads views, since it sets activity. Host.runUntil is used to wait for conditions that only
 * become true after asynchronous work.
 */
package com.dormelin.app;

import static android.os.Looper.getMainLooper;
import static com.dormelin.app.Host.rows;
import static com.dormelin.app.Host.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dormelin.app.activities.MainActivity;
import com.dormelin.app.model.Station;
import com.dormelin.app.receiver.MediaPlayerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Playing a station from the lists: the player panel, MediaPlayerService and its notification.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        Host.startDirectory();
    }

    @After
    public void stop() {
        Host.stopDirectory();
        // As the system does when the app is gone.
        if (Host.service != null) Host.service.destroy();
    }

    /**
     * The given streams go to Host.device before the activity is built.
     * aFailingStreamFallsBackAndAllFailingShowsTheError passes the two port-8000 URLs and expects
     * the port-8001 one to play, so these are streams meant to fail.
     */
    private void launch(String... deadStreams) {
        Host.device(deadStreams);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the row of the shown list, once its first page is there. */
    private void tapStation(int row) {
        final ListView list = activity.findViewById(R.id.listView_station);
        // Waits both for the adapter to hold more than row items and for that many child views to
        // exist, because getChildAt only returns views already laid out.
        assertTrue(runUntil(() -> rows(list) > row && list.getChildCount() > row));
        list.getChildAt(row).performClick();
    }

    private String status() {
        return text(R.id.tv_player_status);
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when notification 101 is not posted. The tests rely on that after an error
        // and after the activity is destroyed while stopped.
        return shadowOf(manager).getNotification(101);
    }

    /** The notification's big view, as the system shows it. */
    private View notificationView() {
        // Inflates the RemoteViews into a throwaway FrameLayout so its TextViews can be read like
        // ordinary views.
        return notification().bigContentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(activity));
    }

    /**
     * The system's part when a button of the notification is tapped: its PendingIntent's broadcast.
     * (Robolectric keeps the service's one Intent object for all three PendingIntents, so it can't
     * tell the buttons apart.)
     */
    private void tapNotification(String action) {
        Context app = RuntimeEnvironment.getApplication();
        // The intent names the receiver class and carries only the action, so the action string
        // alone decides which button counts as tapped.
        app.sendBroadcast(new Intent(app, MediaPlayerService.NotificationRadioReceiver.class).setAction(action));
    }

    /**
     * Every action the application has broadcast so far, in sending order, so tests can compare
     * positions.
     */
    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void tappingStationsPlaysThemInTheService() {
        launch();
        // Row 0 is station 1001, "Urban Radio". Tapping it opens the panel, moves from buffering
        // to Playing, and stores the station as the live station in JSON.
        tapStation(0);
        assertTrue(activity.checkPlayerStatus());
        assertEquals("Urban Radio", text(R.id.tv_player_station_name));
        assertTrue(runUntil(() -> status().equals("Playing")));
        List<String> actions = broadcasts();
        assertTrue(actions.indexOf("BUFFERING_RADIO") < actions.indexOf("PLAYING_RADIO"));
        assertEquals("Playing", notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Urban Radio", ((TextView) notificationView().findViewById(R.id.tv_station_name)).getText().toString());
        Station live = new com.google.gson.Gson().fromJson(com.dormelin.app.utils.PreferencesManager.getStoredLiveStation(activity), Station.class);
        assertEquals(1001, live.getId());

        // Row 1 switches the service through the PlayRadio broadcast. The wait needs both the
        // notification's name and the status, as the two update separately.
        tapStation(1);
        assertTrue(runUntil(() -> "Sunrise Sound".equals(((TextView) notificationView().findViewById(R.id.tv_station_name)).getText().toString())
                && status().equals("Playing")));
        assertEquals("Sunrise Sound", text(R.id.tv_player_station_name));
        assertTrue(broadcasts().contains("com.dormelin.app.audioplayer.PlayRadio"));
    }

    @Test
    public void aFailingStreamFallsBackAndAllFailingShowsTheError() {
        launch("http://streams.example.com:8000/1001/live", "http://streams.example.com:8000/1002/live");
        tapStation(0);
        // Station 1001 passes its failing port-8000 stream and plays from port 8001.
        assertTrue(runUntil(() -> status().equals("Playing")));
        MediaPlayer playing = Host.players.get(Host.players.size() - 1);
        assertEquals(DataSource.toDataSource("http://streams.example.com:8001/1001/live"), shadowOf(playing).getDataSource());
        assertTrue(playing.isPlaying());

        // The second row's streams all fail: the panel shows the error text, ERROR_RADIO is
        // broadcast and the notification is removed.
        tapStation(1);
        assertTrue(runUntil(() -> status().equals(activity.getString(R.string.message_error_radio))));
        assertTrue(broadcasts().contains("ERROR_RADIO"));
        assertNull(notification());

        // Without the directory, the playlist can't be had.
        Host.stopDirectory();
        tapStation(2);
        // The failure shows up as the network error toast, and the status reads Stopped.
        assertTrue(runUntil(() -> activity.getString(R.string.message_error_network).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("Stopped", status());
    }

    @Test
    public void notificationStopPlayAndFavourite() {
        launch();
        tapStation(0);
        assertTrue(runUntil(() -> status().equals("Playing")));
        // The favourites tab starts empty. It reuses listView_station, so favourites keeps
        // pointing at it through the later steps.
        activity.findViewById(R.id.tab_favorite_station).performClick();
        shadowOf(getMainLooper()).idle();
        final ListView favourites = activity.findViewById(R.id.listView_station);
        assertEquals(0, rows(favourites));

        // The notification buttons are imitated by action name: "Stop", "Playing" and "favorite".
        tapNotification("Stop");
        assertTrue(runUntil(() -> status().equals("Stopped")));
        assertEquals("Stopped", notification().extras.getString(Notification.EXTRA_TEXT));
        tapNotification("Playing");
        assertTrue(runUntil(() -> status().equals("Playing")));

        // "favorite" toggles station 1001 in the database, and the open favourites list picks up
        // the change without a pull.
        tapNotification("favorite");
        assertTrue(runUntil(() -> rows(favourites) == 1));
        assertEquals("Added to favorite", ShadowToast.getTextOfLatestToast());
        Station favourite = (Station) favourites.getAdapter().getItem(0);
        assertEquals(1001, favourite.getId());
        // The stored favourite keeps its media type, audio/mpeg, and tapping the row plays it.
        assertEquals("audio/mpeg", favourite.getMt());
        tapStation(0);
        assertTrue(runUntil(() -> status().equals("Playing")));

        // The second toggle removes the station that is now playing.
        tapNotification("favorite");
        assertTrue(runUntil(() -> rows(favourites) == 0));
        assertEquals("Removed from favorite", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void panelStopsPlaysAndCloses() {
        launch();
        tapStation(0);
        assertTrue(runUntil(() -> status().equals("Playing")));
        // The panel's play button toggles between Stopped and Playing.
        activity.findViewById(R.id.iv_player_play).performClick();
        assertTrue(runUntil(() -> status().equals("Stopped")));
        activity.findViewById(R.id.iv_player_play).performClick();
        assertTrue(runUntil(() -> status().equals("Playing")));

        // Closing hides the panel but leaves the last player playing.
        activity.findViewById(R.id.btn_player_close).performClick();
        assertFalse(activity.checkPlayerStatus());
        assertTrue(Host.players.get(Host.players.size() - 1).isPlaying());

        // Closing the app with the radio stopped takes the notification away.
        tapStation(0);
        assertTrue(runUntil(() -> status().equals("Playing")));
        activity.findViewById(R.id.iv_player_play).performClick();
        assertTrue(runUntil(() -> status().equals("Stopped")));
        // Pausing, stopping and destroying the activity with playback stopped must cancel
        // notification 101. The idle lets posted work run first.
        controller.pause().stop().destroy();
        shadowOf(getMainLooper()).idle();
        assertNull(notification());
    }

    @Test
    public void backOnCategoryStationsClosesThePlayerFirst() {
        launch();
        activity.findViewById(R.id.tab_category_station).performClick();
        shadowOf(getMainLooper()).idle();
        final android.widget.ExpandableListView genres = activity.findViewById(R.id.expandableListView_category);
        assertTrue(runUntil(() -> genres.getExpandableListAdapter() != null));
        // Clicks the name view of genre group 2 and plays its first station, so the list on screen
        // is a category's stations.
        genres.getExpandableListAdapter().getGroupView(2, false, null, genres).findViewById(R.id.tv_category_name).performClick();
        tapStation(0);
        assertTrue(runUntil(() -> status().equals("Playing")));

        android.widget.ViewFlipper flipper = activity.findViewById(R.id.viewFlipper);
        // The first Back only closes the player and keeps the flipper on the station list (child
        // 1). The second Back returns to the genres (child 0).
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.checkPlayerStatus());
        assertEquals(1, flipper.getDisplayedChild());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, flipper.getDisplayedChild());
    }
}
