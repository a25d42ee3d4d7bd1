// Stand-in for the platform's kd.bos.db.tx.TXHandle: closing it commits the thread's transaction, or
// rolls it back when marked.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    public void markRollback() {
        TX.markRollback();
    }

    @Override
    public void close() {
        TX.end();
    }
}
