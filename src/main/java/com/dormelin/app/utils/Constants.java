/*
 * Collects app-wide values: the page size used for offsets, strings naming player and connectivity
 * broadcast actions, player status labels, other key strings, and feature switches.
 */
package com.dormelin.app.utils;

public class Constants {
    /**
     * Page size: AppFunction.getOffset multiplies by it, so page 2 starts at offset 50.
     */
    public static final int limit = 50;
    public static final String result_type = "json";
    public static final String media_type = "audio/mpeg";
    public static final String ACTION_BROADCAST_PLAYING_RADIO = "PLAYING_RADIO";
    public static final String ACTION_BROADCAST_ERROR_RADIO = "ERROR_RADIO";
    public static final String ACTION_BROADCAST_BUFFERING_RADIO = "BUFFERING_RADIO";
    public static final String ACTION_BROADCAST_PAUSED_RADIO = "PAUSED_RADIO";
    public static final String ACTION_BROADCAST_STOPPED_RADIO = "STOPPED_RADIO";
    public static final String play_status = "Playing";
    public static final String pause_status = "Pause";
    public static final String stop_status = "Stop";
    public static final String buffering_status = "Buffering";
    public static final String ACTION_BROADCAST_CONNECTIVITY_LOST = "CONNECTIVITY_LOST";
    public static final String ACTION_BROADCAST_CONNECTIVITY_DISPO = "CONNECTIVITY_DISPO";
    public static final String ACTION_BROADCAST_CONNECTIVITY_CHANGE = "CONNECTIVITY_CHANGE";
    public static final String ACTION_BROADCAST_FAVORITE_STATION = "FAVORITE_STATION";
    public static final String favorite_action = "favorite";
    public static final String connectivity_status = "connectivity_status";
    /**
     * Permission the player's receivers ask of a sender; the manifest grants it to this app alone.
     */
    public static final String player_permission = "com.dormelin.app.permission.PLAYER";
    /**
     * Unlike the other fields, these three are neither final nor primitive, so any code can change
     * them at runtime, including setting them to null.
     */
    public static Boolean isFabricEnabled = false;
    public static Boolean isFbEventsEnabled = false;
    public static Boolean isAdMobEnabled = true;
}
