// Stand-in of the platform class: a runtime exception wrapping the cause.
package kd.bos.monitor.log;

public class KDException extends RuntimeException {
    public KDException(Throwable cause) {
        super(cause);
    }

    public KDException(String message) {
        super(message);
    }
}
