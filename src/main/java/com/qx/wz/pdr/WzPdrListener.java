/*
 * Callback for position results and for status or debug events.
 */
package com.qx.wz.pdr;

public interface WzPdrListener {

	void onLocation(QxwzLocation location);

	// 返回状态码，返回调试信息等
	void onStatus(int type, String code, Object payload);
}
