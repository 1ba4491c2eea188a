package com.renbera.general.api;

import java.util.ArrayList;
import java.util.List;

/**
 * A module's details, one Detail per item element. The list starts empty, never null.
 */
public class ItemDetails {

    protected List<Detail> item = new ArrayList<Detail>();

    /**
     * Get the value of item
     *
     * @return the value of item
     */
    public List<Detail> getItem() {
        return item;
    }

    /**
     * Set the value of item
     *
     * @param item new value of item
     */
    public void setItem(List<Detail> item) {
        // Stores the list itself, not a copy. A null argument replaces the initial empty list.
        this.item = item;
    }

}
