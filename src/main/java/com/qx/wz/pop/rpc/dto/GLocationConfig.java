package com.qx.wz.pop.rpc.dto;

/**
 * Parse target of ApiCommonUtils; no fields are read inside the SDK.
 */
public class GLocationConfig {
}
