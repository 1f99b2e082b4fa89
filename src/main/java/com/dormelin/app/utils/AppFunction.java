/*
 * Stateless static helpers used across the app: building a GET URL from a parameter map, mapping a
 * Volley error to a message from string resources, checking and capitalising strings, computing
 * paging offsets from Constants.limit, switching a list with its empty view, indexing categories
 * by position, joining a station's genres, and hiding the soft keyboard.
 */
package com.dormelin.app.utils;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.dormelin.app.R;
import com.dormelin.app.model.Category;
import com.dormelin.app.model.Station;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AppFunction {

    /**
     * Get url to parse
     */
    public static String getUrlGET(String url_param, HashMap<String, String> params) {
        // Pairs are joined as key=value with '&' between them, in the HashMap's iteration order,
        // which is not defined. Keys are URL-encoded as UTF-8 and values are appended as given.
        // For url_param "u" and {"limit":"50"} the result is "u?limit=50", and an empty map gives
        // "u?".
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (result.length() > 0) result.append('&');
            try {
                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=')
                        .append(entry.getValue());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        String url = url_param + "?" + result;
        Debug.e("getUrlGET", url);
        return url;
    }

    /**
     * Function get message error from request
     */
    public static String getErrorRequest(VolleyError error, Context con) {
        String errorMsg = "";

        // Subclasses are tested in this order and the first match wins. Any other error type falls
        // back to its toString(), and a null error reaches that line and throws
        // NullPointerException.
        if (error instanceof NetworkError) {
            errorMsg = con.getString(R.string.message_error_network);
        } else if (error instanceof ServerError) {
            errorMsg = con.getString(R.string.message_error_server);
        } else if (error instanceof AuthFailureError) {
            errorMsg = con.getString(R.string.message_error_auth);
        } else if (error instanceof ParseError) {
            errorMsg = con.getString(R.string.message_error_parse);
        } else if (error instanceof TimeoutError) {
            errorMsg = con.getString(R.string.message_error_timeout);
        } else {
            errorMsg = error.toString();
        }
        return errorMsg;
    }


    /**
     * Function check null string
     */
    public static boolean isEmptyString(String mStr) {
        // Also treats the literal text "null" as empty, which is what org.json getString returns
        // for a JSON null. A string of spaces is not empty.
        return mStr == null || mStr.equals("") || mStr.equals("null");
    }

    /**
     * hide or show Empty layout of listview
     */
    public static void showEmptyLayout(int listSize, View mListView, View mEmptyLayout) {
        // Only a size of exactly zero shows the empty layout; any other size, negative included,
        // shows the list.
        if (listSize == 0) {
            mListView.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            mListView.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * get offset: for example: page = 1, limit = 50 => offset = 0
     */
    public static int getOffset(int page) {
        // Pages start at 1: page 3 with limit 50 gives (3 - 1) * 50 = 100, while page 0 would give
        // -50.
        return (page - 1) * Constants.limit;
    }

    public static String capsFirst(String str) {
        // Splits on each run of whitespace, upper-cases the first character of every piece and
        // rejoins the pieces with single spaces, so "rock   and roll" becomes "Rock And Roll". An
        // empty string or leading whitespace yields an empty first piece, and charAt(0) then
        // throws StringIndexOutOfBoundsException.
        String[] words = str.split("\\s*(\\s)\\s*"); //split on whitespace.
        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            ret.append(Character.toUpperCase(words[i].charAt(0)));
            ret.append(words[i].substring(1));
            if (i < words.length - 1) {
                ret.append(' ');
            }
        }
        return ret.toString();
    }

    /**
     * Creates a sparse array for with Category as values
     *
     * @param categoryList
     * @return SparseArray<Category>
     */
    public static SparseArray<Category> getCategoryListSparseArray(ArrayList<Category> categoryList) {
        SparseArray<Category> categorySparseArray = new SparseArray<Category>();

        for (int i = 0; i < categoryList.size(); i++) {
            // Keys are the list positions 0 to size - 1 in ascending order, so append adds each
            // entry at the end.
            categorySparseArray.append(i, categoryList.get(i));
        }

        return categorySparseArray;
    }

    /**
     * Get genre name of station
     */
    public static String getGenresStation(Station station) {
        // Starts from genre and adds ", " plus each of genre2 to genre5 that is not the empty
        // string, so "Rock", "", "Pop", "", "" gives "Rock, Pop". Each of genre2 to genre5 must be
        // non-null, since equals is called on it.
        String genres = station.getGenre();
        if (!station.getGenre2().equals("")) {
            genres += ", " + station.getGenre2();
        }
        if (!station.getGenre3().equals("")) {
            genres += ", " + station.getGenre3();
        }
        if (!station.getGenre4().equals("")) {
            genres += ", " + station.getGenre4();
        }
        if (!station.getGenre5().equals("")) {
            genres += ", " + station.getGenre5();
        }
        return genres;
    }

    public static void hideSoftKeyboard(Context mContext, View input) {
        InputMethodManager in = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS hides the keyboard unless it was opened with an explicit forced show
        // request. The view only supplies the window token.
        in.hideSoftInputFromWindow(input.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
