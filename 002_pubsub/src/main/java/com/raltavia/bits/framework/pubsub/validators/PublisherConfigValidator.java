/*
 * Validates a publisher config in a fixed order. It first rejects null, then runs the shared
 * project and credential checks from ConfigValidator, then checks the publisher rules: a topic id
 * must be set and, when batch processing is on, the batch message count and request byte threshold
 * must stay within fixed caps. Each rule throws PubSubFrwkException, so only the first broken rule
 * is reported.
 */
package com.raltavia.bits.framework.pubsub.validators;

import com.raltavia.bits.framework.pubsub.config.PublisherConfig;
import com.raltavia.bits.framework.pubsub.core.Constants;
import com.raltavia.bits.framework.pubsub.exceptions.PubSubFrwkException;
import com.raltavia.bits.framework.pubsub.message.Message;

public class PublisherConfigValidator extends ConfigValidator{


    /**
     * The byte cap is MAX_MESSAGE_SIZE_MB * MEGABYTE, that is 10 * 1,048,576 = 10,485,760, and
     * long arithmetic keeps the product exact.
     */
    private static final long MEGABYTE = 1024L * 1024L;
    private static final long MAX_MESSAGE_SIZE_MB = 10L;

    /**
     * Delegates to the one-argument overload and wraps it in its own trace lines.
     */
    public static void validatePublisherConfig(PublisherConfig publisherConfig, Message message) throws PubSubFrwkException {

        logger.trace("validatePublisherConfig starts");

         validatePublisherConfig(publisherConfig);

        logger.trace("validatePublisherConfig ends");
    }


    public static void validatePublisherConfig(PublisherConfig publisherConfig) throws PubSubFrwkException {

        logger.trace("validatePublisherConfig starts");

        // This null check must come before validateConfig, which calls getters on the config.
        if(null == publisherConfig) {
            logger.error("Publisher config is empty.");
            throw new PubSubFrwkException(PubSubFrwkException.PUBLISHER_CONFIG_EMPTY, Constants.PUBLISHER_CONFIG_EMPTY);
        }

        validateConfig(publisherConfig);

        if(null==publisherConfig.getTopicId() || publisherConfig.getTopicId().isEmpty()){
            logger.error("Topic id is missing.");
            throw new PubSubFrwkException(PubSubFrwkException.MISSING_TOPIC, Constants.MISSING_TOPIC_ID);
        }

        // The batch limits apply only when batch processing is on; a count of 1000 passes and 1001
        // fails.
        if(publisherConfig.isBatchProcessing() && publisherConfig.getMessageCountBatchSize() > 1000) {
            logger.error("Batch processing message count cannot be greater than 1000.");
            throw new PubSubFrwkException(PubSubFrwkException.BATCH_PROCESSING_MSG_COUNT_EXCEED, Constants.BATCH_PROCESSING_MSG_COUNT_EXCEED);
        }

        // Exactly 10 MiB (10,485,760 bytes) passes, one byte more fails.
        if(publisherConfig.isBatchProcessing() &&  publisherConfig.getRequestBytesThreshold() > MAX_MESSAGE_SIZE_MB * MEGABYTE){
            logger.error("Batch processing message size cannot be greater than 10 mb.");
            throw new PubSubFrwkException(PubSubFrwkException.BATCH_PROCESSING_MSG_SIZE_EXCEED, Constants.BATCH_PROCESSING_MSG_SIZE_EXCEED);
        }


        logger.trace("validatePublisherConfig ends");

    }

}
