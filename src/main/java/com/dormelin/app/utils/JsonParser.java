/*
 * Turns JSON arrays into lists of Category and Station objects. Each list method builds one object
 * per array element, and getCategory calls back into getCategoryList for a nested genre list, so
 * child categories are parsed depth-first to any depth. Optional fields are read in separate try
 * blocks, so a missing or mistyped one keeps its default while the rest are still read. The id is
 * read first in the outer block, and if that read fails every other field is skipped.
 */
package com.dormelin.app.utils;

import com.dormelin.app.model.Category;
import com.dormelin.app.model.Station;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
    /**
     * get List Category
     */
    public static ArrayList<Category> getCategoryList(JSONArray genreArray) {
        ArrayList<Category> categoryList = new ArrayList<Category>();
        JSONObject jsonObject;
        // An element that is not a JSON object throws JSONException, which is logged, and the loop
        // goes on with the next index. A null array throws NullPointerException here.
        for (int i = 0; i < genreArray.length(); i++) {

            try {
                jsonObject = genreArray.getJSONObject(i);
                Category category = getCategory(jsonObject);
                // getCategory always returns an object, so this check never drops one, and a
                // category whose id failed is added with default fields.
                if (category != null) {
                    categoryList.add(category);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return categoryList;
    }

    /**
     * get Item Category
     */
    private static Category getCategory(JSONObject jsonObject) {
        Category category = new Category();
        try {
            category.setId(jsonObject.getInt(Category.tag_id));
            try {
                category.setName(jsonObject.getString(Category.tag_name));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                category.setCount(jsonObject.getInt(Category.tag_count));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                category.setHaschildren(jsonObject.getBoolean(Category.tag_haschildren));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                category.setParentid(jsonObject.getInt(Category.tag_parentid));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Children are read only when haschildren parsed as true, from the shape {"genrelist":
            // {"genre": [...]}}. If that path is missing, this method sets no children.
            if (category.isHaschildren()) {
                try {
                    JSONArray genreArray = jsonObject.getJSONObject("genrelist").getJSONArray("genre");
                    category.setChildren(getCategoryList(genreArray));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return category;
    }

    /**
     * get List Station
     */
    public static ArrayList<Station> getStationList(JSONArray stationArray) {

        ArrayList<Station> stationList = new ArrayList<Station>();
        JSONObject jsonObject;

        for (int i = 0; i < stationArray.length(); i++) {

            try {
                jsonObject = stationArray.getJSONObject(i);
                Station station = getStation(jsonObject);
                // Keeps only stations whose id is not -1. A station whose id could not be read
                // holds whatever id Station starts with, and is dropped only if that value is -1.
                if (station.getId() != -1) {//check null station
                    stationList.add(station);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return stationList;
    }

    /**
     * get Item Station
     */
    private static Station getStation(JSONObject jsonObject) {
        Station station = new Station();
        try {
            station.setId(jsonObject.getInt(Station.tag_id));
            try {
                // For a JSON null, getString returns the text "null" rather than throwing, and
                // AppFunction.isEmptyString treats that text as empty.
                station.setName(jsonObject.getString(Station.tag_name));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                station.setLogo(jsonObject.getString(Station.tag_logo));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                station.setMt(jsonObject.getString(Station.tag_mt));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // getInt also accepts numbers sent as strings, so "128" reads as 128, and it
                // truncates 128.9 to 128. Other text throws and leaves br at its default.
                station.setBr(jsonObject.getInt(Station.tag_br));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                station.setLc(jsonObject.getInt(Station.tag_lc));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                station.setCt(jsonObject.getString(Station.tag_ct));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                station.setMl(jsonObject.getInt(Station.tag_ml));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                station.setGenre(jsonObject.getString(Station.tag_genre));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                station.setGenre2(jsonObject.getString(Station.tag_genre2));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                station.setGenre3(jsonObject.getString(Station.tag_genre3));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                station.setGenre4(jsonObject.getString(Station.tag_genre4));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                station.setGenre5(jsonObject.getString(Station.tag_genre5));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return station;
    }
}
