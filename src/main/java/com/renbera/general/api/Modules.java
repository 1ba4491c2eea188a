package com.renbera.general.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The modules of a home reply, one Module per item element, in display order. The list starts empty, never null.
 */
public class Modules {

    protected List<Module> item = new ArrayList<Module>();

    /**
     * Get the value of item
     *
     * @return the value of item
     */
    public List<Module> getItem() {
        return item;
    }

    /**
     * Set the value of item
     *
     * @param item new value of item
     */
    public void setItem(List<Module> item) {
        // Keeps the caller's list and its order, not a copy. Passing null makes getItem return
        // null.
        this.item = item;
    }

}
