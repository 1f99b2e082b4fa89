/*
 * Groups HTTP status codes, request addresses and query parameter names for the web API. As
 * interface fields, they are all implicitly public, static and final.
 */
package com.dormelin.app.utils;

public interface RequestUrlConstant {
    int STATUS_200 = 200;
    int STATUS_304 = 304;
    int STATUS_400 = 400;
    int STATUS_401 = 401;
    int STATUS_403 = 403;
    int STATUS_404 = 404;
    String api_key = "YOUR_API_KEY";
    String url_api = "http://api.shoutcast.com/";
    String url_all_category = "http://api.shoutcast.com/genre/secondary";
    String url_station_search = "http://api.shoutcast.com/legacy/stationsearch";
    String url_station_genre = "http://api.shoutcast.com/station/advancedsearch";
    String genre_id = "genre_id";
    String key = "k";
    String type = "f";
    String limit = "limit";
    String mt = "mt";
    String parent_id = "parentid";
}
