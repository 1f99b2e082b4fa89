/*
 * Runs as a single JUnit test so Robolectric can start the app without a device: it starts the
 * local directory server, sets up the streams, builds MainActivity and waits for the first list to
 * fill, then reports what appeared.
 */
package com.dormelin.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dormelin.app.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app the way its host does: the directory stand-in, the device's streams, then
 * MainActivity, the launcher activity. Prints the tabs and the rows of the first tab, and writes a
 * picture of the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        Host.startDirectory();
        Host.device();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.listView_station);
        // The result is not checked; after five seconds the printing goes ahead with whatever rows
        // have loaded, possibly none.
        Host.runUntil(() -> list.getAdapter().getCount() > list.getFooterViewsCount());
        for (int id : new int[]{R.id.tab_all_station, R.id.tab_category_station, R.id.tab_favorite_station}) {
            System.out.println("[tab] " + ((TextView) activity.findViewById(id)).getText());
        }
        // The footer is excluded so only station rows are printed, one per line as name |
        // category.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println(((TextView) row.findViewById(R.id.tv_station_name)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.tv_station_category)).getText());
        }
        View screen = activity.getWindow().getDecorView();
        // Sized from the decor view as laid out by setup(); NATIVE graphics mode gives the canvas
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream needs the target directory to exist already.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
        Host.stopDirectory();
    }
}
