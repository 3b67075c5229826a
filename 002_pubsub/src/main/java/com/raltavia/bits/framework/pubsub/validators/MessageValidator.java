/*
 * Rejects a message unless it has data and a non-empty ordering key, throwing PubSubFrwkException
 * with a distinct code for each failure.
 */
package com.raltavia.bits.framework.pubsub.validators;

import com.raltavia.bits.framework.pubsub.config.PublisherConfig;
import com.raltavia.bits.framework.pubsub.core.Constants;
import com.raltavia.bits.framework.pubsub.exceptions.PubSubFrwkException;
import com.raltavia.bits.framework.pubsub.message.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageValidator {

    private static final Logger logger = LoggerFactory.getLogger(MessageValidator.class);

    /**
     * A null message and a message whose data is null share one error code; the ordering-key check
     * runs only after both pass, so getOrderingKey is never called on null.
     */
    public static void validateMessage(Message message, PublisherConfig publisherConfig) throws PubSubFrwkException {

        if(null == message || null == message.getData()) {
            logger.error("Message is null.");
            throw new PubSubFrwkException(PubSubFrwkException.MESSAGE_NULL, Constants.MESSAGE_NULL);
        }

       // An empty ordering key fails just like a null one.
       if(null == message.getOrderingKey() || message.getOrderingKey().isEmpty()){
            logger.error("Ordering key is missing.");
            throw new PubSubFrwkException(PubSubFrwkException.MISSING_ORDERING_KEY, Constants.MISSING_ORDERING_KEY);
        }
    }

}
