package com.renbera.modules.ccb.model.events;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

import java.io.Serializable;

/**
 * A CCB individual as read from an individuals list, and the person the login and account forms
 * describe. user_id is the individual's id attribute; the form-only fields are not read from XML.
 */
@Root(name = "individual", strict = false)
public class User implements Serializable {
    private static final long serialVersionUID = -1L;

    @Attribute(name = "id", required = false)
    public String id;
    /**
     * Not read from XML; commit fills it from id after parsing, and forms may set it directly.
     */
    public String user_id;

    @Element(required = false)
    public String first_name;
    @Element(required = false)
    public String last_name;
    @Element(required = false)
    public String full_name;
    @Element(required = false)
    public String email;
    @Element(required = false)
    public String gender;
    @Element(required = false)
    public String birthday;
    @Element(required = false)
    public String anniversary;
    @Element(required = false)
    public String membership_date;
    @Element(required = false)
    public String active;

    /**
     * These fields have no annotation, so parsing never fills them; they stay null until a form
     * sets them.
     */
    public String name;
    public String password;
    public String mailing_street_address;
    public String mailing_city;
    public String mailing_state;
    public String mailing_zip;
    public String contact_phone;

    public User() {

    }

    /**
     * Runs after the XML is read: user_id, which parsing leaves null, takes the id attribute,
     * itself null when that is missing.
     */
    @Commit
    private void commit() {
        if (user_id == null) {
            user_id = id;
        }
    }
}
