/*
 * Holds the fixed strings the pub/sub framework uses as exception and log messages, plus two
 * numeric defaults; every member is public static final, so callers read them directly without
 * creating an instance.
 */
package com.raltavia.bits.framework.pubsub.core;

/**
 * A class contains the constants used by the pub/sub framework.
 */
public class Constants {

  /**
   * Error constants
   */

  public static final String MISSING_TOPIC_ID = "Topic id is missing.";

  public static final String MISSING_PROJECT_ID = "Project id is missing.";

  public static final String MISSING_ORDERING_KEY = "Ordering key is missing.";

  public static final String MESSAGE_PUBLISH_FAILED = "Failed to publish the message.";

  /**
   * Despite its name, this holds the error text for a missing path, not a file path.
   */
  public static final String CREDENTIAL_FILE_PATH = "Credential file path is missing.";

  public static final String BATCH_PROCESSING_DISABLED = "Please enable the batch processing in publisher config.";

  /**
   * Mirrors the 10 mb limit noted on the publisher's request byte threshold.
   */
  public static final String BATCH_PROCESSING_MSG_SIZE_EXCEED = "Batch processing message size cannot be greater than 10 mb.";

  /**
   * Mirrors the 1000 message limit noted on the publisher's batch message count.
   */
  public static final String BATCH_PROCESSING_MSG_COUNT_EXCEED = "Batch processing message count cannot be greater than 1000.";

  public static final String PUBLISHER_CONFIG_EMPTY = "Publisher config is empty.";

  public static final String MESSAGE_NULL = "Message is null.";

  /**
   * 20971520 bytes is 20 * 1024 * 1024, that is 20 MiB, boxed as Integer like the subscriber's max
   * message size.
   */
  public static final Integer DEFAULT_MAX_MESSAGE_SIZE = 20971520;

  /**
   * This is 4, while both config classes initialise their own thread count to 5.
   */
  public static final Integer DEFAULT_EXECUTOR_THREAD_COUNT = 4;

  /**
   * Publisher constants
   */
  public static final String PUBLISHER_CREATION_EXCEPTION = "An exception occurred in creating publisher";

  /**
   * The leading space lets it follow a method name directly, so "publish" + METHOD_START gives
   * "publish Start".
   */
  public static final String METHOD_START = " Start";

  public static final String METHOD_END = " End";

  /**
   * The angle-bracket token is literal text, so any substitution must match "<topicId>" exactly.
   */
  public static final String PUBLISHER_NOT_CONFIGURED = "Publisher is not configured for the topic id : <topicId>";

  /**
   * Ends with ": " so the failing topic ids can be appended.
   */
  public static final String PUBLISHER_SHUTDOWN_EXCEPTION = "Exception occurred while shutting down the mentioned publishers with topic id's : ";

  public static final String NO_PUBLISHER_CONFIGURED = "No publisher is intialized to shut down.";

  public static final String PUBLISHER_INITIALIZE_EXCEPTION = "Exception in intialize the publishers.";

  /**
   * Subscriber constants
   */
  public static final String SUBSCRIBER_INITIALIZE_EXCEPTION = "Exception in intialize the Subscriber.";

  public static final String SUBSCRIBER_SHUTDOWN_EXCEPTION = "Exception occurred while shutting down the mentioned subscriber with subscriber id's : ";

  public static final String NO_SUBSCRIBER_CONFIGURED = "No subscriber is intialized to shut down.";

  public static final String SUBSCRIBER_NOT_CONFIGURED = "Subscriber is not configured for the subscription id : <subscriptionId>";

  public static final String SUBSCRIBER_CONFIG_EMPTY = "Subscriber config is empty.";

  public static final String MESSAGE_HANDLE_NULL = "Provided message handler instance is null.";

  public static final String MESSAGE_PULL_FAILED = "Exception in pulling the message from the subscription.";

  /**
   * Utility passes this as the detail when reading message data as UTF-8 throws.
   */
  public static final String MESSAGE_DESERIALIZE_EXCEPTION = "Exception occurred in deserializing the message.";

}
