package org.bellaria.db.exception;

/**
 * The kernel's exception. It carries an error code from {@link ErrorCode}; its message is the
 * code's text from the message bundle, with the details after it.
 */
public class BellaRiaException extends Exception {

    private final int errorCode;

    public BellaRiaException(int errorCode) {
        super(format(errorCode, null));
        this.errorCode = errorCode;
    }

    public BellaRiaException(int errorCode, String details) {
        super(format(errorCode, details));
        this.errorCode = errorCode;
    }

    public BellaRiaException(int errorCode, Throwable cause) {
        super(format(errorCode, cause == null ? null : cause.toString()), cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    private static String format(int code, String details) {
        String msg = ErrorCode.getMessage(code);
        return details == null ? msg : msg + " " + details;
    }
}
