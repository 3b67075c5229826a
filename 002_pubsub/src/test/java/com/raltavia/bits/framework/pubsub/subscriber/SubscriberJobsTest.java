/*
 * Drives the shared SubscriberFactory against the in-memory Pub/Sub server that start() brings up
 * once for the class, with the four subscription=topic pairs in BINDINGS. Each test registers
 * subscribers whose adapter is a PubSubTestSupport and publishes through PublisherFactory. It then
 * checks what the adapter recorded, in its pulls list or its listened queue, or the error code a
 * call throws. Subscribers and the server outlive a single test, so shutdown() runs after each
 * one. The redelivery tests sleep LEASE_MILLIS so that leases handed out by Pull run out.
 */
package com.raltavia.bits.framework.pubsub.subscriber;

import static com.raltavia.bits.framework.pubsub.PubSubTestSupport.assertCode;
import static com.raltavia.bits.framework.pubsub.PubSubTestSupport.describe;
import static com.raltavia.bits.framework.pubsub.PubSubTestSupport.publisherConfig;
import static com.raltavia.bits.framework.pubsub.PubSubTestSupport.pullOnce;
import static com.raltavia.bits.framework.pubsub.PubSubTestSupport.subscriberConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.raltavia.bits.framework.pubsub.PubSubTestSupport;
import com.raltavia.bits.framework.pubsub.config.SubscriberConfig;
import com.raltavia.bits.framework.pubsub.exceptions.PubSubFrwkException;
import com.raltavia.bits.framework.pubsub.message.Message;
import com.raltavia.bits.framework.pubsub.publisher.PublisherFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.pubsub.PubSubServer;

/** Setting up subscribers, pulling sync and async, shutting down, and their rules, against the stand-in. */
class SubscriberJobsTest {

	/**
	 * One factory serves every test, so a subscriber registered in one test stays registered until
	 * it is shut down.
	 */
	private static final SubscriberFactory SUBSCRIBERS = SubscriberFactory.INSTANCE;
	/** A little more than the stand-in's ack deadline of 10 seconds. */
	private static final long LEASE_MILLIS = 11_000;
	/**
	 * Not final: the restart test stops it and assigns a new one, and stop() then stops whichever
	 * server is current.
	 */
	private static PubSubServer server;

	/**
	 * fan-out carries two subscriptions, so one publish queues a copy for a-sub and one for b-sub;
	 * late-sub is absent here, which the restart test relies on.
	 */
	private static final String[] BINDINGS = { "sync-sub=sync", "async-sub=async", "a-sub=fan-out", "b-sub=fan-out" };

	@BeforeAll
	static void start() throws Exception {
		server = PubSubTestSupport.startServer(BINDINGS);
	}

