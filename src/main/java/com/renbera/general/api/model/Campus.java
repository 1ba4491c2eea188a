/*
 * Plain holder for a campus id and name, built empty and filled through setters; both stay null
 * until set, and nothing checks their values.
 */
package com.renbera.general.api.model;

/**
 * One campus of the organization, as listed by api/setup/campuses.
 */
public class Campus {

    private String campusId;
    private String campusName;

    public Campus() {
    }

    public String getCampusId() {
        return campusId;
    }

    public void setCampusId(String campusId) {
        this.campusId = campusId;
    }

    public String getCampusName() {
        return campusName;
    }

    public void setCampusName(String campusName) {
        this.campusName = campusName;
    }
}
