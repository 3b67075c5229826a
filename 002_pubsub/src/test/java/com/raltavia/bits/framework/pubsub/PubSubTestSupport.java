package com.raltavia.bits.framework.pubsub;

import com.raltavia.bits.framework.pubsub.config.PublisherConfig;
import com.raltavia.bits.framework.pubsub.config.SubscriberConfig;
import com.raltavia.bits.framework.pubsub.exceptions.PubSubFrwkException;
import com.raltavia.bits.framework.pubsub.message.Message;
import com.raltavia.bits.framework.pubsub.message.PublisherResponseAdapter;
import com.raltavia.bits.framework.pubsub.message.SubscriberResponseAdapter;
import com.raltavia.bits.framework.pubsub.publisher.PublisherFactory;
import com.raltavia.bits.framework.pubsub.subscriber.SubscriberFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.function.Executable;

import stubs.pubsub.PubSubServer;

/**
 * For the tests: the Pub/Sub stand-in on the port that PUBSUB_EMULATOR_HOST names, configs of
 * project "test", and an adapter that records what it is handed.
 */
public class PubSubTestSupport implements SubscriberResponseAdapter, PublisherResponseAdapter {

	/** Each binding is "subscription=topic", by short name. */
	public static PubSubServer startServer(String... bindings) throws Exception {
		String[] names = new String[bindings.length];
		for (int i = 0; i < bindings.length; i++) {
			String[] pair = bindings[i].split("=");
			names[i] = "projects/test/subscriptions/" + pair[0] + "=projects/test/topics/" + pair[1];
		}
		String host = System.getenv("PUBSUB_EMULATOR_HOST");
		return PubSubServer.start(Integer.parseInt(host.substring(host.lastIndexOf(':') + 1)), names);
	}

	/** Shuts down whatever publishers and subscribers a test left. */
	public static void shutdownAll() {
		try {
			PublisherFactory.INSTANCE.shutdownAll(new PubSubTestSupport());
		} catch (PubSubFrwkException none) {
		}
		try {
			SubscriberFactory.INSTANCE.shutdownAll(new PubSubTestSupport());
		} catch (PubSubFrwkException none) {
		}
	}

	public static PublisherConfig publisherConfig(String topicId, boolean batch) {
		PublisherConfig config = new PublisherConfig();
		config.setProjectId("test");
		config.setTopicId(topicId);
		config.setBatchProcessing(batch);
		return config;
	}

	public static SubscriberConfig subscriberConfig(String subscriptionId, SubscriberResponseAdapter adapter) {
		SubscriberConfig config = new SubscriberConfig();
		config.setProjectId("test");
		config.setSubscriptionId(subscriptionId);
		config.setResponseAdapter(adapter);
		return config;
	}

	public static void assertCode(int errorCode, Executable call) {
		assertEquals(errorCode, assertThrows(PubSubFrwkException.class, call).getErrorCode());
	}

	/** Sets up a subscriber from the config and pulls once; what its adapter got, null if nothing. */
	public static List<Message> pullOnce(SubscriberConfig config) throws PubSubFrwkException {
		SubscriberFactory.INSTANCE.initializeSubscribers(List.of(config));
		SubscriberFactory.INSTANCE.pullSyncMessages(config.getSubscriptionId(), 10);
		List<List<Message>> pulls = ((PubSubTestSupport) config.getResponseAdapter()).pulls;
		return pulls.get(pulls.size() - 1);
	}

	public static String describe(Message message) {
		return message.getData() + "|" + message.getOrderingKey() + "|" + message.getCustomAttributes();
	}

	/** What each sync pull handed over, null for an empty pull. */
	public final List<List<Message>> pulls = new ArrayList<>();
	public final BlockingQueue<Message> listened = new LinkedBlockingQueue<>();
	/** How many of the messages of each sync pull are acked, from the first. */
	public int acksPerPull = Integer.MAX_VALUE;
	/** How many deliveries the async listener refuses, from the first, before it acks. */
	public int refusals;

	@Override
	public boolean processMessage(Message message, String subscriptionId) {
		listened.add(message);
		return refusals-- <= 0;
	}

	@Override
	public List<String> processMessages(List<Message> messages, String subscriptionId) {
		pulls.add(messages);
		List<String> ackIds = new ArrayList<>();
		for (int i = 0; messages != null && i < Math.min(acksPerPull, messages.size()); i++) {
			ackIds.add(messages.get(i).getAckId());
		}
		return ackIds;
	}

	@Override
	public boolean sendFailedResponse(PubSubFrwkException ex) {
		return false;
	}

	@Override
	public void sendShutDownFailureResponse(Map<String, Exception> errorIds) {
	}
}
