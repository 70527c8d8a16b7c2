/*
 * A serializable API answer bean. The two-argument constructor sets code and message together and
 * leaves data null.
 */
package com.qx.wz.pop.rpc.result;

import java.io.Serializable;

/**
 * Answer of an API call: code 0 is success, data holds the payload (its toString() is JSON).
 */
public class Result implements Serializable {
    private int code;
    private String message;
    /**
     * An untyped payload. AlgServerConfigService parses it again from its toString output, and
     * null data there raises RESULT_IS_NULL.
     */
    private Object data;

    public Result() {
    }

    public Result(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
