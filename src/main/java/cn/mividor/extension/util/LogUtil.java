/*
 * Writes info-level messages to the Android log under one fixed tag.
 */
package cn.mividor.extension.util;

import android.util.Log;

public class LogUtil {

	public static void i(String msg) {
		Log.i("GyyxSDK", msg);
	}
}
