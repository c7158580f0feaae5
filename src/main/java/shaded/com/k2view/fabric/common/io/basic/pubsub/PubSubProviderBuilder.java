/*
 * Declares the parameter keys shared by the pub/sub classes, plus a factory for an in-memory
 * provider builder. Each PUB_SUB_PARAM reads its value from a map under its lowercase name and
 * falls back to a per-constant default.
 */
package shaded.com.k2view.fabric.common.io.basic.pubsub;

import java.util.Map;

import shaded.com.k2view.fabric.common.io.IoMessageBroker;

public interface PubSubProviderBuilder {

    enum PUB_SUB_PARAM {
        GROUP_ID,
        TOPIC,
        PARTITION(-1),
        POLL_TIMEOUT(-1L),
        MAX_BATCH_RECORDS(1),
        BATCH_TIMEOUT(100L),
        SEND_TIMEOUT(1000L),
        SERIALIZER,
        DESERIALIZER,
        KEY("def_key");


        PUB_SUB_PARAM() {
        }

        PUB_SUB_PARAM(Object def) {
            this.def = def;
        }

        /**
         * null for constants declared without a default, such as TOPIC and GROUP_ID.
         */
        private Object def;

        public String getName() {
            return name().toLowerCase();
        }

        /**
         * The cast is unchecked, so the stored object must match the caller's target type. For
         * example, a poll_timeout stored as an Integer fails when read as a long.
         */
        public  <T> T get(Map<String, Object> args) {
            if(args==null){
                return (T)def;
            }
            Object value = args.get(getName());
            return (T)(value == null?def:value);
        }
    }

    static InMemoryProviderBuilder inMemory(){
        return new InMemoryProviderBuilder();
    }

    IoMessageBroker build();

    class InMemoryProviderBuilder implements PubSubProviderBuilder {
        /**
         * Optional; leaving it null gives a provider with no default topic.
         */
        String topic;

        InMemoryProviderBuilder() {
        }

        InMemoryProviderBuilder topic(String topic){
            this.topic = topic;
            return this;
        }

        @Override
        public InMemoryMessageProvider build() {
            return new InMemoryMessageProvider(this);
        }
    }
}
