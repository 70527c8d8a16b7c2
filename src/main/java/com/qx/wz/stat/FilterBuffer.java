/*
 * Holds allowed and blocked tag lists, prefix and suffix strings, a LogConfig, and a logger
 * created under the name filter.log, which DebugUtil.createLogger leaves null when debugging is
 * off.
 */
package com.qx.wz.stat;

import com.qx.wz.debug.DebugUtil;
import com.qx.wz.utils.log.FileLogger;

import java.util.LinkedList;
import java.util.List;

public final class FilterBuffer {

    List<String> allowedTags;

    List<String> blockedTags;

    String prefix = "";

    String suffix = "";

    LogConfig config;

    String currentTag = "";

    final String fileName = "filter.log";

    FileLogger logger;

    public FilterBuffer() {
        allowedTags = new LinkedList<>();
        blockedTags = new LinkedList<>();
        this.config = new LogConfig();
        logger = DebugUtil.createLogger(null, null, fileName);
    }
}
