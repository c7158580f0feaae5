/*
 * Forwards each message to the shared broker, filling in the provider's default topic when the
 * caller names none.
 */
package shaded.com.k2view.fabric.common.io.basic.pubsub;

import static shaded.com.k2view.fabric.common.io.basic.pubsub.PubSubProviderBuilder.PUB_SUB_PARAM.TOPIC;

import java.util.Map;

import shaded.com.k2view.fabric.common.Util;
import shaded.com.k2view.fabric.common.io.IoMessagePublisher;

class InMemoryMessagePublisher implements IoMessagePublisher {

    private final InMemoryMessageProvider provider;

    InMemoryMessagePublisher(PublisherBuilder.InMemoryPublisherBuilder builder) {
        this.provider = builder.provider;
    }

    @Override
    public void send(Object message, Map<String, Object> args) {
        // args must be a non-null, mutable map, because the default topic is written into the
        // caller's map. An explicit topic in args always wins over the default.
        if(!Util.isEmpty(provider.getTopic()) && args.get(TOPIC.getName())==null){
            args.put(TOPIC.getName(), provider.getTopic());
        }
        InMemoryMessageBroker.getInstance().publishMessage(TOPIC.get(args), message);
    }

    @Override
    public void close() throws Exception {
    }

}
