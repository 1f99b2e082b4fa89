/*
 * Runs each playback service class in SERVICES under Robolectric and checks its stream lists,
 * fallback from a failing stream, broadcasts from its own app and from another package, audio
 * focus changes, and the release of players and phone-state listeners. Each test loops over both
 * classes, clearing the shared Host.players list first wherever it counts players. Services are
 * started by start(), which passes the streams as the "streams" extra. They are steered by send(),
 * which broadcasts the class's own action names and drains the main looper so the receivers have
 * run before anything is asserted.
 */
package com.dormelin.app;

import static android.os.Looper.getMainLooper;
import static com.dormelin.app.Host.players;
import static com.dormelin.app.Host.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;

import com.dormelin.app.model.Station;
import com.dormelin.app.utils.PreferencesManager;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The playback service as the system and the app drive it, in the app's MediaPlayerService and in
 * its copy under com.calteto.online.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServicesTest {
    /**
     * Passed to Host.device in device(). When it is listed before LIVE, the tests expect the
     * service to leave it and play the next stream. It differs from LIVE only in the port.
     */
    private static final String DEAD = "http://streams.example.com:8000/1001/live";
    private static final String LIVE = "http://streams.example.com:8001/1001/live";
    /**
     * Made to throw an IOException when set as a data source, through
     * ShadowMediaPlayer.addException in whatCantBePlayedLeavesTheServiceRunning.
     */
    private static final String UNREACHABLE = "http://streams.example.com:8000/1002/live";
    /**
     * Every test body runs once per class here. The two classes sit in different packages, so they
     * answer to different action prefixes (see send).
     */
    private static final List<Class<? extends Service>> SERVICES = Arrays.asList(
            com.dormelin.app.receiver.MediaPlayerService.class, com.calteto.online.receiver.MediaPlayerService.class);
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void device() {
        // Stores station 1001 as JSON, the form PlayerTest reads back with Gson, so each service
        // starts with a live station on record.
        Host.device(DEAD);
        Station station = new Station();
        station.setId(1001);
        station.setName("Urban Radio");
        PreferencesManager.setStoredLiveStation(app, new Gson().toJson(station));
    }

    /**
     * Builds, creates and starts the service with flags 0 and startId 1. With no streams the
     * intent carries no "streams" extra at all, which is how
     * whatCantBePlayedLeavesTheServiceRunning imitates a restart by the system.
     */
    private ServiceController<? extends Service> start(Class<? extends Service> service, String... streams) {
        Intent intent = new Intent(app, service);
        if (streams.length > 0) intent.putStringArrayListExtra("streams", new ArrayList<>(Arrays.asList(streams)));
        return Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    /** A broadcast of the service's own actions, with streams when some are given. */
    private void send(Context from, Class<?> service, String action, String... streams) {
        // The prefix follows the service's package, so the receivers of either class only see
        // actions built for them. Actions such as ".audioplayer.PlayRadio" are appended to it.
        String prefix = service.getName().startsWith("com.dormelin") ? "com.dormelin.app" : "com.calteto.online";
        Intent intent = new Intent(prefix + action);
        if (streams.length > 0) intent.putStringArrayListExtra("streams", new ArrayList<>(Arrays.asList(streams)));
        from.sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, so idling it runs the receivers before the
        // caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    private MediaPlayer lastPlayer() {
        // Needs at least one player. On an empty list the index is -1 and get throws.
        return players.get(players.size() - 1);
    }

    private void focus(int change) {
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Calls the listener of the most recent focus request directly, as the system would on a
        // focus change. It fails if the service has not requested focus yet.
        shadowOf(audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(change);
    }

    private int callListeners(Service service) {
        TelephonyManager telephony = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
        // Reads the shadow TelephonyManager's private phoneStateRegistrations map through
        // reflection. Its size is the number of phone-state listeners the service still has
        // registered.
        return ReflectionHelpers.<Map<?, ?>>getField(shadowOf(telephony), "phoneStateRegistrations").size();
    }

    @Test
    public void switchingStreamsReleasesTheOldPlayersAndListeners() {
        for (Class<? extends Service> type : SERVICES) {
            players.clear();
            // DEAD then LIVE gives two players, the second one playing. A PlayRadio with LIVE then
            // makes a third. The second must be released (END), and exactly one call listener must
            // remain, so a switch unregisters what the previous player registered.
            ServiceController<? extends Service> service = start(type, DEAD, LIVE);
            assertTrue(runUntil(() -> players.size() == 2 && lastPlayer().isPlaying()));
            send(app, type, ".audioplayer.PlayRadio", LIVE);
            assertTrue(runUntil(() -> players.size() == 3 && lastPlayer().isPlaying()));
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
            assertEquals(1, callListeners(service.get()));

            // Destroying must release the playing player too and leave no call listener.
            service.destroy();
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(lastPlayer()).getState());
            assertEquals(0, callListeners(service.get()));
        }
    }

    @Test
    public void whatCantBePlayedLeavesTheServiceRunning() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(UNREACHABLE), new IOException("unreachable"));
        for (Class<? extends Service> type : SERVICES) {
            players.clear();
            // Restarted by the system, without streams.
            ServiceController<? extends Service> service = start(type);
            // With no streams and focus lost for ducking, a PlayRadio without streams has nothing
            // to play. The service stops itself and creates no player.
            focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
            send(app, type, ".audioplayer.PlayRadio");
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            assertEquals(0, players.size());
            // The receiver still answers after stopSelf, because the controller keeps the service
            // object until destroy, and a PlayRadio with streams plays.
            send(app, type, ".audioplayer.PlayRadio", LIVE);
            assertTrue(runUntil(() -> players.size() == 1 && lastPlayer().isPlaying()));
            service.destroy();

            // A stream whose data source throws leaves its player not playing and the service
            // stopped by itself; the exception does not escape start().
            service = start(type, UNREACHABLE);
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            assertFalse(lastPlayer().isPlaying());
            service.destroy();
        }
    }

    @Test
    public void duckingThenGainingFocusPlaysAtFullVolumeAgain() {
        for (Class<? extends Service> type : SERVICES) {
            ServiceController<? extends Service> service = start(type, LIVE);
            assertTrue(runUntil(() -> lastPlayer().isPlaying()));
            // Ducking lowers the left volume to 0.1, and regaining focus restores 1.0 without
            // pausing. The delta of 0.001 absorbs float rounding.
            focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
            assertEquals(0.1f, shadowOf(lastPlayer()).getLeftVolume(), 0.001f);
            focus(AudioManager.AUDIOFOCUS_GAIN);
            assertEquals(1.0f, shadowOf(lastPlayer()).getLeftVolume(), 0.001f);
            assertTrue(lastPlayer().isPlaying());
            service.destroy();
        }
    }

    @Test
    public void anotherAppCantDriveThePlayer() throws Exception {
        // A second installed package, whose context sends broadcasts under its own package name.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(app.getPackageManager()).installPackage(other);
        Context otherApp = app.createPackageContext(other.packageName, 0);
        for (Class<? extends Service> type : SERVICES) {
            players.clear();
            ServiceController<? extends Service> service = start(type, LIVE);
            assertTrue(runUntil(() -> lastPlayer().isPlaying()));
            // Stop, play with a foreign URL, and a connectivity broadcast from the other package
            // must neither add a player nor stop the one playing.
            send(otherApp, type, ".audioplayer.StopRadio");
            send(otherApp, type, ".audioplayer.PlayRadio", "http://elsewhere.example.com/live");
            // This action has no prefix, so it is sent outside send() and the looper is drained by
            // hand.
            otherApp.sendBroadcast(new Intent("CONNECTIVITY_CHANGE"));
            shadowOf(getMainLooper()).idle();
            assertEquals(1, players.size());
            assertTrue(lastPlayer().isPlaying());

            // The same StopRadio sent from the app itself does stop playback.
            send(app, type, ".audioplayer.StopRadio");
            assertFalse(lastPlayer().isPlaying());
            service.destroy();
        }
    }
}
