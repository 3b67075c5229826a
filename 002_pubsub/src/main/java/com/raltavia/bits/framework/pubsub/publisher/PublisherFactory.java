/*
 * Keeps one Google Cloud Pub/Sub Publisher per topic id in a single enum-singleton map and
 * publishes through it. initializePublishers must run first: it validates each config, then builds
 * a Publisher with message ordering enabled plus optional retry, compression, credential,
 * emulator-channel and batching settings, and stores it with its config. Both publishMessage
 * overloads look up the topic, throw PUBLISHER_NOT_CONFIGURED if it is absent, and block until the
 * server returns message ids. shutdown and shutdownAll stop publishers, remove them from the map
 * and pass any interrupted waits to the caller's adapter.
 */
package com.raltavia.bits.framework.pubsub.publisher;

import com.google.api.core.ApiFuture;
import com.google.api.core.ApiFutureCallback;
import com.google.api.core.ApiFutures;
import com.google.api.gax.batching.BatchingSettings;
import com.google.api.gax.core.ExecutorProvider;
import com.google.api.gax.core.InstantiatingExecutorProvider;
import com.google.api.gax.core.NoCredentialsProvider;
import com.google.api.gax.grpc.InstantiatingGrpcChannelProvider;
import com.google.api.gax.retrying.RetrySettings;
import com.google.api.gax.rpc.ApiException;
import com.google.cloud.pubsub.v1.Publisher;
import com.google.cloud.pubsub.v1.stub.PublisherStubSettings;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.protobuf.ByteString;
import com.google.pubsub.v1.PubsubMessage;
import com.google.pubsub.v1.TopicName;
import com.raltavia.bits.framework.pubsub.config.PublisherConfig;
import com.raltavia.bits.framework.pubsub.core.Constants;
import com.raltavia.bits.framework.pubsub.core.Utility;
import com.raltavia.bits.framework.pubsub.exceptions.PubSubFrwkException;
import com.raltavia.bits.framework.pubsub.message.Message;
import com.raltavia.bits.framework.pubsub.message.PublisherResponseAdapter;
import com.raltavia.bits.framework.pubsub.validators.MessageValidator;
import com.raltavia.bits.framework.pubsub.validators.PublisherConfigValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum PublisherFactory {

    /**
     * The only instance, so every caller shares the same topic map.
     */
    INSTANCE;

    /**
     * Keyed by topic id, so initializing a second config with the same topic id replaces the first
     * entry and shuts down its Publisher.
     */
    private final ConcurrentMap<String, PubSubPublisher> publisherMap = new ConcurrentHashMap<>();

    /**
     * This API used to publish a message with respect to the topic Id
     * 
     * @param Message message
     * @param String  topicId
     * @return String messageId
     * @throws PubSubFrwkException
     */
    public String publishMessage(Message message, String topicId) throws PubSubFrwkException {

        // A null topicId makes ConcurrentHashMap.get throw NullPointerException before the
        // configured check runs.
        PubSubPublisher publisher = publisherMap.get(topicId);
        if (publisher == null) {
            throw new PubSubFrwkException(PubSubFrwkException.PUBLISHER_NOT_CONFIGURED,
                    Constants.PUBLISHER_NOT_CONFIGURED.replace("<topicId>", topicId));
        }
        // Validates against the config the publisher was built with. The single-message path does
        // not require batch processing.
        MessageValidator.validateMessage(message, publisher.getPublisherConfig());

        // Blocks in the wrapper until the publish completes, then returns the server-assigned id.
        return publisher.publishMessage(message, publisher.getPublisher());
    }

    /**
     * This API used to publish a list of messages with respect to the topic Id
     * 
     * @param List<Message>
     * @param String       topicId
     * @return List<String> messageIds
     * @throws PubSubFrwkException
     */
    public List<String> publishMessage(List<Message> messages, String topicId) throws PubSubFrwkException {
        PubSubPublisher publisher = publisherMap.get(topicId);
        if (publisher == null) {
            throw new PubSubFrwkException(PubSubFrwkException.PUBLISHER_NOT_CONFIGURED,
                    Constants.PUBLISHER_NOT_CONFIGURED.replace("<topicId>", topicId));
        }

        // The list path is allowed only for topics configured with batch processing. Messages here
        // are not passed through MessageValidator, unlike in the single-message path.
        if (!publisher.getPublisherConfig().isBatchProcessing()) {
            throw new PubSubFrwkException(PubSubFrwkException.BATCH_PROCESSING_DISABLED,
                    Constants.BATCH_PROCESSING_DISABLED);
        }

        // Returns one id per message, in input order, or null for a null or empty list.
        return publisher.publishMessage(messages, publisher.getPublisher());
    }

    /**
     * This API is used to initialize the publishers with the respective topic id's
     * 
     * @param List<PublisherConfig>
     * @throws PubSubFrwkException
     */
    public void initializePublishers(List<PublisherConfig> publisherConfigList) throws PubSubFrwkException {

        // Nothing is built for a null or empty list.
        if (publisherConfigList == null || publisherConfigList.isEmpty()) {
            throw new PubSubFrwkException(PubSubFrwkException.PUBLISHER_CONFIG_EMPTY, Constants.PUBLISHER_CONFIG_EMPTY);
        } else {
            // Configs are handled in order. A failure on one stops the loop, and publishers
            // already stored for earlier configs stay in the map.
            for (PublisherConfig publisherConfig : publisherConfigList) {

                // Runs outside the try, so whatever it throws reaches the caller without the
                // PUBLISHER_INITIALIZE_EXCEPTION wrapping.
                PublisherConfigValidator.validatePublisherConfig(publisherConfig);

                try {
                    TopicName topicName = TopicName.of(publisherConfig.getProjectId(), publisherConfig.getTopicId());

                    // The new Publisher is built before put, so a build failure leaves any
                    // existing entry for this topic in place.
                    PubSubPublisher replaced = publisherMap.put(publisherConfig.getTopicId(),
                            new PubSubPublisher(getPublisher(publisherConfig, topicName), publisherConfig));
                    if (replaced != null) {
                        // The replaced Publisher is shut down without waiting for it to terminate.
                        replaced.getPublisher().shutdown();
                    }
                } catch (PubSubFrwkException ex) {

                    // Wraps the code-less exception from getPublisher. The original is reachable
                    // through getAppException.
                    throw new PubSubFrwkException(PubSubFrwkException.PUBLISHER_INITIALIZE_EXCEPTION,
                            Constants.PUBLISHER_INITIALIZE_EXCEPTION, ex);
                }
            }
        }
    }

    /**
     * 
     * @param PublisherResponseAdapter handler
     * @throws PubSubFrwkException
     */
    public void shutdownAll(PublisherResponseAdapter handler) throws PubSubFrwkException {

        // With no publishers the call throws PUBLISHER_SHUTDOWN_EXCEPTION instead of returning
        // quietly.
        if (publisherMap != null && !publisherMap.isEmpty()) {

            Map<String, Exception> errorTopicIds = new HashMap<>();

            // Topics are stopped one after another, each waiting up to one minute, so three slow
            // topics can hold the caller for up to three minutes. ConcurrentHashMap allows removal
            // during forEach without ConcurrentModificationException.
            publisherMap.forEach((k, v) -> {
                if (v != null) {
                    var publisher = v.getPublisher();
                    publisher.shutdown();
                    // Removed before the wait, so a topic whose termination is interrupted is
                    // still dropped from the map, as in shutdown(List, ...).
                    publisherMap.remove(k);
                    try {
                        // Only an interruption is recorded. A wait that times out returns false
                        // and adds nothing to errorTopicIds.
                        publisher.awaitTermination(1, TimeUnit.MINUTES);
                    } catch (InterruptedException ex) {
                        errorTopicIds.put(k, ex);
                    }
                }
            });

            if (errorTopicIds != null && !errorTopicIds.isEmpty()) {
                // The handler is used only when some wait was interrupted, so a null handler goes
                // unnoticed otherwise.
                handler.sendShutDownFailureResponse(errorTopicIds);
            }

        } else {
            throw new PubSubFrwkException(PubSubFrwkException.PUBLISHER_SHUTDOWN_EXCEPTION,
                    Constants.NO_PUBLISHER_CONFIGURED);
        }
    }

    /**
     * 
     * @param List<String>               topicIds
     * @param PublisherResponseAdapter handler
     * @throws PubSubFrwkException
     */
    public void shutdown(List<String> topicIds, PublisherResponseAdapter handler) throws PubSubFrwkException {

        // Created lazily, so it stays null when no wait is interrupted.
        Map<String, Exception> errorTopicIds = null;

        if (publisherMap != null && !publisherMap.isEmpty()) {
            // Ids with no stored publisher are skipped. A null list throws NullPointerException
            // here once the map is non-empty.
            for (String topicId : topicIds) {

                PubSubPublisher pubsubPublisher = publisherMap.get(topicId);
                if (pubsubPublisher != null) {
                    var publisher = pubsubPublisher.getPublisher();
                    publisher.shutdown();
                    // Removed before the wait, so a topic whose termination is interrupted is
                    // still dropped from the map.
                    publisherMap.remove(topicId);
                    try {
                        publisher.awaitTermination(1, TimeUnit.MINUTES);
                    } catch (InterruptedException ex) {
                        if (errorTopicIds == null) {
                            errorTopicIds = new HashMap<>();
                        }
                        errorTopicIds.put(topicId, ex);
                    }
                }
            }

            if (errorTopicIds != null && !errorTopicIds.isEmpty()) {
                handler.sendShutDownFailureResponse(errorTopicIds);
            }

        } else {
            throw new PubSubFrwkException(PubSubFrwkException.PUBLISHER_SHUTDOWN_EXCEPTION,
                    Constants.NO_PUBLISHER_CONFIGURED);
        }
    }

    /**
     * Builds one Publisher from the config. Any exception from the builder, from the credential
     * loading or from the settings is wrapped with no error code (-1), and initializePublishers
     * wraps it again.
     */
    private Publisher getPublisher(PublisherConfig publisherConfig, TopicName topicName) throws PubSubFrwkException {
        Publisher.Builder builder = null;
        Publisher publisher = null;

        try {
            builder = Publisher.newBuilder(topicName);
            // Ordering is enabled for every topic, so messages that share an ordering key are sent
            // in publish order. After a failure, the key is paused until resumePublish is called,
            // which the publish callbacks do.
            builder.setEnableMessageOrdering(true);

            // Without custom retry the library's default retry settings apply. All seven values
            // come from the config.
            if (publisherConfig.isEnableCustomRetry()) {
                RetrySettings retrySettings = RetrySettings.newBuilder()
                        .setInitialRetryDelay(publisherConfig.getInitialRetryDelay())
                        .setRetryDelayMultiplier(publisherConfig.getRetryDelayMultiplier())
                        .setMaxRetryDelay(publisherConfig.getMaxRetryDelay())
                        .setInitialRpcTimeout(publisherConfig.getInitialRpcTimeout())
                        .setRpcTimeoutMultiplier(publisherConfig.getRpcTimeoutMultiplier())
                        .setMaxRpcTimeout(publisherConfig.getMaxRpcTimeout())
                        .setTotalTimeout(publisherConfig.getTotalTimeout()).build();

                builder.setRetrySettings(retrySettings);
            }

            // Each Publisher gets its own executor, sized by the config's thread count.
            ExecutorProvider executorProvider = InstantiatingExecutorProvider.newBuilder()
                    .setExecutorThreadCount(publisherConfig.getExecutorThreadCount()).build();
            builder.setExecutorProvider(executorProvider);

            // Compression is used only for requests past the configured byte threshold.
            if (publisherConfig.isEnableCompression()) {
                builder.setEnableCompression(true);
                builder.setCompressionBytesThreshold(publisherConfig.getCompressionBytesThreshold());
            }

            // Builds credentials from the configured file path, and loading failures fall into the
            // catch below.
            if (publisherConfig.isAuthenticationRequired()) {
                builder.setCredentialsProvider(Utility.getCredentialProvider(publisherConfig.getCredentialFilePath()));
            }

            // The default gRPC channel builder is handed to Utility.useEmulator. When that returns
            // true, the publisher uses that channel with no credentials, replacing any credentials
            // provider set above, because this step comes later.
            InstantiatingGrpcChannelProvider.Builder channel = PublisherStubSettings.defaultGrpcTransportProviderBuilder();
            if (Utility.useEmulator(channel)) {
                builder.setChannelProvider(channel.build()).setCredentialsProvider(NoCredentialsProvider.create());
            }

            // A batch is sent when the count, byte or delay threshold is reached, whichever comes
            // first. Without batch processing the library's default batching applies.
            if (publisherConfig.isBatchProcessing()) {
                builder.setBatchingSettings(BatchingSettings.newBuilder()
                        .setElementCountThreshold(publisherConfig.getMessageCountBatchSize())
                        .setRequestByteThreshold(publisherConfig.getRequestBytesThreshold())
                        .setDelayThreshold(publisherConfig.getPublishDelayThreshold()).build());
            }
            publisher = builder.build();
        } catch (Exception ex) {
            // Uses the message-and-exception constructor, so errorCode stays -1.
            throw new PubSubFrwkException(Constants.PUBLISHER_CREATION_EXCEPTION, ex);
        }

        return publisher;

    }

    /**
     * Pairs a Publisher with the config it was built from. This pairing is the map value read by
     * both publish paths, initialization and shutdown.
     */
    private class PubSubPublisher {
        protected PubSubPublisher(Publisher publisher, PublisherConfig publisherConfig) {
            this.publisher = publisher;
            this.publisherConfig = publisherConfig;
        }

        Logger logger = LoggerFactory.getLogger(PubSubPublisher.class);

        private Publisher publisher;
        private PublisherConfig publisherConfig;

        /**
         * 
         * @param Message   message
         * @param Publisher publisher
         * @return String messageId
         * @throws PubSubFrwkException
         */
        public String publishMessage(Message message, Publisher publisher) throws PubSubFrwkException {
            logger.trace(" Start : publishMessage");
            String msgId = null;
            try {

                // The payload is encoded as UTF-8 bytes.
                ByteString data = ByteString.copyFromUtf8(message.getData());

                PubsubMessage.Builder pubsubMessageBuilder = PubsubMessage.newBuilder().setData(data);

                // Attributes are copied only when the map is non-null and non-empty.
                if (message.getCustomAttributes() != null && !message.getCustomAttributes().isEmpty()) {
                    logger.trace("message attributes size : {} ", message.getCustomAttributes().size());
                    pubsubMessageBuilder.putAllAttributes(message.getCustomAttributes());
                }

                // Set unconditionally. A protobuf string setter throws NullPointerException for
                // null, which the outer catch reports as MSG_PUBLISH_FAILED.
                pubsubMessageBuilder.setOrderingKey(message.getOrderingKey());
                PubsubMessage pubsubMessage = pubsubMessageBuilder.build();

                ApiFuture<String> future = publisher.publish(pubsubMessage);

                // The callback only logs, except on failure, where it resumes the ordering key.
                // With ordering enabled, a failed publish pauses that key until resumed.
                // directExecutor runs the callback on the thread that completes the future.
                ApiFutures.addCallback(future, new ApiFutureCallback<String>() {

                    @Override
                    public void onFailure(Throwable throwable) {
                        if (throwable instanceof ApiException) {
                            ApiException apiException = ((ApiException) throwable);

                            logger.error("ApiException : {}", apiException);
                            logger.error("Status code : {}", apiException.getStatusCode().getCode());
                            logger.error("isRetryable : {}", apiException.isRetryable());
                        }
                        logger.error("Error publishing message : {} ", message);
                        publisher.resumePublish(pubsubMessage.getOrderingKey());
                    }

                    @Override
                    public void onSuccess(String messageId) {
                        logger.trace("Published message ID: " + messageId);
                    }
                }, MoreExecutors.directExecutor());

                // Blocks until the publish completes; a failure is rethrown and reported below as
                // MSG_PUBLISH_FAILED.
                try {
                    msgId = future.get();
                } catch (Exception ex) {
                    if (ex instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                    throw ex;
                }

                logger.trace(" End : publishMessage");

                return msgId;
            } catch (Exception e) {
                logger.error("Failed to publish the message.", e);
                throw new PubSubFrwkException(PubSubFrwkException.MSG_PUBLISH_FAILED,
                        Constants.MESSAGE_PUBLISH_FAILED, e);
            }
        }

        /**
         * 
         * @param List<Message> messages
         * @param Publisher     publisher
         * @return List<String> messageIds
         * @throws PubSubFrwkException
         */
        public List<String> publishMessage(List<Message> messages, Publisher publisher) throws PubSubFrwkException {

            List<String> messageIds = null;

            // A null or empty list publishes nothing and skips the wait in finally.
            if (messages != null && !messages.isEmpty()) {
                List<ApiFuture<String>> messageIdFutures = new ArrayList<>();

                try {
                    // Each message is queued without waiting. The library groups them by the
                    // batching settings, and ids are collected after the loop.
                    for (Message message : messages) {

                        ByteString data = ByteString.copyFromUtf8(message.getData());

                        PubsubMessage.Builder pubsubMessageBuilder = PubsubMessage.newBuilder().setData(data);

                        if (message.getCustomAttributes() != null && !message.getCustomAttributes().isEmpty()) {
                            pubsubMessageBuilder.putAllAttributes(message.getCustomAttributes());
                        }

                        pubsubMessageBuilder.setOrderingKey(message.getOrderingKey());
                        PubsubMessage pubsubMessage = pubsubMessageBuilder.build();

                        // Schedule a message to be published. Messages are automatically batched.
                        ApiFuture<String> messageIdFuture = publisher.publish(pubsubMessage);

                        // Add an asynchronous callback to handle success / failure.
                        ApiFutures.addCallback(messageIdFuture, new ApiFutureCallback<String>() {

                            @Override
                            public void onFailure(Throwable throwable) {
                                if (throwable instanceof ApiException) {
                                    ApiException apiException = ((ApiException) throwable);

                                    logger.error("ApiException : {}", apiException);
                                    logger.error("Status code : {}", apiException.getStatusCode().getCode());
                                    logger.error("isRetryable : {}", apiException.isRetryable());
                                }
                                logger.error("Error publishing message : {} ", message);
                                // Resumes only this message's ordering key, so other keys are
                                // unaffected.
                                publisher.resumePublish(pubsubMessage.getOrderingKey());
                            }

                            @Override
                            public void onSuccess(String messageId) {
                                logger.trace("Published message ID: " + messageId);
                            }
                        }, MoreExecutors.directExecutor());

                        // Futures are kept in input order, which is the order allAsList returns
                        // the ids in.
                        messageIdFutures.add(messageIdFuture);

                    }
                } catch (Exception e) {
                    logger.error("Failed to publish the message.", e);
                    throw new PubSubFrwkException(PubSubFrwkException.MSG_PUBLISH_FAILED,
                            Constants.MESSAGE_PUBLISH_FAILED, e);
                } finally {
                    // Wait on any pending requests
                    try {
                        // Runs in finally, so it also waits on the futures already queued when the
                        // loop throws. allAsList fails as a whole if any one publish fails, and
                        // the method then throws MSG_PUBLISH_FAILED instead of returning a partial
                        // list.
                        messageIds = ApiFutures.allAsList(messageIdFutures).get();

                        // Once published, returns server-assigned message ids (unique within the
                        // topic)
                        logger.trace("Published " + messageIds.size() + " messages with batch settings.");
                    } catch (InterruptedException | ExecutionException ex) {
                        logger.error("Error occurred in getting message ids : ", ex);
                        if (ex instanceof InterruptedException) {
                            Thread.currentThread().interrupt();
                        }
                        throw new PubSubFrwkException(PubSubFrwkException.MSG_PUBLISH_FAILED,
                                Constants.MESSAGE_PUBLISH_FAILED, ex);
                    }
                }
            }
            // Null for a null or empty input list.
            return messageIds;
        }

        /**
         * @return Publisher
         */
        public Publisher getPublisher() {
            return publisher;
        }

        /**
         * @return PublisherConfig
         */
        public PublisherConfig getPublisherConfig() {
            return publisherConfig;
        }
    }

}
