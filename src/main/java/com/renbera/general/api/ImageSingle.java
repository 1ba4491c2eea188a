package com.renbera.general.api;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of images, one Image per item element. The list starts empty, never null.
 */
public class ImageSingle {

    protected List<Image> item = new ArrayList<Image>();

    /**
     * Get the value of item
     *
     * @return the value of item
     */
    public List<Image> getItem() {
        return item;
    }

    /**
     * Set the value of item
     *
     * @param item new value of item
     */
    public void setItem(List<Image> item) {
        // Keeps the caller's list, not a copy, so later changes by the caller show here too.
        this.item = item;
    }

}
