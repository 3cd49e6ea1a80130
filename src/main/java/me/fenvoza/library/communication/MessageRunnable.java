/*
 * Base for a keyword handler: a subclass supplies run(), and the caller fills the message fields
 * through the setters before calling it. Keyword and message come from the constructor and can be
 * replaced later. The other fields stay null or zero until set. Only sender and receiver have
 * getters beside keyword and message.
 */
package me.fenvoza.library.communication;

import java.sql.Timestamp;

/**
 * Callback run by {@link MessageAPI#receive} for one keyword; the received message and its
 * metadata are set on it before run() is called.
 */
public abstract class MessageRunnable implements Runnable {
    private String keyword;
    private String message;
    private String sender;
    private String receiver;
    private String message_type;
    private int severity;
    private Timestamp time_received;
    /**
     * One of the MessageAPI transport constants.
     */
    private MessageAPI.Transport transport_type;

    /**
     * The message given here may be replaced by setMessage with the received one.
     */
    public MessageRunnable(String keyword, String message) {
        this.keyword = keyword;
        this.message = message;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public void setMessage_type(String message_type) {
        this.message_type = message_type;
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }

    public void setTime_received(Timestamp time_received) {
        this.time_received = time_received;
    }

    public void setTransport_type(MessageAPI.Transport transport_type) {
        this.transport_type = transport_type;
    }
}
