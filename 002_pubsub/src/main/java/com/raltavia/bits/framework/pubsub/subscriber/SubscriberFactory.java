/*
 * Keeps a registry of Google Cloud Pub/Sub subscribers keyed by subscription id, shared through
 * the single enum instance. initializeSubscribers validates each config and builds a
 * PubSubSubscriber, which prepares an executor provider and a streaming Subscriber but does not
 * start it. pullAsyncMessages starts that Subscriber, while pullSyncMessages opens a separate gRPC
 * stub for each call, pulls once and acknowledges the ids the adapter returns. Both pull paths
 * throw a not-configured error for an id that initializeSubscribers has not registered.
 * shutdownAll and shutdown stop subscribers, remove the ones that terminate and pass the failures
 * to the adapter.
 */
package com.raltavia.bits.framework.pubsub.subscriber;

import com.google.api.core.ApiService;
import com.google.api.gax.batching.FlowControlSettings;
import com.google.api.gax.core.ExecutorProvider;
import com.google.api.gax.core.InstantiatingExecutorProvider;
import com.google.api.gax.core.NoCredentialsProvider;
import com.google.api.gax.grpc.InstantiatingGrpcChannelProvider;
import com.google.api.gax.rpc.TransportChannelProvider;
import com.google.cloud.pubsub.v1.MessageReceiver;
import com.google.cloud.pubsub.v1.Subscriber;
import com.google.cloud.pubsub.v1.stub.GrpcSubscriberStub;
import com.google.cloud.pubsub.v1.stub.SubscriberStub;
import com.google.cloud.pubsub.v1.stub.SubscriberStubSettings;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.pubsub.v1.AcknowledgeRequest;
import com.google.pubsub.v1.ProjectSubscriptionName;
import com.google.pubsub.v1.PullRequest;
import com.google.pubsub.v1.PullResponse;
import com.raltavia.bits.framework.pubsub.config.SubscriberConfig;
import com.raltavia.bits.framework.pubsub.core.Constants;
import com.raltavia.bits.framework.pubsub.core.Utility;
import com.raltavia.bits.framework.pubsub.exceptions.PubSubFrwkException;
import com.raltavia.bits.framework.pubsub.message.Message;
import com.raltavia.bits.framework.pubsub.message.SubscriberResponseAdapter;
import com.raltavia.bits.framework.pubsub.validators.SubscriberConfigValidator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * SubscriberFactory creates the PubSubSubscriber object based in the
 * nature being called by Subscriber API methods.
 * 
 */
public enum SubscriberFactory {

	/**
	 * The only constant, so every caller works on the one subscriberMap.
	 */
	INSTANCE;

	/**
	 * Keyed by subscription id. A later config with the same id replaces the earlier entry through
	 * put, and the earlier subscriber is stopped.
	 */
	private final ConcurrentMap<String, PubSubSubscriber> subscriberMap = new ConcurrentHashMap<>();

	/**
	 * Pull the SYNC message
	 * 
	 * @param subscriptionId
	 * @param maxMessageCount
	 * @throws PubSubFrwkException
	 */
	public void pullSyncMessages(String subscriptionId, Integer maxMessageCount) throws PubSubFrwkException {

		// ConcurrentHashMap rejects null keys, so a null subscriptionId throws
		// NullPointerException here instead of the not-configured exception.
		PubSubSubscriber pubsubSubscriber  = subscriberMap.get(subscriptionId);
		if (pubsubSubscriber == null) {
			throw new PubSubFrwkException(PubSubFrwkException.SUBSCRIBER_NOT_CONFIGURED, Constants.SUBSCRIBER_NOT_CONFIGURED.replace("<subscriptionId>", subscriptionId));
		}
		// The adapter comes from the stored config, not from the caller.
		pubsubSubscriber.pullSyncMessages(maxMessageCount, pubsubSubscriber.getSubscriberConfig().getResponseAdapter());
	}

	/**
	 * Pull the ASYNC message
	 * 
	 * @param subscriptionId
	 * @throws PubSubFrwkException 
	 */
	public void pullAsyncMessages(String subscriptionId) throws PubSubFrwkException {

		PubSubSubscriber pubsubSubscriber  = subscriberMap.get(subscriptionId);
		if (pubsubSubscriber == null) {
			throw new PubSubFrwkException(PubSubFrwkException.SUBSCRIBER_NOT_CONFIGURED, Constants.SUBSCRIBER_NOT_CONFIGURED.replace("<subscriptionId>", subscriptionId));
		}
		// Returns once the streaming subscriber is running. Messages then reach the config's
		// adapter on executor threads.
		pubsubSubscriber.pullAsyncMessages(pubsubSubscriber.getSubscriberConfig().getResponseAdapter());
	}

