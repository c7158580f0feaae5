/*
 * Combines the command, transaction, stream and messaging contracts in one session, with no-op
 * close and abort, a NOT_SHARED compartment, and unwrap returning the session itself.
 */
package shaded.com.k2view.fabric.common.io;

    public interface IoSession extends AutoCloseable, IoCommand, IoTransaction, IoStream, IoMessageBroker {

        @Override
        default void close() throws Exception {

        }

        default void abort() throws Exception {

        }

        enum IoSessionCompartment {NOT_SHARED, SHARED_PER_THREAD, SHARED}

        default IoSessionCompartment compartment() {
            return IoSessionCompartment.NOT_SHARED;
        }

        default IoSession unwrap() {
            return this;
        }

    }
