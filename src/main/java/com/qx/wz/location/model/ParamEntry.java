/*
 * Pairs one parameter's integer code with its string value.
 */
package com.qx.wz.location.model;

/**
 * 参数实体类，单个参数的code和value
 */
public final class ParamEntry {
    public int code;
    public String value;
}
