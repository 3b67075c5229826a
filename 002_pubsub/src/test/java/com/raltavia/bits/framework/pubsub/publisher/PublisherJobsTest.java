package com.raltavia.bits.framework.pubsub.publisher;

import static com.raltavia.bits.framework.pubsub.PubSubTestSupport.assertCode;
import static com.raltavia.bits.framework.pubsub.PubSubTestSupport.describe;
import static com.raltavia.bits.framework.pubsub.PubSubTestSupport.publisherConfig;
import static com.raltavia.bits.framework.pubsub.PubSubTestSupport.pullOnce;
import static com.raltavia.bits.framework.pubsub.PubSubTestSupport.subscriberConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.raltavia.bits.framework.pubsub.PubSubTestSupport;
import com.raltavia.bits.framework.pubsub.config.PublisherConfig;
import com.raltavia.bits.framework.pubsub.config.SubscriberConfig;
import com.raltavia.bits.framework.pubsub.message.Message;
import com.raltavia.bits.framework.pubsub.validators.PublisherConfigValidator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.pubsub.PubSubServer;

/** Setting up publishers, publishing, shutting down, and their rules, against the stand-in. */
class PublisherJobsTest {

	private static final PublisherFactory PUBLISHERS = PublisherFactory.INSTANCE;
	private static PubSubServer server;

	@BeforeAll
	static void start() throws Exception {
		server = PubSubTestSupport.startServer("one-sub=one", "two-sub=two", "single-sub=single", "batch-sub=batch", "auth-sub=auth");
	}

