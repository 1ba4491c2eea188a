package com.renbera.general.api.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User profile. populateFromJson fills most fields from a JSON string, replacing missing text with
 * "" and missing flags with false.
 */
public class EndUser {
    private String firstName;
    private String lastName;
    private String phoneNumber;
    private String email;
    private String endUserId;
    private String streetAddress;
    private String postalCode;
    private String coverPhotoUrl;
    private String profilePhotoUrl;
    private String deviceId;
    private boolean hasCoverPhoto;
    private boolean hasProfilePhoto;
    private String firebaseToken;
    private String fireBaseUser;
    private boolean phoneVerified;
    private boolean hasPasscode;

    public EndUser(){



    }

    /**
     * Get the value of firstName
     *
     * @return the value of firstName
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * Set the value of firstName
     *
     * @param firstName new value of firstName
     */
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /**
     * Get the value of lastName
     *
     * @return the value of lastName
     */
    public String getLastName() {
        return lastName;
    }

    /**
     * Set the value of lastName
     *
     * @param lastName new value of lastName
     */
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Get the value of phoneNumber
     *
     * @return the value of phoneNumber
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Set the value of phoneNumber
     *
     * @param phoneNumber new value of phoneNumber
     */
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Get the value of email
     *
     * @return the value of email
     */
    public String getEmail() {
        return email;
    }

    /**
     * Set the value of email
     *
     * @param email new value of email
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Get the value of endUserId
     *
     * @return the value of endUserId
     */
    public String getEndUserId() {
        return endUserId;
    }

    /**
     * Set the value of endUserId
     *
     * @param endUserId new value of endUserId
     */
    public void setEndUserId(String endUserId) {
        this.endUserId = endUserId;
    }

    /**
     * Get the value of streetAddress
     *
     * @return the value of streetAddress
     */
    public String getStreetAddress() {
        return streetAddress;
    }

    /**
     * Set the value of streetAddress
     *
     * @param streetAddress new value of streetAddress
     */
    public void setStreetAddress(String streetAddress) {
        this.streetAddress = streetAddress;
    }

    /**
     * Get the value of postalCode
     *
     * @return the value of postalCode
     */
    public String getPostalCode() {
        return postalCode;
    }

    /**
     * Set the value of postalCode
     *
     * @param postalCode new value of postalCode
     */
    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    /**
     * Get the value of coverPhotoUrl
     *
     * @return the value of coverPhotoUrl
     */
    public String getCoverPhotoUrl() {
        return coverPhotoUrl;
    }

    /**
     * Set the value of coverPhotoUrl
     *
     * @param coverPhotoUrl new value of coverPhotoUrl
     */
    public void setCoverPhotoUrl(String coverPhotoUrl) {
        this.coverPhotoUrl = coverPhotoUrl;
    }

    /**
     * Get the value of profilePhotoUrl
     *
     * @return the value of profilePhotoUrl
     */
    public String getProfilePhotoUrl() {
        return profilePhotoUrl;
    }

    /**
     * Set the value of profilePhotoUrl
     *
     * @param profilePhotoUrl new value of profilePhotoUrl
     */
    public void setProfilePhotoUrl(String profilePhotoUrl) {
        this.profilePhotoUrl = profilePhotoUrl;
    }

    /**
     * Get the value of deviceId
     *
     * @return the value of deviceId
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Set the value of deviceId
     *
     * @param deviceId new value of deviceId
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Get the value of hasCoverPhoto
     *
     * @return the value of hasCoverPhoto
     */
    public boolean isHasCoverPhoto() {
        return hasCoverPhoto;
    }

    /**
     * Set the value of hasCoverPhoto
     *
     * @param hasCoverPhoto new value of hasCoverPhoto
     */
    public void setHasCoverPhoto(boolean hasCoverPhoto) {
        this.hasCoverPhoto = hasCoverPhoto;
    }

    public boolean isHasProfilePhoto() {
        return hasProfilePhoto;
    }

    public void setHasProfilePhoto(boolean hasProfilePhoto) {
        this.hasProfilePhoto = hasProfilePhoto;
    }

    public String getFirebaseToken() {
        return firebaseToken;
    }

    public void setFirebaseToken(String firebaseToken) {
        this.firebaseToken = firebaseToken;
    }

    public String getFireBaseUser() {
        return fireBaseUser;
    }

    public void setFireBaseUser(String fireBaseUser) {
        this.fireBaseUser = fireBaseUser;
    }

    public boolean isPhoneVerified() {
        return phoneVerified;
    }

    public void setPhoneVerified(boolean phoneVerified) {
        this.phoneVerified = phoneVerified;
    }

    public boolean isHasPasscode() {
        return hasPasscode;
    }

