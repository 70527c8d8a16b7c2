/*
 * Picks a root directory for storage: the external storage path when it is mounted, else the app's
 * internal files directory.
 */
package com.qx.wz.sdk.core;

import android.content.Context;
import android.os.Environment;

public final class StoragePathUtils {

    /**
     * 获取存储根目录
     *
     * @param context
     * @return
     */
    public static String getStorageRoot(Context context) {
        String storageRoot = null;
        // 一般情况下我们都能保证手机上有一个可访问的外部存储：可移除或内置于机身
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            storageRoot = Environment.getExternalStorageDirectory().getPath();
        } else {
            // 提供一种在极端场景下（没有外部存储）也能使用 SDK 的保障
            Preconditions.requireNonNull(context, "context");
            storageRoot = context.getFilesDir().getAbsolutePath();
        }

        return storageRoot;
    }



}
