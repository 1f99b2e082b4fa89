package com.dormelin.app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;


import com.dormelin.app.receiver.MediaPlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import directory.DirectoryServer;

/**
 * The host's and the device's part, for the launcher and the tests: the directory stand-in behind
 * the JVM's proxy, the media player's streams, and the system starting the services that the app
 * asks for; and the user's gestures.
 */
public class Host {
    private static DirectoryServer directory;
    private static HttpServer failingDirectory;
    public static final List<MediaPlayer> players = new ArrayList<>();
    public static ServiceController<MediaPlayerService> service;

    /** Starts the directory stand-in on 127.0.0.1 and points the JVM's proxy at it. */
    public static void startDirectory() throws IOException {
        // Stops any earlier server first, so a second start leaves no stale one running.
        stopDirectory();
        directory = DirectoryServer.start("stubs/directory/directory.json");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(directory.getPort()));
    }

    public static void stopDirectory() {
        if (directory != null) directory.stop();
        directory = null;
        if (failingDirectory != null) failingDirectory.stop(0);
        failingDirectory = null;
    }

    /** Puts in the directory's place a server that answers every request with the given body. */
    public static void answerEveryRequestWith(String body) throws IOException {
        answerEveryRequest(200, body, 0);
    }

    /** Puts in the directory's place a server that answers every request late, as it is told. */
    public static void answerEveryRequest(int status, String body, long delayMillis) throws IOException {
        stopDirectory();
        // Port 0 lets the system pick a free port.
        failingDirectory = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failingDirectory.createContext("/", exchange -> {
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                // The flag is restored and the answer is still sent.
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Length -1 means no body; 0 would mean a chunked body of any length.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        failingDirectory.start();
        // Only the port changes; the proxy host is the one startDirectory set.
        System.setProperty("http.proxyPort", String.valueOf(failingDirectory.getAddress().getPort()));
    }

    /** Every stream plays, but the dead ones, which fail while they prepare. */
    public static void device(String... deadStreams) {
        final Set<DataSource> dead = new HashSet<>();
        // Wrapped the same way the player wraps its stream strings, so the set lookup matches.
        for (String stream : deadStreams) dead.add(DataSource.toDataSource(stream));
        // Static state from an earlier test is cleared here.
        players.clear();
        service = null;
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                new ShadowMediaPlayer.MediaInfo(24 * 3600 * 1000, dead.contains(source) ? -1 : 100));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** Runs the app until the condition holds, for at most five seconds of real time. */
    public static boolean runUntil(BooleanSupplier condition) {
        // Each round advances the main looper 10 ms of simulated time, then waits 5 ms of real
        // time, for 5000 ms in all.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            hostStep();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    private static void hostStep() {
        Application app = RuntimeEnvironment.getApplication();
        // One started service per step. The service is built once, then every start intent is
        // delivered to it.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            if (service == null) {
                service = Robolectric.buildService(MediaPlayerService.class, started).create();
            }
            service.withIntent(started).startCommand(0, 1);
        }
        // Iterates a copy, so players created meanwhile do not disturb the loop.
        for (MediaPlayer player : new ArrayList<>(players)) {
            ShadowMediaPlayer shadow = shadowOf(player);
            if (shadow.getState() == ShadowMediaPlayer.State.PREPARING && shadow.getMediaInfo().getPreparationDelay() < 0) {
                shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
            }
        }
    }

    /** Station rows of a list, without its load-more footer. */
    public static int rows(ListView list) {
        // An adapter count of 11 with one footer gives 10 rows.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /** The user flings the list to its last row. */
    public static void scrollToEnd(ListView list) {
        list.smoothScrollToPosition(list.getCount() - 1);
    }

    /** The spinner at the end of a list that loads more rows. */
    public static View footer(ListView list) {
        // The footer sits at the adapter's last position.
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    /** The user pulls the list down from its top. */
    public static void pull(View view) {
        long time = SystemClock.uptimeMillis();
        // A 390 px downward drag from y 10 to y 400 over 100 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 100, 400, 0));
    }
}
