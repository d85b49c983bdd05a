/*
 * Plain holder for one notification with a title, body, image reference, seen flag kept as a
 * string, and time string. The body is also exposed under the message name.
 */
package com.solvavo.solvavo.models;

public class Notifications {
    private int id;
    private String title;
    private String body;
    private String image;
    private String is_seen;
    private String time;

    public Notifications(int id, String title, String body, String image, String is_seen, String time) {
        this.id = id;
        this.title = title;
        this.body = body;
        this.image = image;
        this.is_seen = is_seen;
        this.time = time;
    }

    /**
     * Builds a notification without an id, which stays 0 until setId is called.
     */
    public Notifications(String title, String body, String image, String is_seen, String time) {
        this(0, title, body, image, is_seen, time);
    }

    public String getBody() {
        return body;
    }

    public int getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getIs_seen() {
        return is_seen;
    }

    /**
     * Alias for getBody. setMessage likewise writes body, so both names share one field.
     */
    public String getMessage() {
        return body;
    }

    public String getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setIs_seen(String is_seen) {
        this.is_seen = is_seen;
    }

    public void setMessage(String body) {
        this.body = body;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
