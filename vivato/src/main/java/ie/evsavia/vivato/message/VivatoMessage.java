/*
 * Carries one message's addressing fields, content and a map of string attributes, with plain
 * getters and setters. It is serializable because the message services copy it to bytes: in
 * memory, or as files on disk that are read back after a restart. The id stays null until the
 * message is first queued, and queues match received messages to acknowledgements by that id.
 */
package ie.evsavia.vivato.message;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A message; its id is given when it is first sent to a queue.
 */
public class VivatoMessage implements Serializable {

    /**
     * Queued messages are stored as serialized bytes, on disk by the folder-based service, so
     * changing this value makes earlier stored messages fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Null until AbstractMessageService.giveId sets a random UUID; LocalMessageQueue's receivers
     * find a message to acknowledge by this value.
     */
    private String messageId;
    private String destination;
    private String source;
    private String correlationId;
    private boolean registered;
    private String contentType;
    private String userAgent;
    private String content;
    private String userField1;
    private String userField2;
    private String userField3;
    /**
     * Keys and values are put only as strings by setStringAttribute, but getAttributes hands out
     * this map itself, so callers can change it directly; every value must be serializable for
     * toBytes to work.
     */
    private final Map attributes = new HashMap();

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUserField1() {
        return userField1;
    }

    public void setUserField1(String userField1) {
        this.userField1 = userField1;
    }

    public String getUserField2() {
        return userField2;
    }

    public void setUserField2(String userField2) {
        this.userField2 = userField2;
    }

    public String getUserField3() {
        return userField3;
    }

    public void setUserField3(String userField3) {
        this.userField3 = userField3;
    }

    public String getStringAttribute(String name) {
        return (String) attributes.get(name);
    }

    /**
     * Returns the live map, not a copy; ClientInterface.toXml casts each key and non-null value to
     * String.
     */
    public Map getAttributes() {
        return attributes;
    }

    public void setStringAttribute(String name, String value) {
        attributes.put(name, value);
    }

    /**
     * Used in log and exception messages; unset fields print as "null".
     */
    public String toString() {
        return "message " + messageId + " from " + source + " to " + destination;
    }
}
