// Stand-in of the platform class: a plain transaction handle; nothing is rolled back.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