	@AfterEach
	void shutdown() {
		PubSubTestSupport.shutdownAll();
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	private static List<Message> pull(String subscriptionId) throws Exception {
		return pullOnce(subscriberConfig(subscriptionId, new PubSubTestSupport()));
	}

	@Test
	void initializePublishersSetsUpOnePublisherPerTopic() throws Exception {
		PUBLISHERS.initializePublishers(List.of(publisherConfig("one", false), publisherConfig("two", false)));

		assertNotNull(PUBLISHERS.publishMessage(new Message("to one", "k"), "one"));
		assertNotNull(PUBLISHERS.publishMessage(new Message("to two", "k"), "two"));
	}

	@Test
	void publishMessageDeliversDataOrderingKeyAndAttributes() throws Exception {
		PUBLISHERS.initializePublishers(List.of(publisherConfig("single", false)));

		String id = PUBLISHERS.publishMessage(new Message("hello", "order-1", Map.of("source", "test")), "single");

		List<Message> received = pull("single-sub");
		assertEquals(1, received.size());
		assertEquals(id, received.get(0).getMessageId());
		assertEquals("hello|order-1|{source=test}", describe(received.get(0)));
	}

	@Test
	void publishBatchReturnsIdsInOrderWithAttributes() throws Exception {
		PUBLISHERS.initializePublishers(List.of(publisherConfig("batch", true)));

		List<String> ids = PUBLISHERS.publishMessage(
				List.of(new Message("b1", "k", Map.of("part", "1")), new Message("b2", "k"), new Message("b3", "k", Map.of("part", "3"))), "batch");

		List<String> receivedIds = new ArrayList<>();
		List<String> received = new ArrayList<>();
		for (Message message : pull("batch-sub")) {
			receivedIds.add(message.getMessageId());
			received.add(describe(message));
		}
		assertEquals(ids, receivedIds);
		assertEquals(List.of("b1|k|{part=1}", "b2|k|{}", "b3|k|{part=3}"), received);
	}

	@Test
	void publishMessageReportsWhatTheServerRejects() throws Exception {
		PUBLISHERS.initializePublishers(List.of(publisherConfig("unknown-to-server", true)));

		assertCode(91004, () -> PUBLISHERS.publishMessage(new Message("m", "k"), "unknown-to-server"));
		assertCode(91004, () -> PUBLISHERS.publishMessage(List.of(new Message("m", "k")), "unknown-to-server"));
	}

	@Test
	void shutdownClosesAndRemovesPublishers() throws Exception {
		PubSubTestSupport adapter = new PubSubTestSupport();
		PUBLISHERS.initializePublishers(List.of(publisherConfig("one", false), publisherConfig("two", false)));

		PUBLISHERS.shutdown(List.of("one"), adapter);
		assertCode(91015, () -> PUBLISHERS.publishMessage(new Message("m", "k"), "one"));
		assertNotNull(PUBLISHERS.publishMessage(new Message("m", "k"), "two"));

		PUBLISHERS.shutdownAll(adapter);
		assertCode(91015, () -> PUBLISHERS.publishMessage(new Message("m", "k"), "two"));
		assertCode(91015, () -> PUBLISHERS.shutdownAll(adapter));
		assertCode(91015, () -> PUBLISHERS.shutdown(List.of("two"), adapter));
	}

	@Test
	void serviceAccountFileIsLoadedForPublisherAndSubscriber(@TempDir Path dir) throws Exception {
		String key = Base64.getMimeEncoder().encodeToString(
				KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate().getEncoded());
		Path file = Files.writeString(dir.resolve("account.json"), "{\"type\":\"service_account\",\"project_id\":\"test\","
				+ "\"private_key_id\":\"k1\",\"client_id\":\"1\",\"client_email\":\"tester@test.iam.gserviceaccount.com\","
				+ "\"private_key\":\"-----BEGIN PRIVATE KEY-----\\n" + key.replace("\r\n", "\\n") + "\\n-----END PRIVATE KEY-----\\n\"}");
		PublisherConfig publisher = publisherConfig("auth", false);
		publisher.setAuthenticationRequired(true);
		publisher.setCredentialFilePath(file.toString());
		SubscriberConfig subscriber = subscriberConfig("auth-sub", new PubSubTestSupport());
		subscriber.setAuthenticationRequired(true);
		subscriber.setCredentialFilePath(file.toString());

		PUBLISHERS.initializePublishers(List.of(publisher));
		PUBLISHERS.publishMessage(new Message("signed", "k"), "auth");
		assertEquals("signed|k|{}", describe(pullOnce(subscriber).get(0)));

		Files.writeString(file, "{\"type\":\"service_account\"}");
		assertCode(9016, () -> PUBLISHERS.initializePublishers(List.of(publisher)));
	}

	@Test
	void initializePublishersRejectsInvalidConfigs() {
		assertCode(91013, () -> PUBLISHERS.initializePublishers(null));
		assertCode(91013, () -> PUBLISHERS.initializePublishers(List.of()));
		PublisherConfig config = publisherConfig("one", true);
		config.setProjectId("");
		assertCode(91010, () -> PUBLISHERS.initializePublishers(List.of(config)));
		config.setProjectId("test");
		config.setAuthenticationRequired(true);
		assertCode(91003, () -> PUBLISHERS.initializePublishers(List.of(config)));
		config.setCredentialFilePath("no-such-file.json");
		assertCode(91003, () -> PUBLISHERS.initializePublishers(List.of(config)));
		config.setAuthenticationRequired(false);
		config.setTopicId(null);
		assertCode(91009, () -> PUBLISHERS.initializePublishers(List.of(config)));
		config.setTopicId("one");
		config.setMessageCountBatchSize(1001);
		assertCode(91008, () -> PUBLISHERS.initializePublishers(List.of(config)));
		config.setMessageCountBatchSize(1000);
		config.setRequestBytesThreshold(10L * 1024 * 1024 + 1);
		assertCode(91007, () -> PUBLISHERS.initializePublishers(List.of(config)));
	}

	@Test
	void batchLimitsAllowUpToTenMebibytesAndThousandMessages() throws Exception {
		PublisherConfig config = publisherConfig("one", true);
		config.setMessageCountBatchSize(1000);
		config.setRequestBytesThreshold(10L * 1024 * 1024);
		PublisherConfigValidator.validatePublisherConfig(config);

		config.setBatchProcessing(false);
		config.setRequestBytesThreshold(Long.MAX_VALUE);
		PublisherConfigValidator.validatePublisherConfig(config);
	}

	@Test
	void publishMessageRejectsInvalidMessagesAndUnknownTopics() throws Exception {
		PUBLISHERS.initializePublishers(List.of(publisherConfig("one", false)));

		assertCode(91015, () -> PUBLISHERS.publishMessage(new Message("m", "k"), "no-such-topic"));
		assertCode(91015, () -> PUBLISHERS.publishMessage(List.of(new Message("m", "k")), "no-such-topic"));
		assertCode(91014, () -> PUBLISHERS.publishMessage((Message) null, "one"));
		assertCode(91014, () -> PUBLISHERS.publishMessage(new Message(null, "k"), "one"));
		assertCode(91011, () -> PUBLISHERS.publishMessage(new Message("m", ""), "one"));
		assertCode(91006, () -> PUBLISHERS.publishMessage(List.of(new Message("m", "k")), "one"));
	}
}
