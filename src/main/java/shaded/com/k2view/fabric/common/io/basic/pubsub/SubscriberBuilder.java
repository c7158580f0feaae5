/*
 * Collects a subscriber's topic, timeouts and batch limit, then builds an in-memory subscriber
 * that claims its topic at the broker during construction.
 */
package shaded.com.k2view.fabric.common.io.basic.pubsub;

import shaded.com.k2view.fabric.common.io.IoMessageSubscriber;

public interface SubscriberBuilder {

    IoMessageSubscriber build();

    class InMemorySubscriberBuilder implements SubscriberBuilder {
        final InMemoryMessageProvider provider;
        String topic;
        long pollTimeout;
        long batchTimeout;
        int maxPollRecords;

        InMemorySubscriberBuilder(InMemoryMessageProvider provider) {
            // -1 makes the first wait unbounded. maxPollRecords stays 0 unless its setter is
            // called, and with 0 the take loop never runs.
            this.pollTimeout = -1;
            this.batchTimeout = 1000;
            this.provider = provider;
        }

        InMemorySubscriberBuilder topic(String topic){
            this.topic = topic;
            return this;
        }

        InMemorySubscriberBuilder maxPollRecords(int maxPollRecords){
            // Non-positive limits become 1, so 0 or -5 yield single-message batches.
            this.maxPollRecords = maxPollRecords <= 0 ? 1 : maxPollRecords;
            return this;
        }

        public InMemorySubscriberBuilder pollTimeout(long pollTimeout) {
            // -1 selects a blocking take; any other value is a wait in milliseconds.
            this.pollTimeout = pollTimeout;
            return this;
        }

        public InMemorySubscriberBuilder batchTimeout(long batchTimeout) {
            this.batchTimeout = batchTimeout;
            return this;
        }

        @Override
        public InMemoryMessageSubscriber build() {
            return new InMemoryMessageSubscriber(this);
        }
    }

}
