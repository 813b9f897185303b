/* Stand-in for the game platform's pay callback: see MiCommplatform. */
package com.xiaomi.gamecenter.sdk;

public interface OnPayProcessListener {

	void finishPayProcess(int code);
}
