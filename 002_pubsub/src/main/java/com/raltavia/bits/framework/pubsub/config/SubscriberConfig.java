package com.raltavia.bits.framework.pubsub.config;

import com.raltavia.bits.framework.pubsub.message.SubscriberResponseAdapter;

import org.threeten.bp.Duration;

/**
 * This class holds all the configuration which a Subscriber would need.
 */
public class SubscriberConfig extends PubSubConfig {

  /**
   * The pub/sub subscription id.
   */
  private String subscriptionId;

  /**
   * The max message size to pull.
   */
  private Integer maxMessageSize;

  /**
   * The number which denotes the thread count in the scheduler.
   */
  private Integer executorThreadCount = 5;

  /**
   * The response adapter to handle the pulled messages;
   */
  private SubscriberResponseAdapter responseAdapter;

  /**
   * The count of the pull operation in parallel
   */
  private Integer parallelPullCount = 1;

  /**
   * A flag indicating whether to enable the
   * flow control settings. The default is false.
   */
  private boolean enableFlowControl = false;


  /**
   * The maximum number of messages in flight.
   */
  private long maxOutstandingElementCount = 1000L;

  /**
   * The maximum number of bytes in flight.
   */
  private long maxOutstandingRequestBytes = 104857600L;

  /**
   * Represents the maximum period a message ack deadline will be extended.
   *
   * <p>Default is 10 seconds.
   */
  private Duration maxAckExtensionPeriod = Duration.ofSeconds(10);

  /**
   * Set the maximum duration per acknowledgment deadline extension.
   *
   * <p>Default is 10 seconds.
   */
  private Duration maxDurationPerAckExtension = Duration.ofSeconds(10);

  /**
   * Set the minimum duration per acknowledgment deadline extension.
   *
   * <p>Default is 0 second.
   */
  private Duration minDurationPerAckExtension = Duration.ofMinutes(0);

  public String getSubscriptionId() {
    return subscriptionId;
  }

  public void setSubscriptionId(String subscriptionId) {
    this.subscriptionId = subscriptionId;
  }

  /**
   * Null by default, since no size is set here. Constants.DEFAULT_MAX_MESSAGE_SIZE holds 20971520,
   * which is 20 * 1024 * 1024.
   */
  public Integer getMaxMessageSize() {
    return maxMessageSize;
  }

  public void setMaxMessageSize(Integer maxMessageSize) {
    this.maxMessageSize = maxMessageSize;
  }

  /**
   * Boxed Integer, so callers may set null. The default here is 5, while
   * Constants.DEFAULT_EXECUTOR_THREAD_COUNT is 4.
   */
  public Integer getExecutorThreadCount() {
    return executorThreadCount;
  }

  public void setExecutorThreadCount(Integer executorThreadCount) {
    this.executorThreadCount = executorThreadCount;
  }

  /**
   * Default 1 pull at a time. A null value can be set because this is a boxed Integer.
   */
  public Integer getParallelPullCount() {
    return parallelPullCount;
  }

  public void setParallelPullCount(Integer parallelPullCount) {
    this.parallelPullCount = parallelPullCount;
  }

  /**
   * Null until set. Constants has MESSAGE_HANDLE_NULL for when it is missing.
   */
  public SubscriberResponseAdapter getResponseAdapter() {
    return responseAdapter;
  }

  public void setResponseAdapter(SubscriberResponseAdapter messageHandler) {
    this.responseAdapter = messageHandler;
  }

  public boolean isEnableFlowControl() {
    return enableFlowControl;
  }

  public void setEnableFlowControl(boolean enableFlowControl) {
    this.enableFlowControl = enableFlowControl;
  }

  /**
   * Only applies when enableFlowControl is true. The default is 1000 messages in flight.
   */
  public long getMaxOutstandingElementCount() {
    return maxOutstandingElementCount;
  }

  public void setMaxOutstandingElementCount(long maxOutstandingElementCount) {
    this.maxOutstandingElementCount = maxOutstandingElementCount;
  }

  /**
   * Default 104857600 bytes, which is 100 * 1024 * 1024, or 100 MiB.
   */
  public long getMaxOutstandingRequestBytes() {
    return maxOutstandingRequestBytes;
  }

  public void setMaxOutstandingRequestBytes(long maxOutstandingRequestBytes) {
    this.maxOutstandingRequestBytes = maxOutstandingRequestBytes;
  }

  public Duration getMaxAckExtensionPeriod() {
    return maxAckExtensionPeriod;
  }

  public void setMaxAckExtensionPeriod(Duration maxAckExtensionPeriod) {
    this.maxAckExtensionPeriod = maxAckExtensionPeriod;
  }

  public Duration getMaxDurationPerAckExtension() {
    return maxDurationPerAckExtension;
  }

  public void setMaxDurationPerAckExtension(Duration maxDurationPerAckExtension) {
    this.maxDurationPerAckExtension = maxDurationPerAckExtension;
  }

  /**
   * Default is zero, written as Duration.ofMinutes(0).
   */
  public Duration getMinDurationPerAckExtension() {
    return minDurationPerAckExtension;
  }

  public void setMinDurationPerAckExtension(Duration minDurationPerAckExtension) {
    this.minDurationPerAckExtension = minDurationPerAckExtension;
  }

}
