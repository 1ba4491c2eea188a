/*
 * Holds one notification received from the server as four strings: id, scheduled date, module id
 * and message. buildFromJson fills them from one JSON object, and the setters can fill them one at
 * a time.
 */
package com.renbera.modules.notifications;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Representation of a notification
 */

public class Notification {
    private String notificationId;
    private String scheduledDate;
    private String moduleId;
    private String message;

    public String getNotificationId(){
        return this.notificationId;
    }

    public void setNotificationId(String id){
        this.notificationId = id;
    }

    public String getScheduledDate(){
        return this.scheduledDate;
    }

    public void setScheduledDate(String date){
        this.scheduledDate = date;
    }

    public String getModuleId(){
        return this.moduleId;
    }

    public void setModuleId(String id){
        this.moduleId = id;
    }

    public String getMessage(){
        return this.message;
    }

    public void setMessage(String message){
        this.message = message;
    }

    public void buildFromJson(JSONObject json) {
        try {
            // A key that is missing or JSON null leaves its field as it was, so a reused object
            // keeps its earlier values.
            if (json.has("id") && !json.isNull("id")){
                this.setNotificationId(json.getString("id"));
            }

            if (json.has("scheduled") && !json.isNull("scheduled")){
                this.setScheduledDate(json.getString("scheduled"));
            }

            if (json.has("message") && !json.isNull("message")) {
                this.setMessage(json.getString("message"));
            }

            if (json.has("module_id") && !json.isNull("module_id")) {
                this.setModuleId(json.getString("module_id"));
            }

        } catch (JSONException e) {
            // A failure skips the remaining keys. Fields copied before it keep their values, and
            // the error is only printed.
            e.printStackTrace();
        }
    }
}