	/**
	 * Initializes the Subscribers for the all form the input SubscriberConfig
	 * 
	 * @param subscriberConfigList
	 * @throws PubSubFrwkException 
	 */
	public void initializeSubscribers(List<SubscriberConfig> subscriberConfigList) throws PubSubFrwkException {

		// A null or empty list throws SUBSCRIBER_CONFIG_EMPTY. Configs are handled in order, so if
		// a later one fails validation or building, the earlier ones stay registered.
		if (subscriberConfigList != null && !subscriberConfigList.isEmpty()) {
			for (SubscriberConfig config : subscriberConfigList) {
				SubscriberConfigValidator.validateSubscriberConfig(config);
				PubSubSubscriber pubSubSubscriber = new PubSubSubscriber(config);
				// A repeated id in the same list keeps the last config and stops the subscriber
				// built for the earlier one.
				PubSubSubscriber replaced = subscriberMap.put(config.getSubscriptionId(), pubSubSubscriber);
				if (replaced != null) {
					// stopAsync does not wait, so the replaced subscriber may still be stopping
					// when this method returns.
					replaced.getSubscriber().stopAsync();
				}
			}
		} else {
			throw new PubSubFrwkException(PubSubFrwkException.SUBSCRIBER_CONFIG_EMPTY, Constants.SUBSCRIBER_CONFIG_EMPTY);
		}
	}

	/**
	 * Shutdown the Subscribers
	 * 
	 * @param handler Subscriber Response Adapter
	 * @throws PubSubFrwkException 
	 */
	public void shutdownAll(SubscriberResponseAdapter handler) throws PubSubFrwkException {

		// An empty registry, for example after an earlier shutdownAll removed every entry, throws
		// instead of returning quietly.
		if(subscriberMap == null || subscriberMap.isEmpty()) {
			throw new PubSubFrwkException(PubSubFrwkException.SUBSCRIBER_NOT_CONFIGURED, Constants.NO_SUBSCRIBER_CONFIGURED);
		}

		Map<String,Exception> errorSubscriptionIds = new HashMap<>();

		// ConcurrentHashMap iteration tolerates removing entries during forEach. Only subscribers
		// that stop within the timeout are removed. Timed-out and failed ones stay registered and
		// are reported to the handler.
		subscriberMap.forEach((k,v) -> {
			Subscriber subscriber = v.getSubscriber();
			try {
				subscriber.stopAsync();
				// Subscribers are awaited one after another, up to 30 s each, so three that all
				// time out keep the caller waiting about 90 s. awaitTerminated throws
				// IllegalStateException if the service ends in FAILED.
				subscriber.awaitTerminated(30L,
						TimeUnit.SECONDS);
				// Removed only after termination is confirmed, so a later shutdown call can retry
				// an entry that failed.
				subscriberMap.remove(k);
			} catch (TimeoutException | IllegalStateException e) {
				errorSubscriptionIds.put(k,e);
			}
		});

		if(errorSubscriptionIds != null && !errorSubscriptionIds.isEmpty()) {
			// The handler is called only when at least one subscriber failed or did not terminate in
			// time.
			handler.sendShutDownFailureResponse(errorSubscriptionIds);
		}
	}

	/**
	 * Shutdown the Subscribers for the subscriber ids
	 * 
	 * @param subscriptionIds list of subscription ids
	 * @param handler Subscriber Response Adapter
	 * @throws PubSubFrwkException 
	 */
	public void shutdown(List<String> subscriptionIds,SubscriberResponseAdapter handler) throws PubSubFrwkException {

		if(subscriberMap == null || subscriberMap.isEmpty()) {
			throw new PubSubFrwkException(PubSubFrwkException.SUBSCRIBER_NOT_CONFIGURED, Constants.NO_SUBSCRIBER_CONFIGURED);
		}

		Map<String,Exception> errorSubscriptionIds = new HashMap<>();

		// Ids that are not registered are skipped without error. A repeated id is looked up again,
		// so it is skipped if its first pass removed it.
		for (String subscriptionId : subscriptionIds) {
			PubSubSubscriber pubSubs = subscriberMap.get(subscriptionId);
			if (pubSubs != null) {
				Subscriber subscriber = pubSubs.getSubscriber();
				try {
					subscriber.stopAsync();
					subscriber.awaitTerminated(30L,
							TimeUnit.SECONDS);
					subscriberMap.remove(subscriptionId);
				} catch (TimeoutException | IllegalStateException e) {
					errorSubscriptionIds.put(subscriptionId,e);
				}
			}
		}

		if(errorSubscriptionIds != null && !errorSubscriptionIds.isEmpty()) {
			// As in shutdownAll, the handler hears only about ids that failed or timed out.
			handler.sendShutDownFailureResponse(errorSubscriptionIds);
		}
	}

