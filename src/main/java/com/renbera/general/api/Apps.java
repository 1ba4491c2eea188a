package com.renbera.general.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The apps listed in a home reply, one App per item element. The list starts empty, never null.
 */
public class Apps {

    protected List<App> item = new ArrayList<App>();

    /**
     * Get the value of item
     *
     * @return the value of item
     */
    public List<App> getItem() {
        return item;
    }

    /**
     * Set the value of item
     *
     * @param item new value of item
     */
    public void setItem(List<App> item) {
        // Keeps the caller's list itself, not a copy. Passing null makes getItem return null.
        this.item = item;
    }

}
