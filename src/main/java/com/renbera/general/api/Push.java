package com.renbera.general.api;

/**
 * Holds a key and secret pair as given; both stay null until set.
 */
public class Push {
    protected String uaKey;
    protected String uaSecret;

    /**
     * Get the value of uaKey
     *
     * @return the value of uaKey
     */
    public String getUaKey() {
        return uaKey;
    }

    /**
     * Set the value of uaKey
     *
     * @param uaKey new value of uaKey
     */
    public void setUaKey(String uaKey) {
        this.uaKey = uaKey;
    }
    
    /**
     * Get the value of uaSecret
     *
     * @return the value of uaSecret
     */
    public String getUaSecret() {
        return uaSecret;
    }

    /**
     * Set the value of uaSecret
     *
     * @param uaSecret new value of uaSecret
     */
    public void setUaSecret(String uaSecret) {
        this.uaSecret = uaSecret;
    }

}
