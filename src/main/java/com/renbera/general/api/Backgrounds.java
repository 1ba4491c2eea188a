package com.renbera.general.api;

/**
 * Two string fields, home and more; either stays null until set, so callers must handle null.
 */
public class Backgrounds {
    protected String home;
    protected String more;

    /**
     * Get the value of home
     *
     * @return the value of home
     */
    public String getHome() {
        return home;
    }

    /**
     * Set the value of home
     *
     * @param home new value of home
     */
    public void setHome(String home) {
        this.home = home;
    }

    /**
     * Get the value of more
     *
     * @return the value of more
     */
    public String getMore() {
        return more;
    }

    /**
     * Set the value of more
     *
     * @param more new value of more
     */
    public void setMore(String more) {
        this.more = more;
    }
    
}