	/**
	 * Holds one config, its executor provider and the current streaming Subscriber. The failure
	 * listener in pullAsyncMessages may replace that Subscriber, and the registry entry then
	 * returns the new one.
	 */
	private class PubSubSubscriber {

		Logger logger = LoggerFactory.getLogger(PubSubSubscriber.class);

		private SubscriberConfig subscriberConfig;
		/**
		 * Written from the failure-listener thread and read by pull and shutdown callers, so it is
		 * volatile.
		 */
		private volatile Subscriber subscriber;
		/**
		 * Kept so that a Subscriber rebuilt after a failure gets the same provider.
		 */
		private ExecutorProvider executorProvider;

		/**
		 * The executor provider must exist before getSubscriber runs, because the Subscriber is
		 * built with it. The Subscriber is only built here, not started.
		 */
		public PubSubSubscriber(SubscriberConfig subscriberConfig) throws PubSubFrwkException {
			this.subscriberConfig = subscriberConfig;
			this.executorProvider = getExecutorProvider(subscriberConfig);
			this.subscriber = getSubscriber(subscriberConfig,this.executorProvider);
		}


		/**
		 * Pulls the messages(sync). 
		 * 
		 * @param maxMessageCount maximum number of messages to pull
		 * @param messageHandler Message Response Adapter
		 * @throws PubSubFrwkException
		 */
		void pullSyncMessages(Integer maxMessageCount,SubscriberResponseAdapter messageHandler) throws PubSubFrwkException {

			logger.trace("pullSyncMessages() :  Start");
			// Validation runs again on every pull, so a config that fails it stops the pull before
			// any network call.
			SubscriberConfigValidator.validateSubscriberConfig(subscriberConfig);
			SubscriberStubSettings subscriberStubSettings = null;
			logger.trace("pullSyncMessages method starts");

			try {
				InstantiatingGrpcChannelProvider.Builder grpcBuilder = SubscriberStubSettings
						.defaultGrpcTransportProviderBuilder();
				if (subscriberConfig
						.isAuthenticationRequired()) {
					logger.trace("setting credentials");
					grpcBuilder.setCredentials(Utility
							.getCredentials(subscriberConfig.getCredentialFilePath()));
				}

				// A null size falls back to DEFAULT_MAX_MESSAGE_SIZE. This caps each inbound gRPC
				// message, so a pull response larger than the cap fails.
				if(subscriberConfig.getMaxMessageSize() != null) {
					logger.trace("setting  max message size as : {}",subscriberConfig.getMaxMessageSize());
					grpcBuilder.setMaxInboundMessageSize(subscriberConfig.getMaxMessageSize());
				}else 	{
					logger.trace("setting default max message size as : {}",Constants.DEFAULT_MAX_MESSAGE_SIZE);
					grpcBuilder.setMaxInboundMessageSize(Constants.DEFAULT_MAX_MESSAGE_SIZE);
				}

				// Called before build() so that any change it makes to the builder reaches the
				// channel. Its result decides whether credentials are replaced below.
				boolean emulator = Utility.useEmulator(grpcBuilder);
				TransportChannelProvider transportChannelProvider = grpcBuilder.build();

				SubscriberStubSettings.Builder settingsBuilder = SubscriberStubSettings.newBuilder()
						.setTransportChannelProvider(transportChannelProvider);
				// In emulator mode, the stub gets NoCredentialsProvider.
				if (emulator) {
					settingsBuilder.setCredentialsProvider(NoCredentialsProvider.create());
				}
				subscriberStubSettings = settingsBuilder.build();

			} catch (Exception e) {
				// Any setup failure is wrapped without an error code.
				logger.error("Error creating the subscriber.", e);
				throw new PubSubFrwkException("Error creating the subscriber",e);
			}

			// The stub is closed after each call, so every sync pull creates and releases its own
			// stub and background resources.
			try (SubscriberStub subscriber = GrpcSubscriberStub.create(subscriberStubSettings)) {

				String subscriptionName = ProjectSubscriptionName.format(subscriberConfig.getProjectId(), 
						subscriberConfig.getSubscriptionId());

				// setMaxMessages takes an int, so a null maxMessageCount fails on unboxing here
				// and is rethrown below as "Error pulling the sync messages".
				PullRequest pullRequest =
						PullRequest.newBuilder()
						.setMaxMessages(maxMessageCount)
						.setSubscription(subscriptionName).build();

				// One blocking unary pull. It can return fewer messages than requested, or none.
				PullResponse pullResponse = subscriber.pullCallable().call(pullRequest);

				// The adapter gets a null list for an empty pull, so processMessages must accept
				// null. Nothing is acknowledged.
				if(pullResponse.getReceivedMessagesList().isEmpty()) {
					logger.warn("No message was pulled. Exiting.");
					messageHandler.processMessages(null,subscriberConfig.getSubscriptionId());  
					return;
				}				
				logger.trace("Pulled message list : {}",pullResponse.getReceivedMessagesList());

				// The adapter returns the ack ids it handled. Messages whose ids are missing stay
				// unacknowledged, so Pub/Sub redelivers them after their ack deadline.
				List<String> ackIds = messageHandler.processMessages(Utility.populateMessages(pullResponse.getReceivedMessagesList()),subscriberConfig.getSubscriptionId());  

				// A null or empty result skips the acknowledge call.
				if (ackIds != null && !ackIds.isEmpty()){
					logger.trace("Successful ack ids : {}",ackIds);
					AcknowledgeRequest acknowledgeRequest =
							AcknowledgeRequest.newBuilder()
							.setSubscription(subscriptionName)
							.addAllAckIds(ackIds).build();
					subscriber.acknowledgeCallable().call(acknowledgeRequest);
				}
			}catch (Exception e) {
				// Adapter exceptions are wrapped here too, and the End trace is then not logged.
				throw new PubSubFrwkException("Error pulling the sync messages",e);
			}
			logger.trace("pullSyncMessages() :  End");
		}

