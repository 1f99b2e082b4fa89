/*
 * Runs the main screen: three tab views swap a fragment container between the all, category and
 * favourite station lists, and a bottom player panel shows the chosen station. openPlayerStation
 * fetches the station's playlist over Volley, keeps its stream lines and either broadcasts them to
 * an already bound MediaPlayerService or starts and binds the service with them. The service's
 * status broadcasts come back through radioStatusReceiver into showStatus, which sets
 * isRadioPlaying and so decides whether the panel's button stops or restarts playback.
 */
package com.dormelin.app.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dormelin.app.AppController;
import com.dormelin.app.R;
import com.dormelin.app.fragment.AllStationFragment;
import com.dormelin.app.fragment.CategoryStationFragment;
import com.dormelin.app.fragment.FavoriteStationFragment;
import com.dormelin.app.model.Station;
import com.dormelin.app.receiver.MediaPlayerService;
import com.dormelin.app.utils.AppFunction;
import com.dormelin.app.utils.Constants;
import com.dormelin.app.utils.PreferencesManager;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Hosts the three station lists as tabs and the player panel, and hands the chosen station's
 * streams to MediaPlayerService.
 */
public class MainActivity extends Activity {
    /**
     * One instance per tab, created with the activity and reused on every switch; the array order
     * matches tabViews and the indices passed to selectTab.
     */
    private final Fragment[] tabFragments = {new AllStationFragment(), new CategoryStationFragment(), new FavoriteStationFragment()};
    private TextView[] tabViews;
    private LinearLayout playerLayout;
    private TextView playerNameTextView;
    private TextView playerCategoryTextView;
    private TextView playerStatusTextView;
    private ImageView playerPlayView;
    private Station playerStation;
    /**
     * True while the radio plays or buffers, so the panel's control stops it.
     */
    private boolean isRadioPlaying = false;
    /**
     * Set only from the connection callbacks, which arrive after bindService returns, so a request
     * made before the first connect still takes the start-and-bind path.
     */
    private boolean isServiceBound = false;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            isServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            isServiceBound = false;
        }
    };

    private BroadcastReceiver radioStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions outside these five are ignored; playing and buffering count as active so the
            // button shows stop, the other three show start.
            switch (intent.getAction()) {
                case Constants.ACTION_BROADCAST_PLAYING_RADIO:
                    showStatus(R.string.message_playing, true);
                    break;
                case Constants.ACTION_BROADCAST_BUFFERING_RADIO:
                    showStatus(R.string.message_buffering, true);
                    break;
                case Constants.ACTION_BROADCAST_PAUSED_RADIO:
                    showStatus(R.string.message_paused, false);
                    break;
                case Constants.ACTION_BROADCAST_STOPPED_RADIO:
                    showStatus(R.string.message_stopped, false);
                    break;
                case Constants.ACTION_BROADCAST_ERROR_RADIO:
                    showStatus(R.string.message_error_radio, false);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tabViews = new TextView[]{(TextView) findViewById(R.id.tab_all_station),
                (TextView) findViewById(R.id.tab_category_station), (TextView) findViewById(R.id.tab_favorite_station)};
        for (int i = 0; i < tabViews.length; i++) {
            // Copied into a final local because the anonymous listener cannot capture the changing
            // loop variable.
            final int index = i;
            tabViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectTab(index);
                }
            });
        }

        playerLayout = (LinearLayout) findViewById(R.id.layout_player);
        playerNameTextView = (TextView) findViewById(R.id.tv_player_station_name);
        playerCategoryTextView = (TextView) findViewById(R.id.tv_player_station_category);
        playerStatusTextView = (TextView) findViewById(R.id.tv_player_status);
        playerPlayView = (ImageView) findViewById(R.id.iv_player_play);
        playerPlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A stop broadcast leaves the station shown; any inactive state, including paused
                // or error, fetches the playlist again from scratch rather than resuming.
                if (isRadioPlaying) {
                    sendBroadcast(new Intent("com.dormelin.app.audioplayer.StopRadio"));
                } else {
                    openPlayerStation(playerStation);
                }
            }
        });
        findViewById(R.id.btn_player_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hidePlayer();
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.ACTION_BROADCAST_PLAYING_RADIO);
        filter.addAction(Constants.ACTION_BROADCAST_BUFFERING_RADIO);
        filter.addAction(Constants.ACTION_BROADCAST_PAUSED_RADIO);
        filter.addAction(Constants.ACTION_BROADCAST_STOPPED_RADIO);
        filter.addAction(Constants.ACTION_BROADCAST_ERROR_RADIO);
        // Registered before any station can be opened, and unregistered in onDestroy.
        registerReceiver(radioStatusReceiver, filter);

        // The first tab is shown on every create.
        selectTab(0);
    }

    private void selectTab(int index) {
        for (int i = 0; i < tabViews.length; i++) {
            // Exactly one tab view is marked selected, the one whose index matches.
            tabViews[i].setSelected(i == index);
        }
        // replace removes whatever fragment is in the container, so only the chosen list is
        // attached.
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, tabFragments[index]).commit();
    }

    private void showStatus(int message, boolean playing) {
        // The only place that changes isRadioPlaying, keeping the flag, the status text and the
        // button icon in step.
        isRadioPlaying = playing;
        playerStatusTextView.setText(message);
        playerPlayView.setImageResource(playing ? R.drawable.ic_stop : R.drawable.ic_start);
    }

    /**
     * Shows the player with the station, keeps it as the last live station and plays its streams.
     */
    public void openPlayerStation(final Station station) {
        playerStation = station;
        // The name is lowercased and its &amp; entities turned into & before capsFirst, so "ROCK
        // &amp; POP" is passed on as "rock & pop".
        playerNameTextView.setText(AppFunction.capsFirst(station.getName().toLowerCase().replace("&amp;", "&")));
        playerCategoryTextView.setText(AppFunction.getGenresStation(station));
        // Shows buffering at once, before the playlist arrives, so the button already acts as
        // stop.
        showStatus(R.string.message_buffering, true);
        playerLayout.setVisibility(View.VISIBLE);
        // Saved as Gson JSON, whose keys follow Station's field names, before the request is sent,
        // so the station is kept even if the playlist fails.
        PreferencesManager.setStoredLiveStation(this, new Gson().toJson(station));

        StringRequest playlistRequest = new StringRequest(Request.Method.GET,
                "http://yp.shoutcast.com/sbin/tunein-station.m3u?id=" + station.getId(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Every line of the playlist that is not blank or a comment is a stream.
                        ArrayList<String> streams = new ArrayList<>();
                        // Lines may end in \n or \r\n; for "#EXTM3U\r\ns1\n\ns2" the list becomes
                        // [s1, s2], and an empty playlist still reaches the service with no
                        // streams.
                        for (String line : response.split("\\r?\\n")) {
                            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                                streams.add(line.trim());
                            }
                        }
                        // A bound service takes the new streams by the PlayRadio broadcast;
                        // otherwise the streams travel in the start intent.
                        if (isServiceBound) {
                            Intent playIntent = new Intent("com.dormelin.app.audioplayer.PlayRadio");
                            playIntent.putStringArrayListExtra("streams", streams);
                            sendBroadcast(playIntent);
                        } else {
                            Intent serviceIntent = new Intent(MainActivity.this, MediaPlayerService.class);
                            serviceIntent.putStringArrayListExtra("streams", streams);
                            // Starting keeps the service running apart from this activity's
                            // binding, which onDestroy drops; binding then sets isServiceBound
                            // through serviceConnection.
                            startService(serviceIntent);
                            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(MainActivity.this, AppFunction.getErrorRequest(error, MainActivity.this), Toast.LENGTH_LONG).show();
                // Resets the panel to stopped so the button offers play again.
                showStatus(R.string.message_stopped, false);
            }
        });
        // Queued on the app-wide Volley queue; the listeners run later on the main thread.
        AppController.getInstance().addToRequestQueue(playlistRequest);
    }

    /**
     * True while the player panel is visible, whatever the radio's state.
     */
    public boolean checkPlayerStatus() {
        return playerLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Hides the panel; the radio goes on playing.
     */
    public void hidePlayer() {
        playerLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(radioStatusReceiver);
        // Unbinds only when bound, since unbindService throws for a connection that is not
        // registered.
        if (isServiceBound) {
            unbindService(serviceConnection);
            isServiceBound = false;
        }
        // Sends the notification cancel action only when neither playing nor buffering; while
        // active, the started service is left to run after this screen closes.
        if (!isRadioPlaying) {
            sendBroadcast(new Intent("com.dormelin.app.notification.cancel"));
        }
        super.onDestroy();
    }
}
