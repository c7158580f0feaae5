/*
 * Claims a topic at the shared broker during construction and exposes its messages as a sequence
 * of batches. receive() returns the same iterable every time, backed by one MessageIterator whose
 * steps call poll. poll asks the broker for a batch using this subscriber's timeouts and size
 * limit. close releases the broker claim and drops the subscriber from its provider.
 */
package shaded.com.k2view.fabric.common.io.basic.pubsub;

import static shaded.com.k2view.fabric.common.io.basic.pubsub.PubSubProviderBuilder.PUB_SUB_PARAM.BATCH_TIMEOUT;
import static shaded.com.k2view.fabric.common.io.basic.pubsub.PubSubProviderBuilder.PUB_SUB_PARAM.MAX_BATCH_RECORDS;
import static shaded.com.k2view.fabric.common.io.basic.pubsub.PubSubProviderBuilder.PUB_SUB_PARAM.POLL_TIMEOUT;
import static shaded.com.k2view.fabric.common.io.basic.pubsub.PubSubProviderBuilder.PUB_SUB_PARAM.TOPIC;

import shaded.com.k2view.fabric.common.Util;
import shaded.com.k2view.fabric.common.io.IoMessageSubscriber;

class InMemoryMessageSubscriber implements IoMessageSubscriber {
    private final String topic;
    private final long pollTimeout;
    private final int maxPollRecords;
    private final long batchTimeout;
    private final String subscriberKey;
    private final MessageIterator iterator;
    private final Iterable iterable;
    private final InMemoryMessageProvider provider;

    InMemoryMessageSubscriber(SubscriberBuilder.InMemorySubscriberBuilder builder) {
        this.provider = builder.provider;
        // If both topics are empty, subscribe below throws IllegalStateException.
        this.topic = Util.isEmpty(builder.topic)?builder.provider.getTopic():builder.topic;
        this.pollTimeout = builder.pollTimeout;
        this.maxPollRecords = builder.maxPollRecords;
        this.batchTimeout = builder.batchTimeout;
        // This throws if the topic is already held, before the provider adds this subscriber to
        // its list.
        this.subscriberKey = InMemoryMessageBroker.getInstance().subscribe(topic);
        this.iterator = new MessageIterator(this::poll);
        // Every iteration shares one iterator, so looping over receive() twice continues where the
        // last loop stopped instead of restarting.
        this.iterable = ()->iterator;
    }

    @Override
    public <T> Iterable<Iterable<T>> receive() {
        return iterable;
    }

    public String topic() {
        return topic;
    }

    private Iterable<Object> poll() {
        // This returns null when no message arrives within the timeouts, which ends iteration. An
        // "ABORT" marker surfaces here as IllegalStateException.
        Iterable<Object> messages = Util.rte(() -> InMemoryMessageBroker.getInstance()
                .poll(Util.map(TOPIC.getName(), topic,
                        POLL_TIMEOUT.getName(), pollTimeout,
                        MAX_BATCH_RECORDS.getName(), maxPollRecords,
                        BATCH_TIMEOUT.getName(), batchTimeout)));

        return messages;
    }

    @Override
    public void close() throws Exception {
        InMemoryMessageBroker.getInstance().unsubscribe(topic,subscriberKey);
        provider.closed(this);
    }
}
