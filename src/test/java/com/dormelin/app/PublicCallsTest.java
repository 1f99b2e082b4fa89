/*
 * Checks the helpers beneath the screens directly: JsonParser and XMLParser turning directory
 * replies into Station and Category lists; AppFunction's URL, paging, text, visibility and
 * error-message helpers; DatabaseHandler's favourites; and the live station kept by
 * PreferencesManager. Each test builds its input inline and reads it back through public getters,
 * so it needs only Robolectric's application context and no network.
 */
package com.dormelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.dormelin.app.helper.DatabaseHandler;
import com.dormelin.app.model.Category;
import com.dormelin.app.model.Station;
import com.dormelin.app.utils.AppFunction;
import com.dormelin.app.utils.JsonParser;
import com.dormelin.app.utils.PreferencesManager;
import com.dormelin.app.utils.XMLParser;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The rules of the public helpers that the lists, the player and the favourites rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void jsonStationsWithoutIdAreDroppedAndMissingFieldsKeepDefaults() throws Exception {
        // Of three entries, only the object with an id is kept; the object without one and the
        // bare number 3 are skipped.
        List<Station> stations = JsonParser.getStationList(new JSONArray(
                "[{\"id\":7,\"name\":\"Blue FM\",\"br\":\"fast\",\"genre\":\"Jazz\",\"genre2\":\"Bebop\"},"
                        + "{\"name\":\"No Id\"}, 3]"));
        assertEquals(1, stations.size());
        assertEquals("Blue FM", stations.get(0).getName());
        // A br of "fast" reads as 0 and a missing genre3 as "". getGenresStation joins only the
        // genres present, with ", ".
        assertEquals(0, stations.get(0).getBr());
        assertEquals("", stations.get(0).getGenre3());
        assertEquals("Jazz, Bebop", AppFunction.getGenresStation(stations.get(0)));
    }

    @Test
    public void jsonCategoriesNestChildrenOnlyWhenTheyHaveSome() throws Exception {
        // Rock's one child is nested with its parentid. Talk says haschildren false, so its
        // genrelist is ignored even though it holds an entry.
        ArrayList<Category> categories = JsonParser.getCategoryList(new JSONArray(
                "[{\"id\":1,\"name\":\"Rock\",\"count\":5,\"haschildren\":true,\"parentid\":0,"
                        + "\"genrelist\":{\"genre\":[{\"id\":2,\"name\":\"Metal\",\"count\":2,\"haschildren\":false,\"parentid\":1}]}},"
                        + "{\"id\":3,\"name\":\"Talk\",\"haschildren\":false,\"genrelist\":{\"genre\":[{\"id\":4}]}}]"));
        assertEquals(2, categories.size());
        assertEquals("Metal", categories.get(0).getChildren().get(0).getName());
        assertEquals(1, categories.get(0).getChildren().get(0).getParentid());
        assertEquals(0, categories.get(1).getChildren().size());
        // The sparse array is keyed by list position. Talk, second in the list, is at key 1, not
        // at its id 3.
        SparseArray<Category> byPosition = AppFunction.getCategoryListSparseArray(categories);
        assertEquals("Talk", byPosition.get(1).getName());
    }

    @Test
    public void xmlStationsKeepThoseWithoutIdAndBadXmlGivesNone() {
        // Unlike the JSON parser, a station without an id is kept, with id -1.
        List<Station> stations = XMLParser.getStationList("<stationlist>"
                + "<station name=\"Red Air\" id=\"9\" br=\"128\" mt=\"audio/mpeg\" genre=\"Pop\" genre2=\"Top 40\"/>"
                + "<station name=\"Nameless\"/></stationlist>");
        assertEquals(2, stations.size());
        assertEquals(9, stations.get(0).getId());
        assertEquals(128, stations.get(0).getBr());
        assertEquals("Top 40", stations.get(0).getGenre2());
        assertEquals(-1, stations.get(1).getId());
        // Truncated XML yields an empty list rather than an exception.
        assertEquals(0, XMLParser.getStationList("<stationlist><station").size());
        // A number that can't be read ends the list there, as bad XML does.
        assertEquals(1, XMLParser.getStationList("<stationlist><station name=\"Red Air\" id=\"9\"/>"
                + "<station name=\"Blank\" br=\"\"/></stationlist>").size());
    }

    @Test
    public void urlsOffsetsAndTexts() {
        HashMap<String, String> params = new HashMap<>();
        // An empty map still leaves the trailing "?". With a parameter, the space in the key
        // becomes "+" and the comma in the value stays as it is.
        assertEquals("http://host/path?", AppFunction.getUrlGET("http://host/path", params));
        params.put("genre id", "0,50");
        assertEquals("http://host/path?genre+id=0,50", AppFunction.getUrlGET("http://host/path", params));
        // Page 1 gives offset 0 and page 3 gives 100, which agrees with pages of 50: (3 - 1) × 50.
        assertEquals(0, AppFunction.getOffset(1));
        assertEquals(100, AppFunction.getOffset(3));
        // The run of spaces collapses to one and every word gets a capital.
        assertEquals("Rock & Roll Radio", AppFunction.capsFirst("rock &   roll radio"));
        // The literal text "null" counts as empty, like a null reference.
        assertTrue(AppFunction.isEmptyString("null"));
        assertTrue(AppFunction.isEmptyString(null));
        assertFalse(AppFunction.isEmptyString("x"));

        View list = new View(context);
        View empty = new View(context);
        // A count of zero hides the list and shows the empty view. Any count above zero, here 2,
        // does the reverse.
        AppFunction.showEmptyLayout(0, list, empty);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, empty.getVisibility());
        AppFunction.showEmptyLayout(2, list, empty);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void requestErrorsGiveTheirMessages() {
        // Each Volley error subclass maps to its own string resource.
        assertEquals(context.getString(R.string.message_error_network), AppFunction.getErrorRequest(new NoConnectionError(), context));
        assertEquals(context.getString(R.string.message_error_server), AppFunction.getErrorRequest(new ServerError(), context));
        assertEquals(context.getString(R.string.message_error_auth), AppFunction.getErrorRequest(new AuthFailureError(), context));
        assertEquals(context.getString(R.string.message_error_parse), AppFunction.getErrorRequest(new ParseError(), context));
        assertEquals(context.getString(R.string.message_error_timeout), AppFunction.getErrorRequest(new TimeoutError(), context));
        VolleyError other = new VolleyError("odd");
        // Any other VolleyError falls back to its toString().
        assertEquals(other.toString(), AppFunction.getErrorRequest(other, context));
    }

    @Test
    public void favouritesAreStoredOnceWithTheirMediaTypeAndDeleted() {
        DatabaseHandler db = new DatabaseHandler(context);
        Station station = new Station();
        station.setId(5);
        station.setName("Blue FM");
        station.setMt("audio/aacp");
        station.setGenre("Jazz");
        assertFalse(db.isStationFavorite(5));
        // Adding id 5 a second time, under a new name, keeps the first row "Blue FM", so a
        // repeated add neither duplicates nor updates. The media type is stored with it.
        db.addFavoriteStation(station);
        station.setName("Renamed");
        db.addFavoriteStation(station);
        List<Station> favourites = db.getAllFavoriteStations();
        assertEquals(1, favourites.size());
        assertEquals("Blue FM", favourites.get(0).getName());
        assertEquals("audio/aacp", favourites.get(0).getMt());
        assertTrue(db.isStationFavorite(5));
        // Deleting by the same station clears both isStationFavorite and the list.
        db.deleteFavoriteStation(station);
        assertFalse(db.isStationFavorite(5));
        assertEquals(0, db.getAllFavoriteStations().size());
    }

    @Test
    public void theLiveStationIsNullUntilStored() {
        // The getter returns null, not an empty string, while nothing is stored, and it gives back
        // the stored JSON unchanged.
        assertNull(PreferencesManager.getStoredLiveStation(context));
        PreferencesManager.setStoredLiveStation(context, "{\"id\":3}");
        assertEquals("{\"id\":3}", PreferencesManager.getStoredLiveStation(context));
    }
}
