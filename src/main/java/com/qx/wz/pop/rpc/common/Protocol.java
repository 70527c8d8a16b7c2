/*
 * PopApiServiceFactory uses this name as part of its cache key and sends it in lower case, for
 * example "rest".
 */
package com.qx.wz.pop.rpc.common;

/**
 * Wire protocol of an API call; the lower-case name is the first path segment and selects the
 * data format.
 */
public enum Protocol {
    REST, JSON
}
