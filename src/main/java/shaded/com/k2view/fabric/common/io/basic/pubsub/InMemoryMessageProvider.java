/*
 * A session that owns an optional default topic and tracks the subscribers it creates. Both
 * constructors register a non-empty topic with the shared broker. publisher() hands out fresh
 * publishers bound to this provider. subscriber() builds a subscriber from a parameter map and
 * keeps it in the list until that subscriber closes. abort() publishes the "ABORT" marker to each
 * tracked subscriber's topic so their blocked polls throw, then defers to the base session.
 */
package shaded.com.k2view.fabric.common.io.basic.pubsub;

import static shaded.com.k2view.fabric.common.io.basic.pubsub.PubSubProviderBuilder.PUB_SUB_PARAM.BATCH_TIMEOUT;
import static shaded.com.k2view.fabric.common.io.basic.pubsub.PubSubProviderBuilder.PUB_SUB_PARAM.MAX_BATCH_RECORDS;
import static shaded.com.k2view.fabric.common.io.basic.pubsub.PubSubProviderBuilder.PUB_SUB_PARAM.POLL_TIMEOUT;
import static shaded.com.k2view.fabric.common.io.basic.pubsub.PubSubProviderBuilder.PUB_SUB_PARAM.TOPIC;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import shaded.com.k2view.fabric.common.Util;
import shaded.com.k2view.fabric.common.io.AbstractIoSession;
import shaded.com.k2view.fabric.common.io.IoMessagePublisher;
import shaded.com.k2view.fabric.common.io.IoMessageSubscriber;
import shaded.com.k2view.fabric.common.io.basic.pubsub.PubSubProviderBuilder.PUB_SUB_PARAM;

public class InMemoryMessageProvider extends AbstractIoSession {

    /**
     * abort and closed lock this list's own monitor, so a subscriber closing during abort waits
     * until every marker is sent.
     */
    final List<InMemoryMessageSubscriber> subscribers;
    private String topic;

    InMemoryMessageProvider(PubSubProviderBuilder.InMemoryProviderBuilder builder) {
        this.subscribers = Collections.synchronizedList(new ArrayList<>());
        this.topic = builder.topic;
        // With an empty topic there is no default, and publishers must name a topic in their args.
        if(!Util.isEmpty(topic)){
            InMemoryMessageBroker.getInstance().createTopic(topic);
        }
    }

    public InMemoryMessageProvider(Map<String, Object> params) {
        super();
        this.subscribers = Collections.synchronizedList(new ArrayList<>());
        // The raw key is checked because TOPIC's default is null, and ConcurrentHashMap rejects
        // null keys.
        if(params.get(PUB_SUB_PARAM.TOPIC.getName())!=null){
            this.topic = TOPIC.get(params);
            InMemoryMessageBroker.getInstance().createTopic(topic);
        }
    }

    @Override
    public void abort() throws Exception {
        synchronized (subscribers) {
            IoMessagePublisher publisher = publisher( null );
            subscribers.forEach( sub -> sendAbortMsg(publisher, sub));
        }
        super.abort();
    }

    private void sendAbortMsg(IoMessagePublisher publisher, InMemoryMessageSubscriber subscriber) {
        // The topic is passed explicitly, so it overrides the provider's default in the publisher.
        Util.rte( () -> publisher.send("ABORT", Util.map(TOPIC.getName(), subscriber.topic())));
    }

    @Override
    public IoMessagePublisher publisher(Map<String, Object> map) {
        // The map is ignored, and each call builds a new publisher.
        return new PublisherBuilder.InMemoryPublisherBuilder(this).build();
    }

    @Override
    public IoMessageSubscriber subscriber(Map<String, Object> map) {
        // Absent entries take the PUB_SUB_PARAM defaults: poll_timeout -1 (wait without limit),
        // max_batch_records 1, batch_timeout 100. These replace the builder's own 1000 ms batch
        // default. A null topic makes the subscriber use this provider's topic.
        InMemoryMessageSubscriber subscriber = new SubscriberBuilder.InMemorySubscriberBuilder(this)
                .topic(TOPIC.get(map))
                .pollTimeout(POLL_TIMEOUT.get(map))
                .maxPollRecords(MAX_BATCH_RECORDS.get(map))
                .batchTimeout(BATCH_TIMEOUT.get(map)).build();
        subscribers.add(subscriber);
        return subscriber;
    }

    void closed(InMemoryMessageSubscriber subscriber){
        synchronized (subscribers) {
            subscribers.remove(subscriber);
        }
    }

    String getTopic() {
        return topic;
    }

    @Override
    public void close() throws Exception {
        // Only the tracking is cleared; each subscriber's broker claim is released only by its own
        // close.
        subscribers.clear();
        super.close();
    }
}
