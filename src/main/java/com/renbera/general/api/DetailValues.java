package com.renbera.general.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The values of one module detail, one String per item element. The list starts empty, never null.
 */
public class DetailValues {

    protected List<String> item = new ArrayList<String>();

    /**
     * Get the value of item
     *
     * @return the value of item
     */
    public List<String> getItem() {
        return item;
    }

    /**
     * Set the value of item
     *
     * @param item new value of item
     */
    public void setItem(List<String> item) {
        // Stores the given list itself, not a copy. Passing null makes getItem return null
        // afterwards.
        this.item = item;
    }

}