    public void setHasPasscode(boolean hasPasscode) {
        this.hasPasscode = hasPasscode;
    }

    /**
     * Each listed field is written on every call, so a key absent from the JSON clears the old
     * value to "" or false. A JSONException stops parsing partway; fields set before it keep their
     * new values and later ones keep their old values.
     */
    public void populateFromJson(String data) {
        try {
            JSONObject json = new JSONObject(data);
            String endUserId = "";
            if (json.has("id") && !json.isNull("id")) {
                endUserId = json.getString("id");

            }
            setEndUserId(endUserId);
            String firstName = "";
            if (json.has("first_name") && !json.isNull("first_name")) {
                firstName = json.getString("first_name");
            }
            setFirstName(firstName);
            String lastName = "";
            if (json.has("last_name") && !json.isNull("last_name")) {
                lastName = json.getString("last_name");
            }
            setLastName(lastName);
            String phoneNumber = "";
            if (json.has("phone") && !json.isNull("phone")) {
                phoneNumber = json.getString("phone");
            }
            setPhoneNumber(phoneNumber);
            String email = "";
            if (json.has("email") && !json.isNull("email")) {
                email = json.getString("email");

            }
            setEmail(email);
            String streetAddress = "";
            if (json.has("street_one") && !json.isNull("street_one")) {
                streetAddress = json.getString("street_one");

            }
            setStreetAddress(streetAddress);
            String postalCode = "";
            if (json.has("postal_code") && !json.isNull("postal_code")) {
                postalCode = json.getString("postal_code");
            }
            setPostalCode(postalCode);
            boolean phoneVerified = false;
            // Only the integer 1 counts as verified; any other number gives false, and a value
            // getInt cannot read throws and ends the parse.
            if (json.has("phone_verified") && !json.isNull("phone_verified") && json.getInt("phone_verified") == 1) {
                phoneVerified = true;
            }
            setPhoneVerified(phoneVerified);
            boolean hasPass = false;
            // getBoolean also reads the strings "true" and "false"; any other value throws and
            // ends the parse.
            if (json.has("has_passcode") && !json.isNull("has_passcode") && json.getBoolean("has_passcode")) {
                hasPass = true;
            }
            setHasPasscode(hasPass);
            // When "pictures" is absent or null, the photo fields keep their earlier values
            // instead of being reset.
            if (json.has("pictures") && !json.isNull("pictures")) {
                String pictureData = json.getString("pictures");
                if (pictureData != null) {
                    // "pictures" is read as text and parsed again, so it must be a valid JSON
                    // object or the parse ends with an exception.
                    JSONObject pictures = new JSONObject(pictureData);
                    // These fields are assigned directly, not through the setters; hasCoverPhoto
                    // only reflects whether the key is present, even if its value is empty.
                    if (!pictures.has("cover")) {
                        coverPhotoUrl = "";
                        hasCoverPhoto = false;
                    } else {
                        coverPhotoUrl = pictures.getString("cover");
                        hasCoverPhoto = true;
                    }
                    if (!pictures.has("profile")) {
                        profilePhotoUrl = "";
                        hasProfilePhoto = false;
                    } else {
                        profilePhotoUrl = pictures.getString("profile");
                        hasProfilePhoto = true;
                    }
                }
            }

            // Unlike the text fields above, a missing token becomes null rather than "".
            String firebaseToken = null;
            if (json.has("firebase_token") && !json.isNull("firebase_token")) {
                firebaseToken = json.getString("firebase_token");
            }
            setFirebaseToken(firebaseToken);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" when the profile is complete; otherwise a heading followed by one bullet line per
     * missing field, e.g. a missing last name and email give two lines.
     */
    public String validateEndUser() {
        String errMessage = "";
        if (!profileIsComplete()) {
            errMessage = "The following fields are required:";
            if (firstName == null || firstName.equalsIgnoreCase("")) {
                errMessage += "\n•" + " " + "First name";
            }
            if (lastName == null || lastName.equalsIgnoreCase("")) {
                errMessage += "\n•" + " " + "Last name";
            }
            if (email == null || email.equalsIgnoreCase("")) {
                errMessage += "\n•" + " " + "Email address";
            }
        }
        return errMessage;
    }

    /**
     * True only when first name, last name and email are all non-null and not empty;
     * whitespace-only values still count as filled.
     */
    public boolean profileIsComplete() {
        boolean complete = false;
        if ((firstName != null && !firstName.equalsIgnoreCase("")) && (lastName != null && !lastName.equalsIgnoreCase("")) && (email != null && !email.equalsIgnoreCase(""))) {
            complete = true;
        }
        return complete;
    }
}
