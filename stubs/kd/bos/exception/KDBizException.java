// Stand-in of the platform class: a business error shown to the user. A plain message comes with an error code
// without a code whose text ("%s") takes the message, so a caller that rethrows with that code and a new message
// shows the new one.
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(new ErrorCode("", "%s"), message);
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
