/*
 * Streams an internet radio station inside an Android service and mirrors its state in a custom
 * foreground notification. A list of stream URLs arrives through the start intent or a PlayRadio
 * broadcast. initMediaPlayer prepares the URL at playingStream asynchronously, and onError moves
 * on to the next URL. Audio focus changes, phone calls, headphone unplugging and an app-level
 * connectivity broadcast pause, resume or stop playback. Each state change goes through
 * displayCustomNotification, which also broadcasts a status action for other components. Player
 * state, the station, the database handler and the instance itself are static so the nested
 * NotificationRadioReceiver can act on the running service.
 */
package com.calteto.online.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dormelin.app.R;
import com.dormelin.app.activities.MainActivity;
import com.dormelin.app.helper.DatabaseHandler;
import com.dormelin.app.model.Station;
import com.dormelin.app.utils.AppFunction;
import com.dormelin.app.utils.Constants;
import com.dormelin.app.utils.Debug;
import com.dormelin.app.utils.PreferencesManager;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Implements every player callback itself, so each new MediaPlayer created by initMediaPlayer
 * reports back to this one object after its listeners are attached.
 */
public class MediaPlayerService extends Service implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnBufferingUpdateListener,
        AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = "MediaPlayerService";

    // Binder given to clients
    private final IBinder iBinder = new LocalBinder();

    /**
     * Assigned in onCreate and null before that; it is static because NotificationRadioReceiver
     * holds no reference to the service and reaches it only through getThis and this field.
     */
    private static MediaPlayerService mThis;
    // Picasso holds its targets weakly, so the notification's logo target is kept here
    private Target target;
    // MediaPlayer instance
    private MediaPlayer mediaPlayer;

    /**
     * Created in onCreate with the service as context; static for the same reason as mThis, since
     * NotificationRadioReceiver reads and toggles favorites through it.
     */
    private static DatabaseHandler db;

    private static MediaPlayerService getThis() {
        return mThis;
    }

    private AudioManager audioManager;
    /**
     * These three flags drive every control path: stopPlaying and pausePlaying touch the player
     * only while isPrepared is true, and resumePlaying starts it only while isPaused is true.
     */
    private static boolean isPlaying = false;
    private static boolean isPrepared = false;
    private static boolean isPaused = false;

    /**
     * Starts as an empty Station and is replaced by parsing the stored JSON in onStartCommand and
     * in playRadio; its name, id and logo fill the notification.
     */
    private static Station currentStation = new Station();
    /**
     * startForeground, notify and cancel all use this one id, so each call updates or removes the
     * same notification.
     */
    private static final int NOTIFICATION_ID = 101;

    /**
     * Built once per onStartCommand by initCustomNotification; displayCustomNotification changes
     * this builder and both RemoteViews in place and then rebuilds from them.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    private RemoteViews remoteContentViews;
    private RemoteViews remoteBigContentViews;

    private PendingIntent playerActivityIntent;

    /**
     * Button actions for the notification; each is a broadcast to NotificationRadioReceiver that
     * differs from the others only by its action string.
     */
    private PendingIntent pendingIntentPlay;
    private PendingIntent pendingIntentStop;
    private PendingIntent pendingIntentFavorite;


    private PhoneStateListener phoneStateListener;
    private TelephonyManager telephonyManager;
    /**
     * Set only while a call paused an existing player, so an idle call state resumes only playback
     * that a call interrupted.
     */
    private boolean ongoingCall = false;
    /**
     * Created together with the service instance, so the delayed stop it runs executes on the
     * thread that created the service.
     */
    private Handler mHandler = new Handler();

    /**
     * Fallback list of URLs for one station; playingStream indexes it, onError advances the index
     * and onPrepared and playRadio reset it to 0.
     */
    private ArrayList<String> streams;
    private int playingStream = 0;

    // Stops playback after a prolonged loss of audio focus
    private Runnable mDelayedStopRunnable = new Runnable() {
        @Override
        public void run() {
            stopPlaying();
        }
    };
    /**
     * Static accessors so the static NotificationRadioReceiver can read the flags without an
     * instance.
     */
    private static boolean isPlaying() {
        return isPlaying;
    }
    private static boolean isPrepared() {
        return isPrepared;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every binding client gets the same LocalBinder, whose getService returns this running
        // instance.
        return iBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Debug.e(TAG, "onCreate");
        // The call listener is registered before any player exists; its callbacks check
        // mediaPlayer for null, so calls arriving early do nothing.
        callStateListener();
        registerBecomingNoisyReceiver();
        // These four receivers are registered only here and unregistered without a guard in
        // onDestroy, so they must stay registered for the whole service lifetime.
        register_playRadio();
        register_stopRadio();
        register_cancelNotification();
        register_connectivity();
        mThis = this;
        db = new DatabaseHandler(mThis);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Debug.e(TAG, "onStartCommand");
        // Must run before initMediaPlayer, because initMediaPlayer calls
        // displayCustomNotification, which uses the RemoteViews and builder created here.
        initCustomNotification();
        Debug.e(TAG, "onStartCommand " + startId + " flag " + flags);
        try {
            // A start intent without extras throws here; the exception is swallowed, streams keeps
            // its earlier value (null on the first start) and no player is created below.
            streams = intent.getExtras().getStringArrayList("streams");
        } catch (NullPointerException e) {
            Debug.e("onStartCommand", "stopSelf");
        }

        Gson gson = new Gson();
        // The station to show is read from preferences as JSON and mapped onto Station by Gson, so
        // the notification shows the stored station, not one carried in the intent.
        currentStation = gson.fromJson(PreferencesManager.getStoredLiveStation(getApplicationContext()), Station.class);

        // Playback starts only when at least one URL was received; an empty list leaves the
        // service running with no player.
        if (streams != null) {
            if (streams.size() > 0) {
                initMediaPlayer();
            }
        }
        // Focus is requested even when no player was created; if the system refuses it, the
        // service stops itself.
        if (!requestAudioFocus()) {
            /*
            Could not gain focus
            */
            Debug.e("!requestAudioFocus", "stopSelf");
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called when MediaPlayer has been prepared and is ready to start
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Called before the flags change; playMedia checks the player itself rather than these
        // flags when it decides whether to start.
        playMedia();
        isPrepared = true;
        isPlaying = true;
        isPaused = false;
        // A successful prepare resets the fallback index, so the next onError advances from 0
        // again.
        playingStream = 0;
        Debug.e(TAG + " playingStream prepared", "onPrepared" + playingStream);
    }

    /**
     * Called when the media player has generated an error
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The switch only logs the error kind; the fallback below runs for every error code.
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                Debug.e(TAG + " MediaPlayer Error", "MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Debug.e(TAG + " MediaPlayer Error", "MEDIA ERROR SERVER DIED " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Debug.e(TAG + " MediaPlayer Error", "MEDIA ERROR UNKNOWN " + extra);
                break;
        }
        // Tries the next URL while one remains. With three URLs, a failure at index 0 moves to 1
        // and then to 2; a failure at index 2 fails the test (2 > 2 is false), broadcasts
        // ERROR_RADIO and removes the notification.
        if ((streams.size() - 1) > playingStream) {
            playingStream++;
            Debug.e("playingStream", "" + playingStream);
            initMediaPlayer();
        } else {
            Intent intent = new Intent();
            intent.setAction("ERROR_RADIO");
            sendBroadcast(intent);
            cancelNotification();
            Debug.e("onError", "what " + what + " extra " + extra);

        }
        // Returning false marks the error as unhandled, which makes MediaPlayer call its
        // completion listener; none is set on these players, so nothing further runs.
        return false;
    }

    /**
     * Called when MediaPlayer has completed a seek
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }

    /**
     * Info returned from MediaPlayers
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Debug.e(TAG, "onInfo what " + what + " extra " + extra);
        // Buffering start and end become the Buffering and Playing notification states; info code
        // 703 is shown as Buffering as well, and every other code is only logged.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                displayCustomNotification("Buffering");
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                displayCustomNotification("Playing");
                break;
            case 703:
                displayCustomNotification("Buffering");
                break;
        }
        return false;
    }

    //Handle different audio focus change states
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            // Restores full volume after ducking; while ducked the player keeps playing, so
            // resumePlaying finds it playing and does not start it again but still cancels any
            // pending delayed stop.
            case AudioManager.AUDIOFOCUS_GAIN:
                Debug.e(TAG, "AUDIOFOCUS_GAIN");
                // resume playback at full volume
                if (mediaPlayer != null) mediaPlayer.setVolume(1.0f, 1.0f);
                resumePlaying();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Debug.e(TAG, "AUDIOFOCUS_LOSS");
                // Lost audio focus for an unbounded time; pause now and stop after two minutes.
                pausePlaying();
                mHandler.postDelayed(mDelayedStopRunnable,
                        TimeUnit.MINUTES.toMillis(2));
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Debug.e(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                //pause playback when focus is lost temporarily
                pausePlaying();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                //lower the volume and keep playing
                Debug.e(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                // Marks the player paused even though it keeps playing at low volume, so the later
                // AUDIOFOCUS_GAIN goes through resumePlaying's paused branch.
                isPaused = true;
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.setVolume(0.1f, 0.1f);
                }
                break;
        }
    }

    /**
     * Handle PhoneState changes
     */
    private void callStateListener() {
        // Get the telephony manager
        telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // This method runs from onCreate and again from each playMedia; the previous listener is
        // unsubscribed first so only the newest one receives call state changes.
        if (phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        // Start listening for PhoneState changes
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    //if at least one call exists or the phone is ringing
                    //pause the MediaPlayer
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Ringing falls through to the off-hook branch, so both an incoming call and
                    // an active call pause playback.
                    case TelephonyManager.CALL_STATE_RINGING:
                        if (mediaPlayer != null) {
                            pausePlaying();
                            // Set whenever a player exists, even if pausePlaying found nothing to
                            // pause because the player was not prepared or not playing.
                            ongoingCall = true;
                        }
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        // Phone idle. Start playing.
                        if (mediaPlayer != null) {
                            // Idle is also reported when no call was involved; the ongoingCall
                            // check keeps that from restarting playback the user paused.
                            if (ongoingCall) {
                                ongoingCall = false;
                                resumePlaying();
                            }
                        }
                        break;
                }
            }
        };
        // Register the listener with the telephony manager
        // Listen for changes to the device call state.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Debug.e(TAG, "onDestroy");
        // stopPlaying runs before release because it queries mediaPlayer.isPlaying, which a
        // released MediaPlayer does not accept.
        if (mediaPlayer != null) {
            stopPlaying();
            mediaPlayer.release();
        }
        removeAudioFocus();
        if (phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        cancelNotification();
        try {
            unregisterReceiver(becomingNoisyReceiver);
        } catch (IllegalArgumentException e) {
            // already unregistered by stopPlaying
        }
        // The remaining receivers were registered once in onCreate and are unregistered only here.
        unregisterReceiver(playRadio);
        unregisterReceiver(stopRadio);
        unregisterReceiver(cancelNotification);
        unregisterReceiver(mConnectivityReceiver);
        Debug.e(TAG, "onDestroy end");
    }

    /**
     * MediaPlayer init method
     */
    private void initMediaPlayer() {
        try {
            if (mediaPlayer==null){
                Debug.e(TAG + " initMediaPlayer", "mediaPlayer null");
            }else{
                Debug.e(TAG + " initMediaPlayer", "mediaPlayer not null");
                // Any earlier player, including one that just failed in onError, is released
                // before a new one is created for the current URL.
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            // Listeners are attached again on each new instance; without them onPrepared would
            // never call playMedia and onError could not try the next URL.
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Uses the URL at playingStream, so onError and the notification play button both
            // reuse this method to prepare whichever URL the index points to.
            mediaPlayer.setDataSource(streams.get(playingStream));
            // The notification switches to Buffering before preparation starts and stays there
            // until onPrepared or onInfo changes it.
            displayCustomNotification("Buffering");
        } catch (IOException e) {
            // A data source that cannot be set stops the whole service instead of trying the next
            // URL.
            e.printStackTrace();
            stopSelf();
            return;
        }
        // The source is a network stream, so prepare asynchronously
        mediaPlayer.prepareAsync();
    }

    private void playMedia() {
        // Starting an already playing player is skipped, along with its focus request and
        // notification update.
        if (!mediaPlayer.isPlaying()) {
            // Audio focus is requested again on each start; if refused, the player stays prepared
            // but silent, and the notification below is updated anyway.
            if (requestAudioFocus()) {
                mediaPlayer.start();
                // Registers the call listener and noisy receiver again, because stopPlaying
                // unregisters the noisy receiver and a new start must be able to pause on
                // headphone removal.
                callStateListener();
                registerBecomingNoisyReceiver();
            }
            if (notificationBuilder != null) {
                Debug.e("MediaPlayerService onPrepared", "notificationBuilder != null");
                displayCustomNotification("Playing");
            }
        }
    }

    private void stopPlaying() {
        // Without a prepared player there is nothing to stop; flags, foreground state and the
        // notification are left unchanged in that case.
        if (isPrepared) {
            Debug.e(TAG + " stopPlaying", "isPrepared");
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            isPlaying = false;
            isPrepared = false;
            isPaused = false;
            // Leaving the foreground removes the notification; the Stop status below posts it
            // again with notify as a dismissible, non-ongoing notification.
            stopForeground(true);
            if (notificationBuilder != null) {
                Debug.e(TAG + " stopPlaying", "notificationBuilder != null");
                displayCustomNotification("Stop");
            }
        }
        // Focus is abandoned and the noisy receiver unregistered even when nothing was prepared;
        // the exception for a receiver that is not registered is ignored.
        audioManager.abandonAudioFocus(this);
        try {
            unregisterReceiver(becomingNoisyReceiver);
            Debug.e(TAG + " myNoisyAudioStreamReceiver", "unregisterReceiver");
        } catch (IllegalArgumentException e) {
        }
    }

    private void pausePlaying() {
        // Pausing requires a prepared player that is actually playing; isPrepared stays true so
        // resumePlaying can start the same player again.
        if (isPrepared) {
            if (mediaPlayer.isPlaying()) {
                if (notificationBuilder != null) {
                    displayCustomNotification("Pause");
                }
                mediaPlayer.pause();
                isPlaying = false;
                isPaused = true;
            }
        }
    }

    private void resumePlaying() {
        Debug.e(TAG, "on resumePlaying");
        // Cancels any pending delayed stop first, even when nothing is resumed below.
        mHandler.removeCallbacks(mDelayedStopRunnable);
        // Resumes only a player paused by this service (focus loss, call, headphones or
        // connectivity); a stopped player is not restarted here.
        if (isPaused) {
            if (!mediaPlayer.isPlaying()) {
                // Playback restarts only if focus is granted again; otherwise the flags stay
                // paused and a later focus gain or idle call state can retry.
                if (requestAudioFocus()) {
                    mediaPlayer.start();
                    if (notificationBuilder != null) {
                        displayCustomNotification("Playing");
                    }
                    isPrepared = true;
                    isPlaying = true;
                    isPaused = false;
                    Debug.e(TAG + " resumePlaying", "resume player " + mediaPlayer.isPlaying());
                }
            }
        }
    }

    private boolean requestAudioFocus() {
        // Request audio focus for playback
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                // Use the music stream.
                AudioManager.AUDIOFOCUS_GAIN);
        // Only AUDIOFOCUS_REQUEST_GRANTED counts as success; a refused or delayed request returns
        // false.
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private boolean removeAudioFocus() {
        // Reports whether the abandon request was granted; onDestroy ignores the result.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }

    /**
     * BroadcastReceiver to determine if earphones were disconnected while
     * playing media
     */
    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Pausing rather than stopping keeps the player prepared, so a later focus gain, idle
            // call state or connectivity change can resume it.
            Debug.e("becomingNoisyReceiver", "onReceive");
            //pause audio on ACTION_AUDIO_BECOMING_NOISY
            pausePlaying();
        }
    };

    /**
     * Register the BroadcastReceiver
     */
    private void registerBecomingNoisyReceiver() {
        // Registered from onCreate and again from playMedia; stopPlaying and onDestroy unregister
        // it.
        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(becomingNoisyReceiver, intentFilter);
    }

    private void initCustomNotification() {

        // Tapping the notification body opens MainActivity.
        playerActivityIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);


        // Using RemoteViews to bind custom layouts into Notification
        remoteBigContentViews = new RemoteViews(getPackageName(),
                R.layout.layout_custom_big_notification);

        // Using RemoteViews to bind custom layouts into Notification
        remoteContentViews = new RemoteViews(getPackageName(),
                R.layout.layout_custom_notification);

        // One explicit intent is reused with three actions; each getBroadcast call stores its own
        // copy, and because the actions differ, the shared request code 12345 still yields three
        // separate pending intents.
        Intent notificationIntent = new Intent(this, NotificationRadioReceiver.class);
        notificationIntent.setAction(PLAYING);
        pendingIntentPlay = PendingIntent.getBroadcast(this, 12345, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationIntent.setAction(STOP);
        pendingIntentStop = PendingIntent.getBroadcast(this, 12345, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationIntent.setAction(favorite_action);
        pendingIntentFavorite = PendingIntent.getBroadcast(this, 12345, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The title comes from whatever currentStation holds when this runs, with the HTML entity
        // for an ampersand turned back into an ampersand; the custom layouts supply the collapsed
        // and expanded views.
        notificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(currentStation.getName().replace("&amp;", "&"))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContent(remoteContentViews)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCustomBigContentView(remoteBigContentViews)
                .setContentIntent(playerActivityIntent);

        // Also checked for null by cancelNotification, since this is the only place it is
        // assigned.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    }

    /**
     * Updates both layouts for one of four statuses, rebuilds the notification and posts it; a
     * status other than the four cases only refreshes the station names in the layouts.
     */
    private void displayCustomNotification(final String status) {
        Debug.e(TAG, "displayCustomNotification " + status);

        // The name is lowercased and its ampersand entity decoded before being passed through
        // AppFunction.capsFirst, and the same text goes into both layouts.
        remoteBigContentViews.setTextViewText(R.id.tv_station_name, AppFunction.capsFirst(
                currentStation.getName().toLowerCase().replace("&amp;", "&")));
        remoteContentViews.setTextViewText(R.id.tv_small_notification_station_name, AppFunction.capsFirst(
                currentStation.getName().toLowerCase().replace("&amp;", "&")));

        switch (status) {
            // Playing: broadcasts PLAYING_RADIO, makes the notification ongoing and turns the main
            // button into a stop icon wired to pendingIntentStop.
            case "Playing":
                Intent intent1 = new Intent();
                intent1.setAction("PLAYING_RADIO");
                sendBroadcast(intent1);
                notificationBuilder.setContentText(getString(R.string.message_playing));
                notificationBuilder.setAutoCancel(false);
                notificationBuilder.setOngoing(true);
                remoteBigContentViews.setTextViewText(R.id.tv_station_category, getString(R.string.message_playing));
                remoteBigContentViews.setImageViewResource(R.id.iv_player_station_play, R.drawable.ic_stop);
                remoteBigContentViews.setOnClickPendingIntent(R.id.iv_player_station_play, pendingIntentStop);
                remoteBigContentViews.setOnClickPendingIntent(R.id.iv_player_station_favorite, pendingIntentFavorite);

                remoteContentViews.setTextViewText(R.id.tv_small_notification_station_category, getString(R.string.message_playing));
                remoteContentViews.setImageViewResource(R.id.iv_small_notification_player_station_play, R.drawable.ic_stop);
                remoteContentViews.setOnClickPendingIntent(R.id.iv_small_notification_player_station_play, pendingIntentStop);
                remoteContentViews.setOnClickPendingIntent(R.id.iv_small_notification_player_station_favorite, pendingIntentFavorite);

                // The heart icon reflects the database at this moment; toggling a favorite from
                // the notification does not redraw it until the next status update.
                if (db.isStationFavorite(currentStation.getId())) {
                    remoteBigContentViews.setImageViewResource(R.id.iv_player_station_favorite, R.drawable.ic_like);
                    remoteContentViews.setImageViewResource(R.id.iv_small_notification_player_station_favorite, R.drawable.ic_like);
                } else {
                    remoteBigContentViews.setImageViewResource(R.id.iv_player_station_favorite, R.drawable.ic_dislike);
                    remoteContentViews.setImageViewResource(R.id.iv_small_notification_player_station_favorite, R.drawable.ic_dislike);
                }

                // Posts once with the current images so the service is in the foreground right
                // away, before the logo may arrive from the network.
                startForeground(NOTIFICATION_ID, notificationBuilder.build());

                // Each callback writes the logo or the default image into both layouts and calls
                // startForeground again, because RemoteViews changes show only after the
                // notification is rebuilt and reposted.
                target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        Debug.e(TAG + " Picasso", "onBitmapLoaded");
                        remoteBigContentViews.setImageViewBitmap(R.id.iv_notification_station_image, bitmap);
                        remoteContentViews.setImageViewBitmap(R.id.iv_small_notification_station_image, bitmap);
                        startForeground(NOTIFICATION_ID, notificationBuilder.build());
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        remoteBigContentViews.setImageViewResource(R.id.iv_notification_station_image, R.drawable.img_default);
                        remoteContentViews.setImageViewResource(R.id.iv_small_notification_station_image, R.drawable.img_default);
                        startForeground(NOTIFICATION_ID, notificationBuilder.build());
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                };

                // An empty logo skips the network load and shows the default image at once.
                if (AppFunction.isEmptyString(currentStation.getLogo())) {
                    remoteBigContentViews.setImageViewResource(R.id.iv_notification_station_image, R.drawable.img_default);
                    remoteContentViews.setImageViewResource(R.id.iv_small_notification_station_image, R.drawable.img_default);
                    startForeground(NOTIFICATION_ID, notificationBuilder.build());
                } else {
                    Picasso.with(this).load(currentStation.getLogo()).into(target);
                }
                break;
            // Pause: broadcasts PAUSED_RADIO and turns the main button into a play icon wired to
            // pendingIntentPlay, keeping the notification ongoing and in the foreground.
            case "Pause":
                Intent intentPause = new Intent();
                intentPause.setAction("PAUSED_RADIO");
                sendBroadcast(intentPause);
                notificationBuilder.setContentText(getString(R.string.message_paused));
                notificationBuilder.setAutoCancel(false);
                notificationBuilder.setOngoing(true);
                remoteBigContentViews.setTextViewText(R.id.tv_station_category, getString(R.string.message_paused));
                remoteBigContentViews.setImageViewResource(R.id.iv_player_station_play, R.drawable.ic_start);
                remoteBigContentViews.setOnClickPendingIntent(R.id.iv_player_station_play, pendingIntentPlay);
                remoteBigContentViews.setOnClickPendingIntent(R.id.iv_player_station_favorite, pendingIntentFavorite);

                remoteContentViews.setTextViewText(R.id.tv_small_notification_station_category, getString(R.string.message_paused));
                remoteContentViews.setImageViewResource(R.id.iv_small_notification_player_station_play, R.drawable.ic_start);
                remoteContentViews.setOnClickPendingIntent(R.id.iv_small_notification_player_station_play, pendingIntentPlay);
                remoteContentViews.setOnClickPendingIntent(R.id.iv_small_notification_player_station_favorite, pendingIntentFavorite);

                if (db.isStationFavorite(currentStation.getId())) {
                    remoteBigContentViews.setImageViewResource(R.id.iv_player_station_favorite, R.drawable.ic_like);
                    remoteContentViews.setImageViewResource(R.id.iv_small_notification_player_station_favorite, R.drawable.ic_like);
                } else {
                    remoteBigContentViews.setImageViewResource(R.id.iv_player_station_favorite, R.drawable.ic_dislike);
                    remoteContentViews.setImageViewResource(R.id.iv_small_notification_player_station_favorite, R.drawable.ic_dislike);
                }
                startForeground(NOTIFICATION_ID, notificationBuilder.build());
                break;
            // Stop: the notification becomes auto-cancel and non-ongoing and is posted with
            // notify, because stopPlaying has already left the foreground; the logo is not
            // reloaded, so the layouts keep their current image.
            case "Stop":
                Intent intentStop = new Intent();
                intentStop.setAction("STOPPED_RADIO");
                sendBroadcast(intentStop);
                notificationBuilder.setContentText(getString(R.string.message_stopped));
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setOngoing(false);
                remoteBigContentViews.setTextViewText(R.id.tv_station_category, getString(R.string.message_stopped));
                remoteBigContentViews.setImageViewResource(R.id.iv_player_station_play, R.drawable.ic_start);
                remoteBigContentViews.setOnClickPendingIntent(R.id.iv_player_station_play, pendingIntentPlay);
                remoteBigContentViews.setOnClickPendingIntent(R.id.iv_player_station_favorite, pendingIntentFavorite);

                remoteContentViews.setTextViewText(R.id.tv_small_notification_station_category, getString(R.string.message_stopped));
                remoteContentViews.setImageViewResource(R.id.iv_small_notification_player_station_play, R.drawable.ic_start);
                remoteContentViews.setOnClickPendingIntent(R.id.iv_small_notification_player_station_play, pendingIntentPlay);
                remoteContentViews.setOnClickPendingIntent(R.id.iv_small_notification_player_station_favorite, pendingIntentFavorite);

                if (db.isStationFavorite(currentStation.getId())) {
                    remoteBigContentViews.setImageViewResource(R.id.iv_player_station_favorite, R.drawable.ic_like);
                    remoteContentViews.setImageViewResource(R.id.iv_small_notification_player_station_favorite, R.drawable.ic_like);
                } else {
                    remoteBigContentViews.setImageViewResource(R.id.iv_player_station_favorite, R.drawable.ic_dislike);
                    remoteContentViews.setImageViewResource(R.id.iv_small_notification_player_station_favorite, R.drawable.ic_dislike);
                }
                notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
                break;
            // Buffering: like Playing except for the text and the BUFFERING_RADIO broadcast; the
            // main button shows stop, so buffering can be aborted from the notification.
            case "Buffering":
                Intent intentBuffering = new Intent();
                intentBuffering.setAction("BUFFERING_RADIO");
                sendBroadcast(intentBuffering);
                notificationBuilder.setContentText(getString(R.string.message_buffering));
                notificationBuilder.setAutoCancel(false);
                notificationBuilder.setOngoing(true);
                remoteBigContentViews.setTextViewText(R.id.tv_station_category, getString(R.string.message_buffering));
                remoteBigContentViews.setImageViewResource(R.id.iv_player_station_play, R.drawable.ic_stop);
                remoteBigContentViews.setOnClickPendingIntent(R.id.iv_player_station_play, pendingIntentStop);
                remoteBigContentViews.setOnClickPendingIntent(R.id.iv_player_station_favorite, pendingIntentFavorite);

                remoteContentViews.setTextViewText(R.id.tv_small_notification_station_category, getString(R.string.message_buffering));
                remoteContentViews.setImageViewResource(R.id.iv_small_notification_player_station_play, R.drawable.ic_stop);
                remoteContentViews.setOnClickPendingIntent(R.id.iv_small_notification_player_station_play, pendingIntentStop);
                remoteContentViews.setOnClickPendingIntent(R.id.iv_small_notification_player_station_favorite, pendingIntentFavorite);
                if (db.isStationFavorite(currentStation.getId())) {
                    remoteBigContentViews.setImageViewResource(R.id.iv_player_station_favorite, R.drawable.ic_like);
                    remoteContentViews.setImageViewResource(R.id.iv_small_notification_player_station_favorite, R.drawable.ic_like);
                } else {
                    remoteBigContentViews.setImageViewResource(R.id.iv_player_station_favorite, R.drawable.ic_dislike);
                    remoteContentViews.setImageViewResource(R.id.iv_small_notification_player_station_favorite, R.drawable.ic_dislike);
                }
                startForeground(NOTIFICATION_ID, notificationBuilder.build());

                target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        Debug.e(TAG + "Picasso", "onBitmapLoaded");
                        remoteBigContentViews.setImageViewBitmap(R.id.iv_notification_station_image, bitmap);
                        remoteContentViews.setImageViewBitmap(R.id.iv_small_notification_station_image, bitmap);
                        startForeground(NOTIFICATION_ID, notificationBuilder.build());
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        Debug.e(TAG + "Picasso", "onBitmapFailed");
                        remoteBigContentViews.setImageViewResource(R.id.iv_notification_station_image, R.drawable.img_default);
                        remoteContentViews.setImageViewResource(R.id.iv_small_notification_station_image, R.drawable.img_default);
                        startForeground(NOTIFICATION_ID, notificationBuilder.build());
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                };
                if (AppFunction.isEmptyString(currentStation.getLogo())) {
                    remoteBigContentViews.setImageViewResource(R.id.iv_notification_station_image, R.drawable.img_default);
                    remoteContentViews.setImageViewResource(R.id.iv_small_notification_station_image, R.drawable.img_default);
                    startForeground(NOTIFICATION_ID, notificationBuilder.build());
                } else {
                    Picasso.with(this).load(currentStation.getLogo()).into(target);
                }
                break;
        }
    }

    private void cancelNotification() {
        // Error and destroy paths can run before initCustomNotification has set the manager, hence
        // the null check.
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Called with buffering progress updates
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        // Buffering progress is only logged; the notification changes through onInfo instead.
        Debug.e(TAG, "onBufferingUpdate what " + percent);
    }

    private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Debug.e("mConnectivityReceiver", "Action : " + action);
            // Reacts to an app-defined CONNECTIVITY_CHANGE action, not a system broadcast; a
            // missing connectivity_status extra reads as 0 and counts as lost.
            if (action != null && action.equals("CONNECTIVITY_CHANGE")) {
                int status = intent.getIntExtra("connectivity_status", 0);
                if (status == 0) {
                    Intent intentCon = new Intent();
                    intentCon.setAction("CONNECTIVITY_LOST");
                    sendBroadcast(intentCon);
                    // Connectivity changes are rebroadcast as CONNECTIVITY_LOST or
                    // CONNECTIVITY_DISPO before playback is paused or resumed.
                    pausePlaying();
                } else {
                    Intent intentCon = new Intent();
                    intentCon.setAction("CONNECTIVITY_DISPO");
                    sendBroadcast(intentCon);
                    resumePlaying();
                }
                Debug.e("mConnectivityReceiver", "ACTION_BROADCAST_CONNECTIVITY_CHANGE " + status);
            }
        }
    };

    private BroadcastReceiver cancelNotification = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Debug.e(TAG, "cancelNotification onReceive");
            // Inside this receiver the name resolves to the service method, not to the field of
            // the same name, because it is written as a call.
            cancelNotification();
        }
    };
    private BroadcastReceiver playRadio = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Debug.e(TAG, "playRadio onReceive");
            /*
            retrieve the extra "streams" which is an arraylist of streams
             */
            try {
                // A broadcast without extras throws here; the service then stops itself instead of
                // keeping the old stream.
                streams = intent.getExtras().getStringArrayList("streams");
                Gson gson = new Gson();
                currentStation = gson.fromJson(PreferencesManager.getStoredLiveStation(getApplicationContext()), Station.class);

            } catch (NullPointerException e) {
                stopSelf();
                return;
            }
            // Stops the current station and resets the index so the new list is prepared from its
            // first URL.
            stopPlaying();
            playingStream = 0;
            initMediaPlayer();
            displayCustomNotification("Buffering");
        }

    };
    private BroadcastReceiver stopRadio = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Debug.e(TAG, "stopRadio onReceive");
            // Stops the current player but keeps the notification, which stopPlaying reposts in
            // its Stop state.
            stopPlaying();
        }

    };

    /**
     * Each receiver is registered with Constants.player_permission, so the system delivers only
     * broadcasts from senders holding that permission.
     */
    private void register_cancelNotification() {
        IntentFilter filter = new IntentFilter("com.calteto.online.notification.cancel");
        registerReceiver(cancelNotification, filter, Constants.player_permission, null);
    }

    private void register_playRadio() {
        IntentFilter filter = new IntentFilter("com.calteto.online.audioplayer.PlayRadio");
        registerReceiver(playRadio, filter, Constants.player_permission, null);
    }

    private void register_stopRadio() {
        IntentFilter filter = new IntentFilter("com.calteto.online.audioplayer.StopRadio");
        registerReceiver(stopRadio, filter, Constants.player_permission, null);
    }

    private void register_connectivity() {
        // A plain custom action string, matched only against broadcasts that use this exact
        // action.
        final IntentFilter intentFilter = new IntentFilter("CONNECTIVITY_CHANGE");
        registerReceiver(mConnectivityReceiver, intentFilter, Constants.player_permission, null);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Debug.e(TAG, "onLowMemory");
    }

    /*
     * Retrieves the 'this' reference to the playing service to have the ability to call methods. Extends Binder
     */
    public class LocalBinder extends Binder {
        public MediaPlayerService getService() {
            Debug.e("LocalBinder", "getService");
            // Return this instance of LocalService so clients can call public methods
            return MediaPlayerService.this;
        }
    }

    /**
     * PLAYING and STOP equal the status strings used by displayCustomNotification; here they serve
     * as the actions of the notification button intents.
     */
    private static final String PLAYING = "Playing";
    private static final String STOP = "Stop";
    private static final String favorite_action = "favorite";

    /**
     * Handles the notification buttons; it holds no service reference and works through the static
     * mThis, db and currentStation, so it needs a service that has already run onCreate.
     */
    public static class NotificationRadioReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case PLAYING:
                    Debug.e(TAG, "Notification Pressed play");
                    // Paused counts as not playing, so play resets state and prepares the URL at
                    // playingStream again instead of resuming the paused player.
                    if (!isPlaying()) {
                        MediaPlayerService.getThis().stopPlaying();
                        // A station id of -1 means there is nothing to replay, so the notification
                        // is removed instead.
                        if (currentStation.getId() != -1) {
                            MediaPlayerService.getThis().initMediaPlayer();
                        } else {
                            MediaPlayerService.getThis().cancelNotification();
                        }
                    } else {
                        // When play is pressed while playing, it stops a prepared player.
                        if (isPrepared()) {
                            MediaPlayerService.getThis().stopPlaying();
                        }
                    }
                    break;
                case STOP:
                    Debug.e(TAG, "Notification Pressed stop");
                    // Stop acts only on a prepared player that is playing; in any other state the
                    // press does nothing.
                    if (isPrepared() && isPlaying()) {
                        Debug.e(TAG + " NotificationRadioReceiver", "isPrepared && isPlaying");
                        MediaPlayerService.getThis().stopPlaying();

                    }
                    break;
                case favorite_action:
                    Debug.e(TAG, "favorite_action");
                    // Toggles the favorite in the database and shows a toast using the service as
                    // context.
                    if (db.isStationFavorite(currentStation.getId())) {
                        db.deleteFavoriteStation(currentStation);
                        Toast.makeText(mThis, "Removed from favorite", Toast.LENGTH_LONG).show();
                    } else {
                        db.addFavoriteStation(currentStation);
                        Toast.makeText(mThis, "Added to favorite", Toast.LENGTH_LONG).show();
                    }
                    // FAVORITE_STATION tells other components the favorite set changed; the
                    // notification icon is not redrawn here.
                    Intent intentFavorite = new Intent();
                    intentFavorite.setAction("FAVORITE_STATION");
                    mThis.sendBroadcast(intentFavorite);

                    break;

            }
        }
    }
}
