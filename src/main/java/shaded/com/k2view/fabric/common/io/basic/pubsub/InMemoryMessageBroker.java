/*
 * Keeps one process-wide set of unbounded message queues, one per topic, and records at most one
 * subscriber key per topic. Publishers append through publishMessage, which creates a topic's
 * queue on first use. Subscribers first claim a topic with subscribe, then call poll, which
 * gathers a batch through BlockingQueueBinder.take. The topic's queue must already exist before
 * poll, either from createTopic or from an earlier publish. If the string "ABORT" is taken from a
 * queue, take throws instead of returning it, which ends a subscriber's wait.
 */
package shaded.com.k2view.fabric.common.io.basic.pubsub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import shaded.com.k2view.fabric.common.Log;
import shaded.com.k2view.fabric.common.Util;
import shaded.com.k2view.fabric.common.io.basic.pubsub.PubSubProviderBuilder.PUB_SUB_PARAM;

class InMemoryMessageBroker {

    private static Log log = Log.a(InMemoryMessageBroker.class);

    private static final InMemoryMessageBroker instance = new InMemoryMessageBroker();

    public static InMemoryMessageBroker getInstance() {
        return instance;
    }

    private InMemoryMessageBroker() {
        this.topics = new ConcurrentHashMap<>();
        this.topicToConsumer = new ConcurrentHashMap<>();
    }

    private final Map<String, BlockingQueue<Object>> topics;
    private final Map<String, String> topicToConsumer;

    boolean createTopic(String topicName){
        // putIfAbsent keeps an existing queue and its pending messages, so a repeated create loses
        // nothing. It returns true only when the topic was new.
        return topics.putIfAbsent(topicName, new LinkedBlockingQueue<>())==null;
    }

    String subscribe(String topic) {
        if(Util.isEmpty(topic)){
            throw new IllegalStateException("can't subscribe on empty topic!");
        }
        String key = UUID.randomUUID().toString();
        // Only one consumer may hold a topic: a second subscribe throws until the holder
        // unsubscribes with the returned key.
        if(topicToConsumer.putIfAbsent(topic, key)!=null){
            throw new IllegalStateException("topic is already subscribed");
        }
        return key;
    }

    boolean unsubscribe(String topic, String key){
        // The two-argument remove succeeds only when the stored key matches, so a stale key cannot
        // release someone else's claim.
        return topicToConsumer.remove(topic,key);
    }

    void publishMessage(String topic, Object message) {
        log.debug("message %s came to topic %s", message.toString(), topic);
        // compute appends and creates the queue in one atomic step, so two concurrent first
        // publishes to a topic both land in the same queue.
        topics.compute(topic,(t,q)->{
            if(q!=null){
                q.add(message);
                return q;
            }

            BlockingQueue<Object> res = new LinkedBlockingQueue<>();
            res.add(message);
            return res;
        });
    }

    Iterable<Object> poll(Map<String, Object> args) throws InterruptedException {
        String topic = PUB_SUB_PARAM.TOPIC.get(args);

        if (!topics.containsKey(topic)) {
            throw new IllegalArgumentException(String.format("Topic '%s' doesn't exist!", topic));
        }

        BlockingQueue<Object> messages = topics.get(topic);

        List<Object> batch = new ArrayList<>();

        BlockingQueueBinder.take(messages, batch,
                                 PUB_SUB_PARAM.MAX_BATCH_RECORDS.get(args),
                                 PUB_SUB_PARAM.POLL_TIMEOUT.get(args),
                                 PUB_SUB_PARAM.BATCH_TIMEOUT.get(args));
        // An empty batch becomes null, which MessageIterator treats as the end of iteration.
        return batch.isEmpty()?null:batch;
    }

    static class BlockingQueueBinder {

        private BlockingQueueBinder() {
        }

        /**
         * The first wait is unbounded when pollTimeout is -1, otherwise it lasts pollTimeout ms.
         * Each hit drains whatever else is ready. Later waits last batchTimeout ms, and the loop
         * stops at maxBatchSize or on timeout. Example: max 10 and 3 queued gives take 1 plus
         * drain 2, so size 3, then it waits batchTimeout for more.
         */
        static <T> int take(BlockingQueue<T> queue, Collection<? super T> batch, int maxBatchSize,
                            long pollTimeout, long batchTimeout) throws InterruptedException {
            int curBatchSize = 0;

            boolean first = true;

            while (curBatchSize < maxBatchSize) {
                T element = (pollTimeout == -1) ? queue.take() : queue.poll(pollTimeout, TimeUnit.MILLISECONDS);

                if (element == null) {
                    // After the batch holds elements, the first empty wait is retried once. A
                    // second empty wait, or any empty wait before the first element, ends the
                    // loop.
                    if (first && curBatchSize != 0) {
                        first = false;
                        continue;
                    }
                    break;
                }
                assertNotAborted(element);

                batch.add(element);
                ++curBatchSize;

                // drainTo takes only elements already present, capped at the room left in the
                // batch.
                curBatchSize += queue.drainTo(batch, maxBatchSize - curBatchSize);

                if (curBatchSize >= maxBatchSize) {
                    break;
                }
                // From here on, every wait uses batchTimeout instead of the first-wait timeout.
                pollTimeout = batchTimeout;
            }
            return curBatchSize;
        }

        /**
         * The "ABORT" string sent by InMemoryMessageProvider.abort is never added to the batch. It
         * throws IllegalStateException out of take and poll instead.
         */
        private static void assertNotAborted(Object element) {
            if (element instanceof String) {
                String msg = (String) element;
                if (msg.equals( "ABORT" )) {
                    throw new IllegalStateException( "Subscriber was aborted!");
                }
            }
        }
    }
}
