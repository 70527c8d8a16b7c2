/*
 * policy is public and mutable, and null until assigned.
 */
package com.cyrenex.android.net;

/**
 * Client whose policy fills what a message's own policy leaves unset.
 */
public class POPClient {
    public POPClientPolicy policy;
}
