/*
 * Holds an SDK's name and status as two settable strings, and toString prints both; either may be
 * null, which prints as the word null.
 */
package com.cyrenex.android.common.vo;

/**
 * sdk信息对象
 */
public class SdkInfo {

    /**
     * sdk名称
     */
    private String sdkName;

    /**
     * sdk状态
     */
    private String sdkStatus;

    /**
     * 获取sdk名称
     *
     * @return
     */
    public String getSdkName() {
        return sdkName;
    }

    /**
     * 设置sdk名称
     *
     * @param sdkName
     */
    public void setSdkName(String sdkName) {
        this.sdkName = sdkName;
    }

    /**
     * 获取sdk状态
     *
     * @return
     */
    public String getSdkStatus() {
        return sdkStatus;
    }

    /**
     * 设置sdk状态
     *
     * @param sdkStatus
     */
    public void setSdkStatus(String sdkStatus) {
        this.sdkStatus = sdkStatus;
    }

    @Override
    public String toString() {
        // Both values are wrapped in single quotes, so name abc with a null status prints as
        // SdkInfo{sdkName='abc', sdkStatus='null'}.
        return "SdkInfo{" +
                "sdkName='" + sdkName + '\'' +
                ", sdkStatus='" + sdkStatus + '\'' +
                '}';
    }
}
