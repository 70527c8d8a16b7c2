/*
 * Common contract for the data managers: record cloud-log entries and network-flow amounts, and
 * release the backing services through closeDataManager, which each implementation also uses to
 * drop its singleton.
 */
package com.qx.wz.dataservice.dataManager;

public interface BaseDataManager {

    public void saveCloudLog(String code, String message, long timeCount) throws Exception;

    public void saveNetworkFlow(String deviceId, String category, long flowSize, String extra) throws Exception;

    public void closeDataManager() throws Exception;
}
