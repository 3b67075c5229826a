/*
 * Stand-in for Google Cloud Pub/Sub, not part of the product: a small in-memory Pub/Sub server on
 * 127.0.0.1 with only what the client library calls: Publish, Pull, Acknowledge, ModifyAckDeadline
 * and StreamingPull. Each subscription is bound to one topic on the command line:
 *   PubSubServer PORT projects/p/subscriptions/s=projects/p/topics/t ...
 * A published message is queued for each subscription of its topic, delivered with an ack id,
 * removed on ack, and delivered again when its lease runs out or is set to 0.
 */
package stubs.pubsub;

import com.google.protobuf.Empty;
import com.google.protobuf.Timestamp;
import com.google.pubsub.v1.AcknowledgeRequest;
import com.google.pubsub.v1.ModifyAckDeadlineRequest;
import com.google.pubsub.v1.PublishRequest;
import com.google.pubsub.v1.PublishResponse;
import com.google.pubsub.v1.PublisherGrpc;
import com.google.pubsub.v1.PubsubMessage;
import com.google.pubsub.v1.PullRequest;
import com.google.pubsub.v1.PullResponse;
import com.google.pubsub.v1.ReceivedMessage;
import com.google.pubsub.v1.StreamingPullRequest;
import com.google.pubsub.v1.StreamingPullResponse;
import com.google.pubsub.v1.SubscriberGrpc;

import io.grpc.Server;
import io.grpc.Status;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Unlike Cloud Pub/Sub, topics and subscriptions exist only as the bindings given at start, and
 * nothing can be created while the server runs. Publish to a topic with no binding answers
 * NOT_FOUND. Pull leases for 10 seconds, whatever ack deadline a subscription would have.
 */
public class PubSubServer {

	/** The ack deadline of a message handed out by Pull, as Pub/Sub's default. */
	private static final int PULL_ACK_DEADLINE_SECONDS = 10;

	private static final class Lease {
		final PubsubMessage message;
		long deadline;

		Lease(PubsubMessage message, long deadline) {
			this.message = message;
			this.deadline = deadline;
		}
	}

	private static final class Subscription {
		final String topic;
		final Deque<PubsubMessage> ready = new ArrayDeque<>();
		final Map<String, Lease> leased = new LinkedHashMap<>();

		Subscription(String topic) {
			this.topic = topic;
		}
	}

	private final Map<String, Subscription> subscriptions = new HashMap<>();
	private final ScheduledExecutorService streams = Executors.newScheduledThreadPool(2);
	private final Server server;
	private long lastId;

	private PubSubServer(int port, List<String> bindings) {
		for (String binding : bindings) {
			String[] names = binding.split("=", 2);
			subscriptions.put(names[0], new Subscription(names[1]));
		}
		server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", port))
				.addService(new PublisherService()).addService(new SubscriberService()).build();
	}

	/** Starts a server on 127.0.0.1:port; each binding is subscription=topic, by full name. */
	public static PubSubServer start(int port, String... bindings) throws IOException {
		PubSubServer pubSub = new PubSubServer(port, Arrays.asList(bindings));
		pubSub.server.start();
		return pubSub;
	}

	public void stop() throws InterruptedException {
		streams.shutdownNow();
		server.shutdownNow().awaitTermination(10, TimeUnit.SECONDS);
	}

	public static void main(String[] args) throws Exception {
		PubSubServer pubSub = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
		System.out.println("Pub/Sub stand-in listening on 127.0.0.1:" + args[0] + " for " + pubSub.subscriptions.keySet());
		pubSub.server.awaitTermination();
	}

	private synchronized List<String> publish(PublishRequest request) {
		List<String> ids = new ArrayList<>();
		long now = System.currentTimeMillis();
		for (PubsubMessage message : request.getMessagesList()) {
			String id = Long.toString(++lastId);
			PubsubMessage stored = message.toBuilder().setMessageId(id)
					.setPublishTime(Timestamp.newBuilder().setSeconds(now / 1000).setNanos((int) (now % 1000) * 1_000_000)).build();
			for (Subscription subscription : subscriptions.values()) {
				if (subscription.topic.equals(request.getTopic())) {
					subscription.ready.add(stored);
				}
			}
			ids.add(id);
		}
		return ids;
	}

	/** Leases up to max messages, those whose lease ran out first, for the given seconds. */
	private synchronized List<ReceivedMessage> pull(Subscription subscription, int max, int seconds) {
		long now = System.currentTimeMillis();
		for (Iterator<Lease> leases = subscription.leased.values().iterator(); leases.hasNext();) {
			Lease lease = leases.next();
			if (lease.deadline <= now) {
				subscription.ready.addFirst(lease.message);
				leases.remove();
			}
		}
		List<ReceivedMessage> received = new ArrayList<>();
		while (received.size() < max && !subscription.ready.isEmpty()) {
			PubsubMessage message = subscription.ready.poll();
			String ackId = message.getMessageId() + "-" + now + "-" + received.size();
			subscription.leased.put(ackId, new Lease(message, now + seconds * 1000L));
			received.add(ReceivedMessage.newBuilder().setAckId(ackId).setMessage(message).build());
		}
		return received;
	}

