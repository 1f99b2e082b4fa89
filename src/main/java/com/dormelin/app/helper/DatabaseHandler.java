/*
 * Keeps favorite stations in one SQLite table whose column names come from StationTable.
 * addFavoriteStation turns a Station into a row, getAllFavoriteStations turns rows back into
 * Station objects newest first, and deleteFavoriteStation and isStationFavorite match rows by
 * station id alone. No method here writes the date column: SQLite fills it at insert time, and
 * only the read ordering uses it. Raising DATABASE_VERSION makes onUpgrade drop the table, so
 * every saved favorite is lost and the table is rebuilt empty.
 */
package com.dormelin.app.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dormelin.app.model.Station;
import com.dormelin.app.model.StationTable;
import com.dormelin.app.utils.Debug;

import java.util.ArrayList;

public class DatabaseHandler extends SQLiteOpenHelper {

    // All Static variables
    // Database Name
    private static final String DATABASE_NAME = "dormeLin";

    // Database Version
    private static final int DATABASE_VERSION = 1;

    public DatabaseHandler(Context context) {
        // SQLiteOpenHelper opens the database on the first getWritableDatabase or
        // getReadableDatabase call. It runs onCreate when the file does not exist yet and
        // onUpgrade when the stored version is below DATABASE_VERSION.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // id is INTEGER PRIMARY KEY, so a station id can be stored at most once. date defaults to
        // CURRENT_TIMESTAMP, a UTC text value with one-second resolution, so favorites added
        // within the same second have no defined order among themselves.
        String CREATE_STATION_TABLE = "CREATE TABLE " + StationTable.stationTable + "("
                + StationTable.id + " INTEGER PRIMARY KEY,"
                + StationTable.name + " TEXT,"
                + StationTable.logo + " TEXT,"
                + StationTable.mt + " TEXT,"
                + StationTable.br + " INTEGER,"
                + StationTable.lc + " INTEGER,"
                + StationTable.ct + " TEXT,"
                + StationTable.ml + " INTEGER,"
                + StationTable.genre + " TEXT,"
                + StationTable.genre2 + " TEXT,"
                + StationTable.genre3 + " TEXT,"
                + StationTable.genre4 + " TEXT,"
                + StationTable.genre5 + " TEXT,"
                + StationTable.date + " DATETIME DEFAULT CURRENT_TIMESTAMP" + ")";
        sqLiteDatabase.execSQL(CREATE_STATION_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + StationTable.stationTable);

        // Create tables again
        onCreate(db);
    }

    /**
     * Adding a favorite station
     */
    public void addFavoriteStation(Station station) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        // Every column except date is filled, so the default timestamp applies. If the id already
        // exists, insert fails on the primary key and returns -1 without throwing, and the older
        // row keeps its original date.
        values.put(StationTable.id, station.getId());
        values.put(StationTable.name, station.getName());
        values.put(StationTable.logo, station.getLogo());
        values.put(StationTable.mt, station.getMt());
        values.put(StationTable.br, station.getBr());
        values.put(StationTable.lc, station.getLc());
        values.put(StationTable.ct, station.getCt());
        values.put(StationTable.ml, station.getMl());
        values.put(StationTable.genre, station.getGenre());
        values.put(StationTable.genre2, station.getGenre2());
        values.put(StationTable.genre3, station.getGenre3());
        values.put(StationTable.genre4, station.getGenre4());
        values.put(StationTable.genre5, station.getGenre5());

        // Inserting Row
        db.insert(StationTable.stationTable, null, values);
        // Because the database is closed here, the next getter call on this helper opens it again.
        db.close();
    }

    /**
     * Getting all station
     * Returns List of station
     */
    public ArrayList<Station> getAllFavoriteStations() {
        ArrayList<Station> stationArrayList = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + StationTable.stationTable + " ORDER BY " + StationTable.date + " DESC";

        SQLiteDatabase db = this.getWritableDatabase();
        // On an empty table moveToFirst returns false, the loop is skipped and an empty list is
        // returned.
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Station station = new Station();
                // Columns are looked up by name in the SELECT * result, so their order in the
                // table does not matter. date is selected but not copied into the Station.
                station.setId(cursor.getInt(cursor.getColumnIndex(StationTable.id)));
                station.setName(cursor.getString(cursor.getColumnIndex(StationTable.name)));
                station.setLogo(cursor.getString(cursor.getColumnIndex(StationTable.logo)));
                station.setMt(cursor.getString(cursor.getColumnIndex(StationTable.mt)));
                station.setBr(cursor.getInt(cursor.getColumnIndex(StationTable.br)));
                station.setLc(cursor.getInt(cursor.getColumnIndex(StationTable.lc)));
                station.setCt(cursor.getString(cursor.getColumnIndex(StationTable.ct)));
                station.setMl(cursor.getInt(cursor.getColumnIndex(StationTable.ml)));
                station.setGenre(cursor.getString(cursor.getColumnIndex(StationTable.genre)));
                station.setGenre2(cursor.getString(cursor.getColumnIndex(StationTable.genre2)));
                station.setGenre3(cursor.getString(cursor.getColumnIndex(StationTable.genre3)));
                station.setGenre4(cursor.getString(cursor.getColumnIndex(StationTable.genre4)));
                station.setGenre5(cursor.getString(cursor.getColumnIndex(StationTable.genre5)));
                stationArrayList.add(station);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return stationArrayList;
    }

    /**
     * Delete a favorite station
     */
    public void deleteFavoriteStation(Station station) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Only the station id is used, passed as a bound argument. If no row matches, nothing is
        // deleted and no error is raised.
        db.delete(StationTable.stationTable, StationTable.id + " = ?",
                new String[]{String.valueOf(station.getId())});
        db.close();
    }

    /**
     * Returns true when at least one row has this id, which the primary key limits to exactly one.
     * The cursor is closed in both branches before returning.
     */
    public Boolean isStationFavorite(int id) {
        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT * FROM " + StationTable.stationTable + " WHERE " + StationTable.id + " = ?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(id)});
        Boolean isFavorite;
        if (cursor.getCount() > 0) {
            cursor.close();
            isFavorite = true;
        } else {
            cursor.close();
            isFavorite = false;
        }
        return isFavorite;
    }

    /**
     * Log count of station
     */
    public void logStationsCount() {
        String countQuery = "SELECT  * FROM " + StationTable.stationTable;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        // Loads every row only to read getCount(), then passes the count, as text, to Debug.e.
        Debug.e("logStationsCount", cursor.getCount() + "");
        cursor.close();
    }
}
