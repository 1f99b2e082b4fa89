/*
 * Plain data holder for one genre node: setters fill it field by field and getChildren exposes the
 * live list, so callers can build a tree by adding to it directly.
 */
package com.dormelin.app.model;

import java.util.ArrayList;

/**
 * A genre of the directory, with its station count and its child genres (never null).
 */
public class Category {
    /**
     * Key names for reading each field from a JSON record; each matches the field name below.
     */
    public static final String tag_id = "id";
    public static final String tag_name = "name";
    public static final String tag_count = "count";
    public static final String tag_haschildren = "haschildren";
    public static final String tag_parentid = "parentid";

    /**
     * -1 and "" mark a category not yet filled; count, haschildren and parentid default to 0 and
     * false.
     */
    private int id = -1;
    private String name = "";
    private int count;
    private boolean haschildren;
    private int parentid;
    /**
     * setChildren swaps in the caller's list as it is, without copying.
     */
    private ArrayList<Category> children = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isHaschildren() {
        return haschildren;
    }

    public void setHaschildren(boolean haschildren) {
        this.haschildren = haschildren;
    }

    public int getParentid() {
        return parentid;
    }

    public void setParentid(int parentid) {
        this.parentid = parentid;
    }

    public ArrayList<Category> getChildren() {
        return children;
    }

    public void setChildren(ArrayList<Category> children) {
        this.children = children;
    }
}
