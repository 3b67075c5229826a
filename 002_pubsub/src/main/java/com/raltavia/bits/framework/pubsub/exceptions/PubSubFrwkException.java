/*
 * Checked exception carrying a numeric error code and an optional wrapped exception, together with
 * the code constants it is thrown with. PublisherFactory raises it for unconfigured topics,
 * disabled batching, failed initialization, failed publishing and shutdown with no publishers.
 */
package com.raltavia.bits.framework.pubsub.exceptions;

import java.io.Serializable;

public class PubSubFrwkException extends Exception implements Serializable {

    private static final long serialVersionUID = -8432138748905528136L;
    /**
     * Stays -1 when a constructor without a code is used, so -1 means no code was given.
     */
    private int errorCode = -1;
    /**
     * The wrapped exception is stored only here and is not passed to super, so getCause() does not
     * return it and callers must read getAppException().
     */
    private Exception appException = null;

    public int getErrorCode() {
        return errorCode;
    }

    public Exception getAppException() {
        return this.appException;
    }

    public PubSubFrwkException() {
    }

    public PubSubFrwkException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public PubSubFrwkException(String message) {
        super(message);
    }

    public PubSubFrwkException(int errorCode, String message, Exception ex) {
        super(message);
        this.errorCode = errorCode;
        this.appException = ex;
    }

    public PubSubFrwkException(String message, Exception ex) {
        super(message);
        this.appException = ex;
    }

    public static final int INVALID_INIT_PARAMS = 91001;
    public static final int INVALID_REQUEST_PARAMS = 91002;
    public static final int CREDENTIAL_FILE_PATH = 91003;
    public static final int MSG_PUBLISH_FAILED = 91004;
    public static final int BATCH_PROCESSING_DISABLED = 91006;
    public static final int BATCH_PROCESSING_MSG_SIZE_EXCEED = 91007;
    public static final int BATCH_PROCESSING_MSG_COUNT_EXCEED = 91008;
    public static final int MISSING_TOPIC = 91009;
    public static final int MISSING_PROJECT_ID = 91010;
    public static final int MISSING_ORDERING_KEY = 91011;
    public static final int AUTHENTICATION_FAILED = 91012;
    public static final int PUBLISHER_CONFIG_EMPTY = 91013;
    public static final int MESSAGE_NULL = 91014;
    public static final int PUBLISHER_NOT_CONFIGURED = 91015;
    /**
     * Reuses 91015, the PUBLISHER_NOT_CONFIGURED value, so this code alone does not separate a
     * shutdown with no publishers from publishing to an unknown topic.
     */
    public static final int PUBLISHER_SHUTDOWN_EXCEPTION = PUBLISHER_NOT_CONFIGURED;
    public static final int PUBLISHER_INITIALIZE_EXCEPTION = 9016;
    public static final int SUBSCRIBER_INITIALIZE_EXCEPTION = 9017;
    public static final int SUBSCRIBER_SHUTDOWN_EXCEPTION = 91018;
    public static final int SUBSCRIBER_NOT_CONFIGURED = 91019;
    public static final int SUBSCRIBER_CONFIG_EMPTY = 91020;
    public static final int MESSAGE_HANDLE_NULL = 91021;
    public static final int MESSAGE_PULL_FAILED = 91022;
    public static final int MESSAGE_DESERIALIZE_EXCEPTION = 91023;
    public static final int UNHANDLED_EXCEPTION = 91999;
}
