/*
 * Checks the settings shared by publisher and subscriber configs and throws PubSubFrwkException,
 * carrying a code and a message, on the first rule that fails. Subclasses call validateConfig
 * before their own checks, so the project id and credential rules are always checked first.
 */
package com.raltavia.bits.framework.pubsub.validators;

import com.raltavia.bits.framework.pubsub.config.PubSubConfig;
import com.raltavia.bits.framework.pubsub.core.Constants;
import com.raltavia.bits.framework.pubsub.exceptions.PubSubFrwkException;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigValidator {


    protected static final Logger logger = LoggerFactory.getLogger(ConfigValidator.class);

    /**
     * Checks run in order: the project id first, then the credential path only when authentication
     * is required; an empty string counts as missing, just like null.
     */
    protected static void validateConfig(PubSubConfig pubSubConfig) throws PubSubFrwkException {

        if(null == pubSubConfig.getProjectId() || pubSubConfig.getProjectId().isEmpty()){
            logger.error("Project id is missing.");
            throw new PubSubFrwkException(PubSubFrwkException.MISSING_PROJECT_ID, Constants.MISSING_PROJECT_ID);
        }

        if(pubSubConfig.isAuthenticationRequired() && (null==pubSubConfig.getCredentialFilePath() || pubSubConfig.getCredentialFilePath().isEmpty())){
            logger.error("Credential file path is missing.");
            throw new PubSubFrwkException(PubSubFrwkException.CREDENTIAL_FILE_PATH, Constants.CREDENTIAL_FILE_PATH);
        }

        // This is reached only with a non-empty path, so the File is never built from null; a path
        // that does not exist gets the same code as a missing one.
        if(pubSubConfig.isAuthenticationRequired()){
            File file = new File(pubSubConfig.getCredentialFilePath());
            if(!file.exists()){
                logger.error("Credential file path is missing.");
                throw new PubSubFrwkException(PubSubFrwkException.CREDENTIAL_FILE_PATH, Constants.CREDENTIAL_FILE_PATH);
            }
        }

    }

}
