package com.raltavia.bits.framework.pubsub.example;

import com.raltavia.bits.framework.pubsub.config.PublisherConfig;
import com.raltavia.bits.framework.pubsub.config.SubscriberConfig;
import com.raltavia.bits.framework.pubsub.exceptions.PubSubFrwkException;
import com.raltavia.bits.framework.pubsub.message.Message;
import com.raltavia.bits.framework.pubsub.message.PublisherResponseAdapter;
import com.raltavia.bits.framework.pubsub.message.SubscriberResponseAdapter;
import com.raltavia.bits.framework.pubsub.publisher.PublisherFactory;
import com.raltavia.bits.framework.pubsub.subscriber.SubscriberFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A caller of the library with its own response adapters: it sets up a publisher and a subscriber
 * from configs, publishes one message with an ordering key and attributes and then a batch, pulls
 * them sync, then listens async, and shuts both down, printing what it gets. PUBSUB_EMULATOR_HOST
 * points it at a Pub/Sub server, such as the stand-in in stubs/, where the subscription
 * projects/demo/subscriptions/demo-sub is bound to projects/demo/topics/demo-topic.
 */
public class PubSubExample implements SubscriberResponseAdapter, PublisherResponseAdapter {

	private final CountDownLatch asyncMessage = new CountDownLatch(1);

	@Override
	public boolean processMessage(Message message, String subscriptionId) {
		System.out.println("async " + subscriptionId + ": " + describe(message));
		asyncMessage.countDown();
		return true;
	}

	@Override
	public List<String> processMessages(List<Message> messages, String subscriptionId) {
		List<String> ackIds = new ArrayList<>();
		for (Message message : messages == null ? List.<Message>of() : messages) {
			System.out.println("sync " + subscriptionId + ": " + describe(message));
			ackIds.add(message.getAckId());
		}
		return ackIds;
	}

	@Override
	public boolean sendFailedResponse(PubSubFrwkException ex) {
		System.out.println("failed: " + ex.getErrorCode() + " " + ex.getMessage());
		return false;
	}

	@Override
	public void sendShutDownFailureResponse(Map<String, Exception> errorIds) {
		System.out.println("shutdown failed: " + errorIds);
	}

	private static String describe(Message message) {
		return "id=" + message.getMessageId() + " data=" + message.getData() + " orderingKey=" + message.getOrderingKey()
				+ " attributes=" + message.getCustomAttributes();
	}

	public static void main(String[] args) throws Exception {
		PubSubExample example = new PubSubExample();
		PublisherConfig publisherConfig = new PublisherConfig();
		publisherConfig.setProjectId("demo");
		publisherConfig.setTopicId("demo-topic");
		publisherConfig.setBatchProcessing(true);
		PublisherFactory.INSTANCE.initializePublishers(List.of(publisherConfig));

		SubscriberConfig subscriberConfig = new SubscriberConfig();
		subscriberConfig.setProjectId("demo");
		subscriberConfig.setSubscriptionId("demo-sub");
		subscriberConfig.setResponseAdapter(example);
		SubscriberFactory.INSTANCE.initializeSubscribers(List.of(subscriberConfig));

		System.out.println("published " + PublisherFactory.INSTANCE.publishMessage(
				new Message("hello", "order-1", Map.of("source", "example")), "demo-topic"));
		System.out.println("published batch " + PublisherFactory.INSTANCE.publishMessage(
				List.of(new Message("batch-1", "order-2"), new Message("batch-2", "order-2", Map.of("part", "2"))), "demo-topic"));
		SubscriberFactory.INSTANCE.pullSyncMessages("demo-sub", 10);

		SubscriberFactory.INSTANCE.pullAsyncMessages("demo-sub");
		System.out.println("published " + PublisherFactory.INSTANCE.publishMessage(new Message("async hello", "order-3"), "demo-topic"));
		System.out.println("async message received: " + example.asyncMessage.await(30, TimeUnit.SECONDS));

		PublisherFactory.INSTANCE.shutdownAll(example);
		SubscriberFactory.INSTANCE.shutdownAll(example);
		System.out.println("publishers and subscribers shut down");
	}
}
