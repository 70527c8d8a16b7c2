/*
 * WzCloudLogService writes name() of this value into each log row's sdkType.
 */
package com.cyrenex.android.common.beans;

/**
 * Description: sdk type, sent by name as sdkType
 */
public enum WzSdkType {

    ANDROID_VDR_SDK,

    ANDROID_PDR_SDK
}
