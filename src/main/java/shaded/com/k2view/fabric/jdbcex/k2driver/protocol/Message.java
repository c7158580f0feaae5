/*
 * Carries one message read by Protocol.recv: its id, the target uid and the decoded parameter
 * values in arrival order.
 */
package shaded.com.k2view.fabric.jdbcex.k2driver.protocol;

public class Message {
    public final MessageId messageId;
    public final Object[] params;
    public final long uid;

    Message(MessageId messageId, long uid, Object[] params) {
        this.messageId = messageId;
        this.uid = uid;
        this.params = params;
    }
}
