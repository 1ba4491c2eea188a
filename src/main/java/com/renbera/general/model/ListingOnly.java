package com.renbera.general.model;

/**
 * An organization shown as a single listing page instead of a full app: its name, description,
 * contact details, images and address (once with line breaks for display, once with commas for
 * the maps search).
 */
public class ListingOnly {

    /**
     * Every field is null until set; none has a default.
     */
    private String name;
    private String description;
    private String phone;
    private String email;
    private String logo;
    private String background;
    /**
     * The address is held twice: this copy with line breaks for showing, formattedAddress with
     * commas for the maps search. When one changes, change both.
     */
    private String displayAddress;
    private String formattedAddress;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public String getDisplayAddress() {
        return displayAddress;
    }

    public void setDisplayAddress(String displayAddress) {
        this.displayAddress = displayAddress;
    }

    public String getFormattedAddress() {
        return formattedAddress;
    }

    public void setFormattedAddress(String formattedAddress) {
        this.formattedAddress = formattedAddress;
    }
}
