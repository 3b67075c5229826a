package com.raltavia.bits.framework.pubsub.config;

import org.threeten.bp.Duration;

/**
 * This class contains the configurations of a publisher.
 */
public class PublisherConfig extends PubSubConfig {

  /**
   * The id of the pubsub topic.
   */
  private String topicId;

  /**
   * A flag indicating whether to enable compression or not.
   */
  private boolean enableCompression = true;

  /**
   * The number of bytes to reach to start the compression.
   * The default is 240 bytes.
   */
  private long compressionBytesThreshold = 240L;

  /**
   * A flag indicating whether batch processing is enabled or not.
   */
  private boolean isBatchProcessing;

  /**
   * A flag indicating whether the custom retry options are enabled .
   */
  private boolean enableCustomRetry;

  /**
   * The maximum number of bytes for a batch message.
   * The default value is 1000 and the maximum cannot exceed 10 mb.
   */
  private long requestBytesThreshold = 1000L;

  /**
   * The maximum number of messages a batch could have.
   * The Default value is 10 and the maximum cannot exceed 1000.
   */
  private long messageCountBatchSize = 10L;

  /**
   * The delay threshold before a batch gets published.
   */
  private Duration publishDelayThreshold = Duration.ofMillis(100);

  /**
   * The initial retry delay of the batch message.
   */
  private Duration initialRetryDelay = Duration.ofMillis(100);

  /**
   * The retry delay multiplier.
   */
  private double retryDelayMultiplier = 1.3;

  /**
   * The maximum retry delay.
   */
  private Duration maxRetryDelay = Duration.ofSeconds(60);

  /**
   * The initial rpc timeout duration.
   */
  private Duration initialRpcTimeout = Duration.ofSeconds(5);

  /**
   * The rpc timeout multiplier.
   */
  private double rpcTimeoutMultiplier = 1.3;

  /**
   * The maximum rpc timeout duration.
   */
  private Duration maxRpcTimeout = Duration.ofSeconds(60);

  /**
   * The total timeout duration.
   */
  private Duration totalTimeout = Duration.ofSeconds(600);

  /**
   * An int denoting the number of threads to use for the internal scheduled/executor.
   */
  private int executorThreadCount = 5;

  /**
   * Setters in this class accept any value. Range checks, such as the 10 mb and 1000 message caps
   * in Constants, are not made here.
   */
  public String getTopicId() {
    return topicId;
  }

  public void setTopicId(String topicId) {
    this.topicId = topicId;
  }

  public boolean isBatchProcessing() {
    return isBatchProcessing;
  }

  public void setBatchProcessing(boolean batchProcessing) {
    isBatchProcessing = batchProcessing;
  }

  public long getRequestBytesThreshold() {
    return requestBytesThreshold;
  }

  /**
   * Default 1000 bytes. Constants gives 10 mb as the ceiling for batch processing.
   */
  public void setRequestBytesThreshold(long requestBytesThreshold) {
    this.requestBytesThreshold = requestBytesThreshold;
  }

  public long getMessageCountBatchSize() {
    return messageCountBatchSize;
  }

  /**
   * Default 10 messages. Constants gives 1000 as the ceiling for batch processing.
   */
  public void setMessageCountBatchSize(long messageCountBatchSize) {
    this.messageCountBatchSize = messageCountBatchSize;
  }

  public Duration getPublishDelayThreshold() {
    return publishDelayThreshold;
  }

  /**
   * These Durations are the threeten backport type used by the Google client libraries, not
   * java.time.
   */
  public void setPublishDelayThreshold(Duration publishDelayThreshold) {
    this.publishDelayThreshold = publishDelayThreshold;
  }

  public boolean isEnableCompression() {
    return enableCompression;
  }

  public void setEnableCompression(boolean enableCompression) {
    this.enableCompression = enableCompression;
  }

  public long getCompressionBytesThreshold() {
    return compressionBytesThreshold;
  }

  /**
   * Default 240 bytes. It only has effect while enableCompression is true, which is the default.
   */
  public void setCompressionBytesThreshold(long compressionBytesThreshold) {
    this.compressionBytesThreshold = compressionBytesThreshold;
  }

  public boolean isEnableCustomRetry() {
    return enableCustomRetry;
  }

  public void setEnableCustomRetry(boolean enableCustomRetry) {
    this.enableCustomRetry = enableCustomRetry;
  }

  /**
   * With the defaults, retry delays grow as 100 ms, 130 ms, 169 ms and so on. Each is the last
   * times retryDelayMultiplier, capped at maxRetryDelay of 60 s.
   */
  public Duration getInitialRetryDelay() {
    return initialRetryDelay;
  }

  public void setInitialRetryDelay(Duration initialRetryDelay) {
    this.initialRetryDelay = initialRetryDelay;
  }

  public double getRetryDelayMultiplier() {
    return retryDelayMultiplier;
  }

  /**
   * A multiplier of 1.0 keeps the delay fixed. Values below 1.0 make the delay shrink.
   */
  public void setRetryDelayMultiplier(double retryDelayMultiplier) {
    this.retryDelayMultiplier = retryDelayMultiplier;
  }

  public Duration getMaxRetryDelay() {
    return maxRetryDelay;
  }

  public void setMaxRetryDelay(Duration maxRetryDelay) {
    this.maxRetryDelay = maxRetryDelay;
  }

  /**
   * With the defaults, RPC timeouts grow as 5 s, 6.5 s, 8.45 s and so on. They are capped at
   * maxRpcTimeout of 60 s, and every attempt must end within totalTimeout of 600 s.
   */
  public Duration getInitialRpcTimeout() {
    return initialRpcTimeout;
  }

  public void setInitialRpcTimeout(Duration initialRpcTimeout) {
    this.initialRpcTimeout = initialRpcTimeout;
  }

  public double getRpcTimeoutMultiplier() {
    return rpcTimeoutMultiplier;
  }

  public void setRpcTimeoutMultiplier(double rpcTimeoutMultiplier) {
    this.rpcTimeoutMultiplier = rpcTimeoutMultiplier;
  }

  public Duration getMaxRpcTimeout() {
    return maxRpcTimeout;
  }

  public void setMaxRpcTimeout(Duration maxRpcTimeout) {
    this.maxRpcTimeout = maxRpcTimeout;
  }

  public Duration getTotalTimeout() {
    return totalTimeout;
  }

  public void setTotalTimeout(Duration totalTimeout) {
    this.totalTimeout = totalTimeout;
  }

  public int getExecutorThreadCount() {
    return executorThreadCount;
  }

  /**
   * Default 5. This is a primitive int, unlike the boxed Integer in SubscriberConfig.
   */
  public void setExecutorThreadCount(int executorThreadCount) {
    this.executorThreadCount = executorThreadCount;
  }

}
