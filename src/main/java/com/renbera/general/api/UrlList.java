package com.renbera.general.api;

import java.util.ArrayList;
import java.util.List;

/**
 * A module's links, one Url per item element. The list starts empty, never null.
 */
public class UrlList {

    protected List<Url> item = new ArrayList<Url>();

    /**
     * Get the value of item
     *
     * @return the value of item
     */
    public List<Url> getItem() {
        return item;
    }

    /**
     * Set the value of item
     *
     * @param item new value of item
     */
    public void setItem(List<Url> item) {
        // Stores the given list itself, not a copy. Passing null makes getItem return null.
        this.item = item;
    }

}
