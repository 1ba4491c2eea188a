package com.renbera.general.api;

/**
 * Top-level holder for apps, info and modules; each field stays null until its setter is called,
 * so readers should check before following it.
 */
public class Home {

    protected Apps apps;
    protected Info info;
    protected Modules modules;

    /**
     * Get the value of apps
     *
     * @return the value of apps
     */
    public Apps getApps() {
        return apps;
    }

    /**
     * Set the value of apps
     *
     * @param apps new value of apps
     */
    public void setApps(Apps apps) {
        this.apps = apps;
    }

    /**
     * Get the value of info
     *
     * @return the value of info
     */
    public Info getInfo() {
        return info;
    }

    /**
     * Set the value of info
     *
     * @param info new value of info
     */
    public void setInfo(Info info) {
        this.info = info;
    }

    /**
     * Get the value of modules
     *
     * @return the value of modules
     */
    public Modules getModules() {
        return modules;
    }

    /**
     * Set the value of modules
     *
     * @param modules new value of modules
     */
    public void setModules(Modules modules) {
        this.modules = modules;
    }

}
