/*
 * Starts and stops updates to a listener, switches debug mode, exposes the account, and shuts
 * down.
 */
package com.qx.wz.pdr;

import java.util.Map;

public interface WzPdrManager {

	// 启动功能， 反馈给启用者
	void requestUpdate(WzPdrListener listener,Map<String, String> params) throws Exception;

	// 关闭功能
	void removeUpdate( WzPdrListener listenerval) throws Exception;

	void setDebugMode(boolean debug) throws Exception;

	WzPdrAccount getPdrAccount();

	void close() throws Exception;
}
