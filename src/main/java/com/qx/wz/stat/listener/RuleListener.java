package com.qx.wz.stat.listener;

/**
 * Receiver of the rule configuration set through RuleManager.setListener.
 */
public interface RuleListener {
}
