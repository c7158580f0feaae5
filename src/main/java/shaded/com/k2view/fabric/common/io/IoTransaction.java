/*
 * Transaction contract: isTransactional reports support, and beginTransaction, commit and rollback
 * control a transaction.
 */
package shaded.com.k2view.fabric.common.io;

    public interface IoTransaction {

        boolean isTransactional() throws Exception;

        void beginTransaction() throws Exception;

        void commit() throws Exception;

        void rollback() throws Exception;
    }
