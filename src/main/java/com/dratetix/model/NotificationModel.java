package com.dratetix.model;

/**
 * One row of the notification list: its title, its type (Const.TYPE_ALERT or TYPE_INFO) and
 * its date-time in milliseconds, as text.
 */
public class NotificationModel {

    private final String title;
    private final String type;
    private final String datetime;

    public NotificationModel(String title, String type, String datetime) {
        this.title = title;
        this.type = type;
        this.datetime = datetime;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getDatetime() {
        return datetime;
    }
}
