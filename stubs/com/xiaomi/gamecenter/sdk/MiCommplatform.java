/*
 * Stand-in for the phone vendor's game platform (its sign-in and billing), which can't be had here.
 * Only the members that the adapter calls. Login answers code 0 with a new account; pay answers
 * unpaid (-18003). Only a test's own call to setResultCodes changes the codes they answer.
 */
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.UUID;

public class MiCommplatform {

	private static MiCommplatform instance;
	private static int loginCode = 0;
	private static int payCode = -18003;
	private static long lastUid = 1000;

	public static void Init(Context context, MiAppInfo appInfo) {
		instance = new MiCommplatform();
	}

	public static MiCommplatform getInstance() {
		return instance;
	}

	public static void setResultCodes(int login, int pay) {
		loginCode = login;
		payCode = pay;
	}

	public void miLogin(Activity activity, OnLoginProcessListener listener) {
		MiAccountInfo account = null;
		if (loginCode == 0) {
			account = new MiAccountInfo(++lastUid, UUID.randomUUID().toString());
		}
		listener.finishLoginProcess(loginCode, account);
	}

	public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
		listener.finishPayProcess(payCode);
	}
}
