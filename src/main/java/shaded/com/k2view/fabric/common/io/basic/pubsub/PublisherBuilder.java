/*
 * Builder contract for publishers, with an in-memory variant that binds each built publisher to
 * the provider whose default topic it uses.
 */
package shaded.com.k2view.fabric.common.io.basic.pubsub;

import shaded.com.k2view.fabric.common.io.IoMessagePublisher;

public interface PublisherBuilder {

    IoMessagePublisher build();

    class InMemoryPublisherBuilder implements PublisherBuilder {

        final InMemoryMessageProvider provider;

        InMemoryPublisherBuilder(InMemoryMessageProvider provider) {
            this.provider = provider;
        }

        @Override
        public IoMessagePublisher build() {
            // Each call returns a new publisher sharing the same provider.
            return new InMemoryMessagePublisher(this);
        }
    }
}