		/**
		 * Start listening for the messages from the subscription.    
		 * 
		 * @param messageHandler Message Response Adapter
		 * @throws PubSubFrwkException
		 */
		void pullAsyncMessages(SubscriberResponseAdapter messageHandler) throws PubSubFrwkException {

			logger.debug("pullAsyncMessages() :  Start");
			SubscriberConfigValidator.validateSubscriberConfig(subscriberConfig);

			ProjectSubscriptionName subscriptionName = 
					ProjectSubscriptionName.of(subscriberConfig.getProjectId(), subscriberConfig.getSubscriptionId());

			try {
				// The listener is registered before startAsync so that any later failure triggers
				// a restart attempt on a new Subscriber, as a failed one cannot be started again.
				subscriber.addListener(
						new ApiService.Listener() {
							// directExecutor runs this on the thread that reports the failure.
							public void failed(ApiService.State from, Throwable failure) {
								// The restart is skipped for a failure while stopping, so a
								// deliberate shutdown does not loop back into pulling.
								if (from != ApiService.State.STOPPING) {
									try {
										// The field is swapped before the recursive call, so the
										// new listener and startAsync apply to the new Subscriber.
										// Each further failure outside STOPPING repeats the
										// rebuild.
										subscriber = getSubscriber(subscriberConfig, executorProvider);
										pullAsyncMessages(messageHandler);
									} catch (PubSubFrwkException e) {
										// A failed rebuild is only logged, and the entry then
										// holds a Subscriber that is not running.
										logger.error("Exception in rebuilding and restarting the subscriber", e);
									}
								}
							}
						},
						MoreExecutors.directExecutor());
				// awaitRunning blocks until RUNNING. Calling this method twice on the same
				// Subscriber makes startAsync throw IllegalStateException, which is reported as
				// MESSAGE_PULL_FAILED.
				subscriber.startAsync().awaitRunning();

				logger.trace("pullAsyncMessagesListening for messages on subscription : {} ",subscriptionName.toString());

			} catch (Exception e) {
				logger.error("Exception occurred in pulling the messages.",e);
				// The cause goes only to the log. The thrown exception carries just the code and
				// message.
				throw new PubSubFrwkException(PubSubFrwkException.MESSAGE_PULL_FAILED, Constants.MESSAGE_PULL_FAILED);
			} 
			logger.debug("pullAsyncMessages() :  End");
		}

