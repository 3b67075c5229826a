/*
 * Holds one pub/sub message: a string payload, an ordering key, optional string attributes, and
 * the message and ack ids, which only the constructors can set. The publisher copies the payload,
 * attributes and ordering key into the outgoing message, and the ids have getters but no setters.
 */
package com.raltavia.bits.framework.pubsub.message;

import java.util.Map;

public class Message {

    /**
     * Sent by the publisher as UTF-8 bytes.
     */
    private String data;
    private String orderingKey;
    /**
     * May be null. The publisher adds attributes only when this map is non-null and non-empty. The
     * map is stored by reference.
     */
    private Map<String, String> customAttributes;
    private String messageId;
    private String ackId;

    public Message(String data, String orderingKey, Map<String, String> customAttributes) {
        this.data = data;
        this.orderingKey = orderingKey;
        this.customAttributes = customAttributes;
    }

    /**
     * Leaves customAttributes, messageId and ackId null.
     */
    public Message(String data, String orderingKey) {
        this.data = data;
        this.orderingKey = orderingKey;
    }

    public Message(String data, String orderingKey, Map<String, String> customAttributes, String messageId,
            String ackId) {
        this.data = data;
        this.orderingKey = orderingKey;
        this.customAttributes = customAttributes;
        this.messageId = messageId;
        this.ackId = ackId;
    }

    /**
     * Leaves ackId null.
     */
    public Message(String data, String orderingKey, Map<String, String> customAttributes, String messageId) {
        this.data = data;
        this.orderingKey = orderingKey;
        this.customAttributes = customAttributes;
        this.messageId = messageId;
    }

    /**
     * @return the data
     */
    public String getData() {
        return data;
    }

    /**
     * @param data the data to set
     */
    public void setData(String data) {
        this.data = data;
    }

    /**
     * @return the orderingKey
     */
    public String getOrderingKey() {
        return orderingKey;
    }

    /**
     * @param orderingKey the orderingKey to set
     */
    public void setOrderingKey(String orderingKey) {
        this.orderingKey = orderingKey;
    }

    /**
     * @return the customAttributes
     */
    public Map<String, String> getCustomAttributes() {
        return customAttributes;
    }

    /**
     * @param customAttributes the customAttributes to set
     */
    public void setCustomAttributes(Map<String, String> customAttributes) {
        this.customAttributes = customAttributes;
    }

    /**
     * @return the messageId
     */
    public String getMessageId() {
        return messageId;
    }

    /**
     * @return the ackId
     */
    public String getAckId() {
        return ackId;
    }

}
