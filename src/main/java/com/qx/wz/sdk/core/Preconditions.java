/*
 * Argument checks in which null and the empty string both count as missing; other objects,
 * including empty collections, count as present.
 */
package com.qx.wz.sdk.core;

import android.text.TextUtils;

import java.util.List;

public final class Preconditions {

    /**
     * 校验 obj 是否为空，为 null 或空字符串时抛出 NullPointerException
     *
     * @param obj
     *      实际校验的对象
     * @param msg
     *      如果 obj 为空，异常信息里包含此信息
     */
    public static void requireNonNull(Object obj, String msg) {
        // Example: requireNonNull("", "context") throws with the message "context is null".
        if (isNullOrEmpty(obj)) {
            throw new NullPointerException(msg + " is null");
        }
    }

    public static boolean isNullOrEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof String) {
            return TextUtils.isEmpty((String) obj);
        }

        return false;
    }

    /**
     * Null and zero-size lists both yield true.
     */
    public static boolean isEmptyList(List<?> list) {
        return (list == null || list.isEmpty());
    }
}
