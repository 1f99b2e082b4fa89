/*
 * Robolectric tests that play the first station of the list, then drive each interruption through
 * a shadowed system service or a broadcast and check the player panel's status text and the
 * MediaPlayer. Host.runUntil steps the main looper in 10 ms slices, hands started service intents
 * to MediaPlayerService and polls for up to five seconds of real time, so each assertion waits for
 * asynchronous state changes rather than reading them at once.
 */
package com.dormelin.app;

import static android.os.Looper.getMainLooper;
import static com.dormelin.app.Host.rows;
import static com.dormelin.app.Host.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.dormelin.app.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

/**
 * The device's interruptions reach the playing radio: audio focus, calls, headphones, network.
 */
@RunWith(RobolectricTestRunner.class)
public class InterruptionsTest {
    private MainActivity activity;
    private MediaPlayer player;

    /**
     * Every test starts from the same point: directory served locally, no dead streams, first row
     * clicked and the status reading Playing.
     */
    @Before
    public void playAStation() throws Exception {
        Host.startDirectory();
        Host.device();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.listView_station);
        // Waits for both adapter rows and laid-out children, since performClick needs a real row
        // view.
        assertTrue(runUntil(() -> rows(list) > 0 && list.getChildCount() > 0));
        list.getChildAt(0).performClick();
        assertTrue(runUntil(() -> status().equals("Playing")));
        // Host.players collects every MediaPlayer in creation order, so the last one belongs to
        // the station just started.
        player = Host.players.get(Host.players.size() - 1);
    }

    @After
    public void stop() {
        Host.stopDirectory();
        // As the system does when the app is gone.
        if (Host.service != null) Host.service.destroy();
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.tv_player_status)).getText().toString();
    }

    private void focus(int change) {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Calls the app's most recent focus listener directly, as the system would on a focus
        // change.
        shadowOf(audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(change);
    }

    @Test
    public void losingAudioFocusPausesThenStopsAfterTwoMinutes() {
        focus(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(runUntil(() -> status().equals("Paused")));
        assertTrue(!player.isPlaying());
        // Advances the main looper's virtual clock by two minutes, so a stop timed from the pause
        // can fire without real waiting.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(runUntil(() -> status().equals("Stopped")));
    }

    @Test
    public void shortLossAndDuckingComeBackOnGain() {
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(runUntil(() -> status().equals("Paused")));
        focus(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(runUntil(() -> status().equals("Playing")));
        assertTrue(player.isPlaying());

        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking must set the left volume to 0.1 while playback continues; gain restores 1.0.
        assertEquals(0.1f, shadowOf(player).getLeftVolume(), 0.001f);
        assertTrue(player.isPlaying());
        focus(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, shadowOf(player).getLeftVolume(), 0.001f);
    }

    @Test
    public void callsNetworkAndHeadphonesPauseAndResume() {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(runUntil(() -> status().equals("Paused")));
        // Going offhook then idle mirrors an answered call ending; only the idle state is expected
        // to resume.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(runUntil(() -> status().equals("Playing")));

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app is expected to pause and to broadcast the
        // CONNECTIVITY_LOST action.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(runUntil(() -> status().equals("Paused")));
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> "CONNECTIVITY_LOST".equals(intent.getAction())));
        // A connected Wi-Fi network should resume playback and bring the CONNECTIVITY_DISPO
        // broadcast.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(runUntil(() -> status().equals("Playing")));
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> "CONNECTIVITY_DISPO".equals(intent.getAction())));

        // Headphones unplugged: the noisy broadcast must pause the player itself, not only the
        // label.
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertTrue(runUntil(() -> status().equals("Paused")));
        assertTrue(!player.isPlaying());
    }
}
