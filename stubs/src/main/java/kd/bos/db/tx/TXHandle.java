// Stand-in for the host platform's kd.bos.db.tx.TXHandle: one open transaction scope on the current thread.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    TXHandle() {
    }

    /** The whole transaction, not only this scope, is undone when the outermost scope closes. */
    public void markRollback() {
        TX.markRollback();
    }

    @Override
    public void close() {
        TX.close();
    }
}
