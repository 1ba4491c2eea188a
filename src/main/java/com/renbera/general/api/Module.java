package com.renbera.general.api;

/**
 * Module record. Ids and timestamps are kept as Strings, and moduleOrder is a primitive int, so an
 * unset order reads as 0.
 */
public class Module {

    protected String created;
    protected String modified;
    protected String moduleId;
    protected String moduleTitle;
    protected String moduleName;
    protected int moduleOrder;
    /**
     * Boxed so it can be null when no banner id is given; unboxing a null throws
     * NullPointerException.
     */
    protected Integer moduleBannerId;
    protected String moduleTile;
    protected String moduleTileWide;
    /**
     * useTileWide (a String) and wideTile (a boolean) are set separately; no code here keeps them
     * in step.
     */
    protected String useTileWide;
    protected boolean wideTile;
    protected String moduleType;
    /**
     * Nested lists; these stay null until set, so check before following them.
     */
    protected UrlList moduleUrls;
    protected ItemDetails moduleDetails;
    protected String parentModuleId;
    
    /**
     * Get the value of created
     *
     * @return the value of created
     */
    public String getCreated() {
        return created;
    }

    /**
     * Set the value of created
     *
     * @param created new value of created
     */
    public void setCreated(String created) {
        this.created = created;
    }

    /**
     * Get the value of modified
     *
     * @return the value of modified
     */
    public String getModified() {
        return modified;
    }

    /**
     * Set the value of modified
     *
     * @param modified new value of modified
     */
    public void setModified(String modified) {
        this.modified = modified;
    }

    /**
     * Get the value of moduleId
     *
     * @return the value of moduleId
     */
    public String getModuleId() {
        return moduleId;
    }

    /**
     * Set the value of moduleId
     *
     * @param moduleId new value of moduleId
     */
    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    /**
     * Get the value of moduleTitle
     *
     * @return the value of moduleTitle
     */
    public String getModuleTitle() {
        return moduleTitle;
    }

    /**
     * Set the value of moduleTitle
     *
     * @param moduleTitle new value of moduleTitle
     */
    public void setModuleTitle(String moduleTitle) {
        this.moduleTitle = moduleTitle;
    }

    /**
     * Get the value of moduleName
     *
     * @return the value of moduleName
     */
    public String getModuleName() {
        return moduleName;
    }

    /**
     * Set the value of moduleName
     *
     * @param moduleName new value of moduleName
     */
    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    /**
     * Get the value of moduleOrder
     *
     * @return the value of moduleOrder
     */
    public int getModuleOrder() {
        return moduleOrder;
    }

    /**
     * Set the value of moduleOrder
     *
     * @param moduleOrder new value of moduleOrder
     */
    public void setModuleOrder(int moduleOrder) {
        this.moduleOrder = moduleOrder;
    }

    /**
     * Get the value of moduleBannerId
     *
     * @return the value of moduleBannerId
     */
    public Integer getModuleBannerId() {
        return moduleBannerId;
    }

    /**
     * Set the value of moduleBannerId
     *
     * @param moduleBannerId new value of moduleBannerId
     */
    public void setModuleBannerId(Integer moduleBannerId) {
        this.moduleBannerId = moduleBannerId;
    }

    /**
     * Get the value of moduleTile
     *
     * @return the value of moduleTile
     */
    public String getModuleTile() {
        return moduleTile;
    }

    /**
     * Set the value of moduleTile
     *
     * @param moduleTile new value of moduleTile
     */
    public void setModuleTile(String moduleTile) {
        this.moduleTile = moduleTile;
    }

    /**
     * Get the value of moduleType
     *
     * @return the value of moduleType
     */
    public String getModuleType() {
        return moduleType;
    }

    /**
     * Set the value of moduleType
     *
     * @param moduleType new value of moduleType
     */
    public void setModuleType(String moduleType) {
        this.moduleType = moduleType;
    }

    /**
     * Get the value of moduleUrls
     *
     * @return the value of moduleUrls
     */
    public UrlList getModuleUrls() {
        return moduleUrls;
    }

    /**
     * Set the value of moduleUrls
     *
     * @param moduleUrls new value of moduleUrls
     */
    public void setModuleUrls(UrlList moduleUrls) {
        this.moduleUrls = moduleUrls;
    }

    /**
     * Get the value of moduleDetails
     *
     * @return the value of moduleDetails
     */
    public ItemDetails getModuleDetails() {
        return moduleDetails;
    }

    /**
     * Set the value of moduleDetails
     *
     * @param moduleDetails new value of moduleDetails
     */
    public void setModuleDetails(ItemDetails moduleDetails) {
        this.moduleDetails = moduleDetails;
    }

    /**
     * Get the value of moduleTileWide
     *
     * @return the value of moduleTileWide
     */
    public String getModuleTileWide() {
        return moduleTileWide;
    }

    /**
     * Set the value of moduleTileWide
     *
     * @param moduleTileWide new value of moduleTileWide
     */
    public void setModuleTileWide(String moduleTileWide) {
        this.moduleTileWide = moduleTileWide;
    }

    /**
     * Get the value of useTileWide
     *
     * @return the value of useTileWide
     */
    public String getUseTileWide() {
        return useTileWide;
    }

    /**
     * Set the value of useTileWide
     *
     * @param useTileWide new value of useTileWide
     */
    public void setUseTileWide(String useTileWide) {
        this.useTileWide = useTileWide;
    }

    /**
     * Defaults to false until setWideTile is called; nothing here derives it from useTileWide.
     */
    public boolean isWideTile() {
        return wideTile;
    }

    public void setWideTile(boolean wideTile) {
        this.wideTile = wideTile;
    }

    /**
     * Null when no parent id was set; stored as a String like moduleId.
     */
    public String getParentModuleId() {
        return parentModuleId;
    }

    public void setParentModuleId(String parentModuleId) {
        this.parentModuleId = parentModuleId;
    }
    
}