	/** A lease that has run out, or was set to 0, is not extended again: the message goes out again. */
	private synchronized void modifyAckDeadline(Subscription subscription, List<String> ackIds, int seconds) {
		long now = System.currentTimeMillis();
		for (String ackId : ackIds) {
			Lease lease = subscription.leased.get(ackId);
			if (lease != null && lease.deadline > now) {
				lease.deadline = now + seconds * 1000L;
			}
		}
	}

	private synchronized void acknowledge(Subscription subscription, List<String> ackIds) {
		subscription.leased.keySet().removeAll(ackIds);
	}

	/** The named subscription, or null after answering NOT_FOUND. */
	private Subscription find(String name, StreamObserver<?> responses) {
		Subscription subscription = subscriptions.get(name);
		if (subscription == null) {
			responses.onError(Status.NOT_FOUND.withDescription("Subscription does not exist: " + name).asRuntimeException());
		}
		return subscription;
	}

	private static <T> void reply(StreamObserver<T> responses, T response) {
		responses.onNext(response);
		responses.onCompleted();
	}

	private class PublisherService extends PublisherGrpc.PublisherImplBase {
		@Override
		public void publish(PublishRequest request, StreamObserver<PublishResponse> responses) {
			if (subscriptions.values().stream().noneMatch(s -> s.topic.equals(request.getTopic()))) {
				responses.onError(Status.NOT_FOUND.withDescription("Topic does not exist: " + request.getTopic()).asRuntimeException());
				return;
			}
			reply(responses, PublishResponse.newBuilder().addAllMessageIds(PubSubServer.this.publish(request)).build());
		}
	}

	private class SubscriberService extends SubscriberGrpc.SubscriberImplBase {
		@Override
		public void pull(PullRequest request, StreamObserver<PullResponse> responses) {
			Subscription subscription = find(request.getSubscription(), responses);
			if (subscription != null) {
				reply(responses, PullResponse.newBuilder().addAllReceivedMessages(
						PubSubServer.this.pull(subscription, request.getMaxMessages(), PULL_ACK_DEADLINE_SECONDS)).build());
			}
		}

		@Override
		public void acknowledge(AcknowledgeRequest request, StreamObserver<Empty> responses) {
			Subscription subscription = find(request.getSubscription(), responses);
			if (subscription != null) {
				PubSubServer.this.acknowledge(subscription, request.getAckIdsList());
				reply(responses, Empty.getDefaultInstance());
			}
		}

		@Override
		public void modifyAckDeadline(ModifyAckDeadlineRequest request, StreamObserver<Empty> responses) {
			Subscription subscription = find(request.getSubscription(), responses);
			if (subscription != null) {
				PubSubServer.this.modifyAckDeadline(subscription, request.getAckIdsList(), request.getAckDeadlineSeconds());
				reply(responses, Empty.getDefaultInstance());
			}
		}

		/** Sends the subscription's messages down the stream as they come, until it closes. */
		@Override
		public StreamObserver<StreamingPullRequest> streamingPull(StreamObserver<StreamingPullResponse> responses) {
			return new StreamObserver<StreamingPullRequest>() {
				private ScheduledFuture<?> delivery;

				@Override
				public synchronized void onNext(StreamingPullRequest request) {
					// Only the first request of a stream is used, and only for its subscription
					// and deadline. The real service also takes ack ids and deadline changes sent
					// on the stream; these are ignored here.
					if (delivery != null) {
						return;
					}
					Subscription subscription = find(request.getSubscription(), responses);
					int seconds = request.getStreamAckDeadlineSeconds();
					if (subscription != null) {
						delivery = streams.scheduleWithFixedDelay(() -> {
							// Each tick leases every ready message, without the
							// outstanding-message flow control the real service applies to a
							// stream.
							List<ReceivedMessage> messages = PubSubServer.this.pull(subscription, Integer.MAX_VALUE, seconds);
							if (!messages.isEmpty()) {
								responses.onNext(StreamingPullResponse.newBuilder().addAllReceivedMessages(messages).build());
							}
						}, 0, 50, TimeUnit.MILLISECONDS);
					}
				}

				@Override
				public synchronized void onError(Throwable t) {
					if (delivery != null) {
						delivery.cancel(false);
					}
				}

				@Override
				public void onCompleted() {
					onError(null);
					responses.onCompleted();
				}
			};
		}
	}
}
