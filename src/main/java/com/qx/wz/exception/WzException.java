/*
 * Checked exception with an int code beside the message; PeriodicUploader logs a failed pass as
 * code-message.
 */
package com.qx.wz.exception;

/**
 * Failed API call: the server's (or client's) error code and message.
 */
public class WzException extends Exception {
    private final int code;

    public WzException(int code, String message) {
        super(message);
        this.code = code;
    }

    public WzException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
