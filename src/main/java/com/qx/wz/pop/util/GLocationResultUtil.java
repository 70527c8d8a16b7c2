/*
 * Checks a server Result before its data is used, and only code 0 passes. A null Result raises
 * WzException with RESULT_IS_NULL; any other code raises WzException with that code and the server
 * message, so code 5 is thrown as 5.
 */
package com.qx.wz.pop.util;

import com.qx.wz.exception.WzException;
import com.qx.wz.pop.common.ServerErrorCode;
import com.qx.wz.pop.rpc.result.Result;

public class GLocationResultUtil {
    public static void checkApiResult(Result result) throws WzException {
        if (result == null) {
            throw new WzException(ServerErrorCode.RESULT_IS_NULL.getCode(), "The result gets from server is null.");
        }
        checkApiResult(result.getCode(), result.getMessage());
    }

    public static void checkApiResult(int code, String message) throws WzException {
        if (code == 0) {
            return;
        }
        throw new WzException(code, message);
    }
}
