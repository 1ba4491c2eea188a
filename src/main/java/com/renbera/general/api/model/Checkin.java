/*
 * Holds the fields of one check-in as strings, set one by one through setters and read back
 * through getters. Four setters (first name, last name, email and phone) turn null into empty
 * text. The rest store their argument as given, so passing null there replaces the empty default.
 */
package com.renbera.general.api.model;

/**
 * The values posted by one check-in. Text fields start empty, and a profile value that is null
 * (e.g. no phone) is kept empty, since the post takes no null text; latitude and longitude stay
 * null until a location is known.
 */
public class Checkin {

    /**
     * Counts are kept as text; nothing in this class checks that they hold a number.
     */
    private String adultCount = "";
    private String childCount = "";
    private String campusId = "";
    private String firstName = "";
    private String lastName = "";
    private String emailAddress = "";
    private String phoneNumber = "";
    /**
     * With no initializer, latitude and longitude are the only fields that start as null rather
     * than empty.
     */
    private String latitude;
    private String longitude;
    private String deviceIdentifier = "";
    private String eventName = "";
    private String comments = "";

    public Checkin() {
    }

    public String getAdultCount() {
        return adultCount;
    }

    public void setAdultCount(String adultCount) {
        this.adultCount = adultCount;
    }

    public String getChildCount() {
        return childCount;
    }

    public void setChildCount(String childCount) {
        this.childCount = childCount;
    }

    public String getCampusId() {
        return campusId;
    }

    public void setCampusId(String campusId) {
        this.campusId = campusId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        // After any call this field is non-null, e.g. setFirstName(null) leaves "", not null.
        this.firstName = firstName == null ? "" : firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName == null ? "" : lastName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress == null ? "" : emailAddress;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber == null ? "" : phoneNumber;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getDeviceIdentifier() {
        return deviceIdentifier;
    }

    public void setDeviceIdentifier(String deviceIdentifier) {
        // Stored as given, so setDeviceIdentifier(null) makes getDeviceIdentifier return null
        // despite the empty default.
        this.deviceIdentifier = deviceIdentifier;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        // Like the event name and device setters, this keeps a null it is given.
        this.comments = comments;
    }
}
