// Stand-in for the host platform's kd.bos.exception.KDBizException: an unchecked business error.
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
