package cn.mividor.extension.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import cn.mividor.extension.util.ChangeParamUtil;
import cn.mividor.extension.util.LogUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * What every platform adapter shares: the calls to the SDK's server and the checks and answers
 * around them. Listener calls made from a worker thread are posted to the UI thread.
 */
public abstract class GyyxSdkBaseAdapter {

	protected Activity mContext;
	protected UserInfo userInfo;
	protected Handler baseHandler = new Handler(Looper.getMainLooper());

	public abstract void initGYApp(GyyxConfigParameters config, Activity context,
			GyyxListener listener);

	public abstract void loginGYApp(GyyxConfigParameters config, GyyxListener listener,
			Context context);

	public abstract void rechargeGYApp(GyyxConfigParameters config, String itemDescription,
			double amount, int quantity, String game_order_no, String currency_type, Map obligate,
			Activity activity, GyyxListener listener);

	public abstract void logoutGYApp(GyyxConfigParameters config, GyyxListener listener,
			Context context);

	public abstract void showUserCenterGYApp(Context context, GyyxListener listener);

	public void applicationOnCreate(GyyxConfigParameters config, Context context) {
	}

	/**
	 * Tells the server that the app has started, off the UI thread; a failure is only logged.
	 */
	protected void uploadStartLog(final GyyxConfigParameters config, Context context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("app_id", config.getAppId());
				post(config, "/startlog", params);
			}
		}).start();
	}

	/**
	 * False, after onError with an err_message, when the amount or quantity is not positive or
	 * the game's order number is empty.
	 */
	protected boolean rechargeParamJudge(double amount, int quantity, String gameOrderNo,
			GyyxListener listener) {
		String error = null;
		if (amount <= 0 || quantity <= 0) {
			error = "充值金额或数量错误";
		} else if (gameOrderNo == null || gameOrderNo.length() == 0) {
			error = "游戏订单号为空";
		}
		if (error == null) {
			return true;
		}
		Bundle bundle = new Bundle();
		bundle.putString("err_message", error);
		listener.onError(bundle);
		return false;
	}

	/**
	 * Asks the server for its order number; the reply, or null when the server gave none.
	 */
	protected JSONObject getPayID(GyyxConfigParameters config, String gameOrderNo, String userId,
			String itemDescription, String quantity, String amount, String total,
			String currencyType, Map obligate) {
		Map<String, Object> params = new HashMap<String, Object>(obligate);
		params.put("app_id", config.getAppId());
		params.put("game_order_no", gameOrderNo);
		params.put("user_id", userId);
		params.put("item_description", itemDescription);
		params.put("quantity", quantity);
		params.put("amount", amount);
		params.put("total", total);
		params.put("currency_type", currencyType);
		return post(config, "/pay", params);
	}

	/**
	 * Has the server check the platform's uid and token. True once the server answers with its
	 * user id, which userInfo keeps; otherwise listener.onError and false.
	 */
	protected boolean uploadToken(GyyxConfigParameters config, final GyyxListener listener,
			String token, String uid) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("app_id", config.getAppId());
		params.put("uid", uid);
		params.put("token", token);
		JSONObject reply = post(config, "/login", params);
		String userId = reply == null ? "" : reply.optString(ChangeParamUtil.getValue("user_id"));
		if (userId.length() > 0) {
			userInfo.setID(userId);
			return true;
		}
		final Bundle bundle = new Bundle();
		bundle.putInt("code", 0);
		bundle.putString("err_message", "登录验证失败");
		baseHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onError(bundle);
			}
		});
		return false;
	}

	protected void backSuccess(final GyyxListener listener, String token) {
		final Bundle bundle = new Bundle();
		bundle.putString("user_id", userInfo.getID());
		bundle.putString("token", token);
		baseHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(bundle);
			}
		});
	}

	/**
	 * Posts the non-null params, form-encoded, to the server; its JSON reply, or null when the
	 * call fails or the server refuses it.
	 */
	private static JSONObject post(GyyxConfigParameters config, String path, Map<String, Object> params) {
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				if (entry.getValue() != null) {
					body.append(body.length() == 0 ? "" : "&")
							.append(URLEncoder.encode(ChangeParamUtil.getValue(entry.getKey()), "UTF-8"))
							.append('=').append(URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
				}
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(config.getServerUrl() + path)
					.openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				LogUtil.i(path + " refused: " + connection.getResponseCode());
				return null;
			}
			Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
			JSONObject reply = new JSONObject(scanner.next());
			scanner.close();
			return reply;
		} catch (Exception e) {
			LogUtil.i(path + " failed: " + e);
			return null;
		}
	}
}
