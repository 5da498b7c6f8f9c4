package com.soldevio.bodytracker.helper;

/**
 * One entry of the messages list. id tells MessageActivity which message to open; isNew marks an
 * unread one.
 */
public class Message {

    private int id;
    private String title;
    private String message;
    private boolean isNew;

    public Message(int id, String title, String message, boolean isNew) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.isNew = isNew;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public boolean getIsNew() {
        return isNew;
    }
}
