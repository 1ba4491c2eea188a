package com.renbera.general.api;

/**
 * Image record; imgThumbId is a boxed Integer so it can be null when there is no thumbnail id,
 * while imgId is a primitive and defaults to 0.
 */
public class Image {
    /**
     * Null means no value was set; unboxing it into an int throws NullPointerException.
     */
    protected Integer imgThumbId;

    protected int imgId;
    protected String imgData;
    protected String caption;

    /**
     * Get the value of imgThumbId
     *
     * @return the value of imgThumbId
     */
    public Integer getImgThumbId() {
        return imgThumbId;
    }

    /**
     * Set the value of imgThumbId
     *
     * @param imgThumbId new value of imgThumbId
     */
    public void setImgThumbId(Integer imgThumbId) {
        this.imgThumbId = imgThumbId;
    }

    /**
     * Get the value of imgId
     *
     * @return the value of imgId
     */
    public int getImgId() {
        return imgId;
    }

    /**
     * Set the value of imgId
     *
     * @param imgId new value of imgId
     */
    public void setImgId(int imgId) {
        this.imgId = imgId;
    }

    /**
     * Get the value of imgData
     *
     * @return the value of imgData
     */
    public String getImgData() {
        return imgData;
    }

    /**
     * Set the value of imgData
     *
     * @param imgData new value of imgData
     */
    public void setImgData(String imgData) {
        this.imgData = imgData;
    }

    /**
     * Get the value of caption
     *
     * @return the value of caption
     */
    public String getCaption() {
        return caption;
    }

    /**
     * Set the value of caption
     *
     * @param caption new value of caption
     */
    public void setCaption(String caption) {
        this.caption = caption;
    }
    
}
