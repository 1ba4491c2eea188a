package com.renbera.general.api;

/**
 * Pairs a detail type string with its DetailValues; neither is set on construction, so both start
 * null.
 */
public class Detail {

    protected String detailType;
    protected DetailValues detailValues;

    /**
     * Get the value of detailType
     *
     * @return the value of detailType
     */
    public String getDetailType() {
        return detailType;
    }

    /**
     * Set the value of detailType
     *
     * @param detailType new value of detailType
     */
    public void setDetailType(String detailType) {
        this.detailType = detailType;
    }
    

    /**
     * Get the value of detailValues
     *
     * @return the value of detailValues
     */
    public DetailValues getDetailValues() {
        return detailValues;
    }

    /**
     * Set the value of detailValues
     *
     * @param detailValues new value of detailValues
     */
    public void setDetailValues(DetailValues detailValues) {
        this.detailValues = detailValues;
    }

    
}