	@AfterEach
	void shutdown() {
		PubSubTestSupport.shutdownAll();
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	private static void publish(String topicId, Message... messages) throws Exception {
		// Sets up a publisher for the topic on each call, so callers need no publisher setup of
		// their own.
		PublisherFactory.INSTANCE.initializePublishers(List.of(publisherConfig(topicId, false)));
		for (Message message : messages) {
			PublisherFactory.INSTANCE.publishMessage(message, topicId);
		}
	}

	private static List<String> data(List<Message> messages) {
		List<String> data = new ArrayList<>();
		for (Message message : messages) {
			data.add(message.getData());
		}
		return data;
	}

	@Test
	void initializeSubscribersSetsUpOnePerSubscription() throws Exception {
		PubSubTestSupport a = new PubSubTestSupport();
		PubSubTestSupport b = new PubSubTestSupport();
		SUBSCRIBERS.initializeSubscribers(List.of(subscriberConfig("a-sub", a), subscriberConfig("b-sub", b)));
		publish("fan-out", new Message("to both", "k", Map.of("n", "1")));

		SUBSCRIBERS.pullSyncMessages("a-sub", 10);
		SUBSCRIBERS.pullSyncMessages("b-sub", 10);
		assertEquals("to both|k|{n=1}", describe(a.pulls.get(0).get(0)));
		assertEquals("to both|k|{n=1}", describe(b.pulls.get(0).get(0)));
	}

	@Test
	void initializeSubscribersRejectsInvalidConfigs() {
		assertCode(91020, () -> SUBSCRIBERS.initializeSubscribers(null));
		assertCode(91020, () -> SUBSCRIBERS.initializeSubscribers(List.of()));
		assertCode(91021, () -> SUBSCRIBERS.initializeSubscribers(List.of(subscriberConfig("sync-sub", null))));
		SubscriberConfig config = subscriberConfig("sync-sub", new PubSubTestSupport());
		config.setProjectId(null);
		assertCode(91010, () -> SUBSCRIBERS.initializeSubscribers(List.of(config)));
		// The same config is reused: projectId is restored first, so the last call can fail only
		// on the authentication setting.
		config.setProjectId("test");
		config.setAuthenticationRequired(true);
		assertCode(91003, () -> SUBSCRIBERS.initializeSubscribers(List.of(config)));
	}

	@Test
	void pullSyncMessagesAcksOnlyTheIdsTheAdapterReturns() throws Exception {
		publish("sync", new Message("first", "k"), new Message("second", "k"));
		PubSubTestSupport adapter = new PubSubTestSupport();
		adapter.acksPerPull = 1;
		SubscriberConfig config = subscriberConfig("sync-sub", adapter);

		// With acksPerPull at 1, the first pull returns both messages but only "first" is acked.
		// The second pull finds nothing because "second" is still leased for the server's 10
		// seconds. After 11 seconds that lease has run out, and only "second" comes back.
		assertEquals(List.of("first", "second"), data(pullOnce(config)));
		assertNull(pullOnce(config));
		Thread.sleep(LEASE_MILLIS);
		assertEquals(List.of("second"), data(pullOnce(config)));
	}

	@Test
	void pullAsyncMessagesHandsOverEachMessageAndAcksIt() throws Exception {
		PubSubTestSupport adapter = new PubSubTestSupport();
		SUBSCRIBERS.initializeSubscribers(List.of(subscriberConfig("async-sub", adapter)));
		// Streaming starts before anything is published, so the two messages reach the listened
		// queue as they arrive; poll gives null if 30 seconds pass without one.
		SUBSCRIBERS.pullAsyncMessages("async-sub");
		publish("async", new Message("one", "k", Map.of("n", "1")), new Message("two", "k"));

		List<String> received = new ArrayList<>();
		received.add(describe(adapter.listened.poll(30, TimeUnit.SECONDS)));
		received.add(describe(adapter.listened.poll(30, TimeUnit.SECONDS)));
		assertEquals(List.of("one|k|{n=1}", "two|k|{}"), received);

		SUBSCRIBERS.shutdown(List.of("async-sub"), adapter);
		// A fresh pull that finds nothing after the lease has passed shows that both messages were
		// acked, not just leased.
		Thread.sleep(LEASE_MILLIS);
		assertNull(pullOnce(subscriberConfig("async-sub", new PubSubTestSupport())));
	}

	@Test
	void pullAsyncMessagesRedeliversWhatTheAdapterRefuses() throws Exception {
		PubSubTestSupport adapter = new PubSubTestSupport();
		adapter.refusals = 1;
		SUBSCRIBERS.initializeSubscribers(List.of(subscriberConfig("async-sub", adapter)));
		SUBSCRIBERS.pullAsyncMessages("async-sub");
		publish("async", new Message("again", "k"));

		assertEquals("again", adapter.listened.poll(30, TimeUnit.SECONDS).getData());
		// The first poll takes the refused delivery; the same message must then arrive again
		// within 5 seconds.
		assertEquals("again", adapter.listened.poll(5, TimeUnit.SECONDS).getData());
	}

	@Test
	void pullAsyncMessagesRestartsTheSubscriberAfterItFails() throws Exception {
		PubSubTestSupport adapter = new PubSubTestSupport();
		SUBSCRIBERS.initializeSubscribers(List.of(subscriberConfig("late-sub", adapter)));
		// The server does not know late-sub yet, so the subscriber fails, within the second waited
		// here, until it is created; the first start reports 91022 when that failure comes before
		// it is running.
		try {
			SUBSCRIBERS.pullAsyncMessages("late-sub");
		} catch (PubSubFrwkException failedToStart) {
			assertEquals(91022, failedToStart.getErrorCode());
		}
		// Stopping the server loses every queued message. Its replacement binds late-sub to topic
		// late, and the subscriber set up above must reconnect for the last poll to get the
		// message.
		Thread.sleep(1000);
		server.stop();
		List<String> bindings = new ArrayList<>(List.of(BINDINGS));
		bindings.add("late-sub=late");
		server = PubSubTestSupport.startServer(bindings.toArray(new String[0]));
		publish("late", new Message("after the restart", "k"));

		assertEquals("after the restart", adapter.listened.poll(30, TimeUnit.SECONDS).getData());
	}

	@Test
	void shutdownStopsAndRemovesSubscribers() throws Exception {
		PubSubTestSupport adapter = new PubSubTestSupport();
		SUBSCRIBERS.initializeSubscribers(List.of(subscriberConfig("a-sub", adapter), subscriberConfig("b-sub", adapter)));

		SUBSCRIBERS.shutdown(List.of("a-sub"), adapter);
		// 91019 comes for a subscription the factory no longer holds, while b-sub keeps working.
		assertCode(91019, () -> SUBSCRIBERS.pullSyncMessages("a-sub", 1));
		SUBSCRIBERS.pullSyncMessages("b-sub", 1);

		SUBSCRIBERS.shutdownAll(adapter);
		assertCode(91019, () -> SUBSCRIBERS.pullSyncMessages("b-sub", 1));
		// With nothing left, both shutdownAll and shutdown of a removed name throw 91019 too.
		assertCode(91019, () -> SUBSCRIBERS.shutdownAll(adapter));
		assertCode(91019, () -> SUBSCRIBERS.shutdown(List.of("b-sub"), adapter));
	}
}