		/**
		 * Gets the Subscriber object.
		 * 
		 * @param subscriberConfig
		 * @param executorProvider
		 * @throws PubSubFrwkException
		 */
		private Subscriber getSubscriber(SubscriberConfig subscriberConfig,ExecutorProvider executorProvider) throws PubSubFrwkException {
			logger.trace("getSubscriber() :  Start");

			Subscriber subscriber = null;

			try {

				// Called once per delivered message. A message is acked only when the adapter
				// returns true. If the adapter returns false or throws, the message is nacked and
				// redelivered.
				MessageReceiver receiver = (message, consumer) -> {

					Message msg = null;
					boolean ack = false;
					boolean status = true;

					try {
						// If conversion fails, sendFailedResponse decides ack or nack, and status
						// false skips processMessage.
						msg = Utility.populateMessage(message);
					} catch (PubSubFrwkException e1) {
						try {
							// If sendFailedResponse throws, ack stays false and the message is
							// nacked.
							ack=subscriberConfig.getResponseAdapter().sendFailedResponse(e1);
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}

						if(ack) {
							consumer.ack();
						} else {
							consumer.nack();
						}
						status = false;
					}

					if(status) {
						try {
							// A null or failed conversion cannot reach here, because status guards
							// this call.
							ack= subscriberConfig.getResponseAdapter().processMessage(msg,subscriberConfig.getSubscriptionId());

						} catch (Exception e) {
							e.printStackTrace();
						}
						if(ack) {
							consumer.ack();
						} else {
							consumer.nack();
						}
					}

				};

				ProjectSubscriptionName subscriptionName = 
						ProjectSubscriptionName.of(subscriberConfig.getProjectId(), subscriberConfig.getSubscriptionId());

				Subscriber.Builder subsBuilder = Subscriber.newBuilder(subscriptionName, receiver);

				if (subscriberConfig
						.isAuthenticationRequired()) {
					subsBuilder.setCredentialsProvider(
							Utility.getCredentialProvider(subscriberConfig.getCredentialFilePath()));
				}

				// A fresh channel builder is used only in emulator mode. Otherwise the Subscriber
				// builder's default channel provider stays in place.
				InstantiatingGrpcChannelProvider.Builder channel = SubscriberStubSettings.defaultGrpcTransportProviderBuilder();
				if (Utility.useEmulator(channel)) {
					subsBuilder.setChannelProvider(channel.build()).setCredentialsProvider(NoCredentialsProvider.create());
				}


				// A count of 1 or less leaves the library default.
				if (subscriberConfig.getParallelPullCount() > 1) {
					subsBuilder.setParallelPullCount(subscriberConfig.getParallelPullCount());
				}

				// When flow control is disabled, the library's default flow control applies.
				if(subscriberConfig.isEnableFlowControl()) {

					FlowControlSettings flowControlSettings=FlowControlSettings.newBuilder()
							.setMaxOutstandingElementCount(subscriberConfig.getMaxOutstandingElementCount())
							.setMaxOutstandingRequestBytes(subscriberConfig.getMaxOutstandingRequestBytes())
							.build();

					subsBuilder.setFlowControlSettings(flowControlSettings);
				}

				// The three ack-extension durations are passed on as given from the config.
				subsBuilder.setMaxAckExtensionPeriod(subscriberConfig.getMaxAckExtensionPeriod());
				subsBuilder.setMaxDurationPerAckExtension(subscriberConfig.getMaxDurationPerAckExtension());
				subsBuilder.setMinDurationPerAckExtension(subscriberConfig.getMinDurationPerAckExtension());

				// The Subscriber is returned unstarted. pullAsyncMessages starts it.
				subscriber = subsBuilder.setExecutorProvider(executorProvider).build();

			} catch (Exception e) {
				// A build failure carries SUBSCRIBER_INITIALIZE_EXCEPTION and keeps the cause.
				throw new PubSubFrwkException(PubSubFrwkException.SUBSCRIBER_INITIALIZE_EXCEPTION, Constants.SUBSCRIBER_INITIALIZE_EXCEPTION, e);
			}

			logger.trace("getSubscriber() :  End");
			return subscriber;
		}

		/**
		 * Gets the executor Provider.
		 * 
		 * @param subscriberConfig
		 * @return executor provider
		 */

		private ExecutorProvider getExecutorProvider(SubscriberConfig subscriberConfig) {
			// A null thread count falls back to DEFAULT_EXECUTOR_THREAD_COUNT.
			int executorCount = Constants.DEFAULT_EXECUTOR_THREAD_COUNT;
			if(subscriberConfig.getExecutorThreadCount() != null) {
				executorCount = subscriberConfig.getExecutorThreadCount();
			}
			return InstantiatingExecutorProvider.newBuilder()
					.setExecutorThreadCount(executorCount)
					.build();
		}

		/**
		 * Returns whichever Subscriber is current, which changes after a failure rebuild.
		 */
		public Subscriber getSubscriber() {
			return subscriber;
		}

		public SubscriberConfig getSubscriberConfig() {
			return subscriberConfig;
		}
	}

}
