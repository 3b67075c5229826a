/*
 * Validates a subscriber config: the shared project and credential checks from ConfigValidator run
 * first, then a response adapter must be present.
 */
package com.raltavia.bits.framework.pubsub.validators;

import com.raltavia.bits.framework.pubsub.config.SubscriberConfig;
import com.raltavia.bits.framework.pubsub.core.Constants;
import com.raltavia.bits.framework.pubsub.exceptions.PubSubFrwkException;

public class SubscriberConfigValidator extends ConfigValidator {


    public static void validateSubscriberConfig(SubscriberConfig subscriberConfig) throws PubSubFrwkException {

        validateConfig(subscriberConfig);

        // A missing response adapter is reported with the MESSAGE_HANDLE_NULL code.
        if(subscriberConfig.getResponseAdapter()==null) {
            throw new PubSubFrwkException(PubSubFrwkException.MESSAGE_HANDLE_NULL, Constants.MESSAGE_HANDLE_NULL);
        }
    }
}
