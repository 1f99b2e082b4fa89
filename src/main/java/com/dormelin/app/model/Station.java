/*
 * Holds one station's fields as read from the API's keys, and is the payload that MainActivity
 * stores as JSON and whose id it uses for the playlist request.
 */
package com.dormelin.app.model;

/**
 * A station of the directory or of the favourites; the tag_* names are the keys of the API's
 * answers. The id stays -1 until one is read, and the text fields start empty.
 */
public class Station {
    /**
     * Each key equals its field's name, so JSON read by these keys and JSON written by Gson from
     * the fields use the same names.
     */
    public static final String tag_id = "id";
    public static final String tag_name = "name";
    public static final String tag_logo = "logo";
    public static final String tag_mt = "mt";
    public static final String tag_br = "br";
    public static final String tag_lc = "lc";
    public static final String tag_ct = "ct";
    public static final String tag_ml = "ml";
    /**
     * Up to five genre slots; slots never set stay empty strings rather than null.
     */
    public static final String tag_genre = "genre";
    public static final String tag_genre2 = "genre2";
    public static final String tag_genre3 = "genre3";
    public static final String tag_genre4 = "genre4";
    public static final String tag_genre5 = "genre5";

    /**
     * getId is appended to the playlist request, so a station left at -1 requests id -1.
     */
    private int id = -1;
    private String name = "";
    private String logo = "";
    private String mt = "";
    /**
     * br, lc and ml stay 0 when their keys are never read.
     */
    private int br;
    private int lc;
    private String ct = "";
    private int ml;
    private String genre = "";
    private String genre2 = "";
    private String genre3 = "";
    private String genre4 = "";
    private String genre5 = "";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    /**
     * Names may hold &amp;, which MainActivity turns into & for display.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getMt() {
        return mt;
    }

    public void setMt(String mt) {
        this.mt = mt;
    }

    public int getBr() {
        return br;
    }

    public void setBr(int br) {
        this.br = br;
    }

    public int getLc() {
        return lc;
    }

    public void setLc(int lc) {
        this.lc = lc;
    }

    public String getCt() {
        return ct;
    }

    public void setCt(String ct) {
        this.ct = ct;
    }

    public int getMl() {
        return ml;
    }

    public void setMl(int ml) {
        this.ml = ml;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getGenre2() {
        return genre2;
    }

    public void setGenre2(String genre2) {
        this.genre2 = genre2;
    }

    public String getGenre3() {
        return genre3;
    }

    public void setGenre3(String genre3) {
        this.genre3 = genre3;
    }

    public String getGenre4() {
        return genre4;
    }

    public void setGenre4(String genre4) {
        this.genre4 = genre4;
    }

    public String getGenre5() {
        return genre5;
    }

    public void setGenre5(String genre5) {
        this.genre5 = genre5;
    }
}
