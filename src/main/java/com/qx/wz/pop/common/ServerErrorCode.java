/*
 * Pairs each client-side error with the number passed to WzException; for example, RESULT_IS_NULL
 * gives 1001.
 */
package com.qx.wz.pop.common;

/**
 * Codes raised on the client side when an API answer or argument is unusable.
 */
public enum ServerErrorCode {
    RESULT_IS_NULL(1001),
    MISSING_PARAM(1002);

    private final int code;

    ServerErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
