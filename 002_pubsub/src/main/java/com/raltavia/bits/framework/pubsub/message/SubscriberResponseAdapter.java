package com.raltavia.bits.framework.pubsub.message;

import com.raltavia.bits.framework.pubsub.exceptions.PubSubFrwkException;

import java.util.List;

/**
 * Callback contract for subscribers, with single and batch message handling plus failure
 * reporting.
 */
public interface SubscriberResponseAdapter extends ResponseAdapter {

    /**
     * 
     * @param Message message
     */
    boolean processMessage(Message message, String topicId);

    /**
     * 
     * @param List < Message > messages
     * @return List<String> messageIds
     */
    List<String> processMessages(List<Message> messages, String topicId);

    /**
     * 
     * @param PubSubFrwkException ex
     * @return true/false
     */
    boolean sendFailedResponse(PubSubFrwkException ex);

}
