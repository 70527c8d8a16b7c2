/*
 * Turns a server Result into pass-or-throw. A null result throws with the RESULT_IS_NULL code,
 * code 0 returns normally, and any other code is rethrown as a WzException carrying the server's
 * own code and message.
 */
package com.qx.wz.pop.util;

import com.qx.wz.exception.WzException;
import com.qx.wz.pop.common.ServerErrorCode;
import com.qx.wz.pop.rpc.result.Result;

public class DefResultUtil {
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
