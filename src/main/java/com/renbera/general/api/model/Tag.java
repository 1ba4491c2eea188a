package com.renbera.general.api.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tag read from a JSON object. The flags are boxed Booleans, so they stay null until a setter or
 * the JSON setters run.
 */
public class Tag {

    private String tagId;
    private String tagTitle;
    private Boolean isPublic;
    private Boolean isAssigned;
    private Boolean chatEnabled;

    public Tag() {
    }

    /**
     * Get the value of tagId
     *
     * @return the value of tagId
     */
    public String getTagId() {
        return tagId;
    }

    /**
     * Set the value of tagId
     *
     * @param tagId new value of tagId
     */
    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    /**
     * Method Gets Tag Id from Bundled Json Object.
     * @param jsonObject
     */
    public void setTagIdWithJSON(JSONObject jsonObject) {
        // When "id" is missing, the tag id keeps its earlier value and does not become null.
        if (jsonObject.has("id")){
            try {
                setTagId(jsonObject.getString("id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Get the value of tagTitle
     *
     * @return the value of tagTitle
     */
    public String getTagTitle() {
        return tagTitle;
    }

    /**
     * Set the value of tagTitle
     *
     * @param tagTitle new value of tagTitle
     */
    public void setTagTitle(String tagTitle) {
        this.tagTitle = tagTitle;
    }

    /**
     * Method Gets Tag Title from Bundled Json Object.
     * @param jsonObject
     */
    public void setTagTitleWithJSON(JSONObject jsonObject) {
        // Like the id, a missing "title" leaves the title unchanged.
        if (jsonObject.has("title")){
            try {
                setTagTitle(jsonObject.getString("title"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    public Boolean getPublic() {
        return isPublic;
    }

    public void setPublic(Boolean aPublic) {
        isPublic = aPublic;
    }

    /**
     * Method Gets Public Tag Status Bundled Json Object.
     * @param jsonObject
     */
    public void setPublicWithJSON(JSONObject jsonObject) {
        // A missing key or a JSON null gives false. Otherwise the value is read as a string and
        // only "1" means true, so the boolean true, read as "true", gives false.
        if (jsonObject.has("is_public")){
            try {
                if (jsonObject.isNull("is_public")) {
                    setPublic(false);
                } else {
                    if (jsonObject.getString("is_public").equalsIgnoreCase("1")) {
                        setPublic(true);
                    } else {
                        setPublic(false);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            setPublic(false);
        }
    }

    public Boolean getAssigned() {
        return isAssigned;
    }

    public void setAssigned(Boolean assigned) {
        isAssigned = assigned;
    }

    /**
     * Method Gets Assigned Tag Status Bundled Json Object.
     * @param jsonObject
     */
    public void setAssignedWithJSON(JSONObject jsonObject) {
        // Same rule as is_public: only the text "1" marks the tag as assigned.
        if (jsonObject.has("is_assigned")){
            try {
                if (jsonObject.isNull("is_assigned")) {
                    setAssigned(false);
                } else {
                    if (jsonObject.getString("is_assigned").equalsIgnoreCase("1")) {
                        setAssigned(true);
                    } else {
                        setAssigned(false);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            setAssigned(false);
        }
    }

    /**
     * Get the value of chatEnabled
     *
     * @return the value of chatEnabled
     */
    public Boolean getChatEnabled() {
        return chatEnabled;
    }

    /**
     * Set the value of chatEnabled
     *
     * @param chatEnabled new value of chatEnabled
     */
    public void setChatEnabled(Boolean chatEnabled) {
        this.chatEnabled = chatEnabled;
    }

    /**
     * Method Gets Chat Enabled Tag Status Bundled Json Object.
     * @param jsonObject
     */
    public void setChatEnabledWithJSON(JSONObject jsonObject) {
        // Same rule: only the text "1" enables chat; missing or null gives false.
        if (jsonObject.has("chat_enabled")){
            try {
                if (jsonObject.isNull("chat_enabled")) {
                    setChatEnabled(false);
                } else {
                    if (jsonObject.getString("chat_enabled").equalsIgnoreCase("1")) {
                        setChatEnabled(true);
                    } else {
                        setChatEnabled(false);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            setChatEnabled(false);
        }
    }

    /**
     * Method Sets data from a Json Object
     * @param jsonObject
     */
    public void populateFromJSON(JSONObject jsonObject) {
        // Each step handles its own errors, so a bad field does not stop the ones after it. The
        // three flags always end up non-null after this runs.
        setTagIdWithJSON(jsonObject);
        setTagTitleWithJSON(jsonObject);
        setPublicWithJSON(jsonObject);
        setAssignedWithJSON(jsonObject);
        setChatEnabledWithJSON(jsonObject);
    }
}
