/*
 * Connects the game's generic platform adapter to the Xiaomi game center SDK for startup, login
 * and payment. applicationOnCreate builds the static MiAppInfo and calls MiCommplatform.Init.
 * initGYApp stores the activity and a fresh UserInfo, both of which later calls depend on.
 * loginGYApp runs miLogin and then has uploadToken check the uid and session token on a worker
 * thread. rechargeGYApp gets a server order number from getPayID on a worker thread, then posts to
 * baseHandler to start miUniPay. Results go to the GyyxListener, mostly through runOnUiThread on
 * the stored or passed activity.
 */
package cn.mividor.platform.module;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import cn.mividor.extension.common.GyyxConfigParameters;
import cn.mividor.extension.common.GyyxListener;
import cn.mividor.extension.common.GyyxSdkBaseAdapter;
import cn.mividor.extension.common.UserInfo;
import cn.mividor.extension.util.ChangeParamUtil;
import cn.mividor.extension.util.LogUtil;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.Map;

import org.json.JSONObject;

public class GyyxSDKExtract extends GyyxSdkBaseAdapter {

	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static GyyxSDKExtract		gyyxSDKExtract	= null;
	/**
	 * Set by applicationOnCreate and holds the appId and appKey from the config that
	 * MiCommplatform.Init receives.
	 */
	public static MiAppInfo appInfo;
	public static GyyxSDKExtract getInstance() {
		if (gyyxSDKExtract == null)
			gyyxSDKExtract = new GyyxSDKExtract();
		return gyyxSDKExtract;
	}


	 
	/**
	 * Stores the activity in mContext, which loginGYApp uses for runOnUiThread on its failure and
	 * cancel codes, so this must run before login. Completion is reported with a null bundle
	 * before uploadStartLog runs, and a null listener is skipped.
	 */
	@Override
	public void initGYApp(GyyxConfigParameters config, final Activity context,
			GyyxListener listener) {
		mContext=context;
		userInfo = new UserInfo();
		if(listener!=null){
			listener.onComplete(null);
		}
		uploadStartLog(config, context);
	}

	 
	 
	/**
	 * Does nothing and never calls the listener.
	 */
	@Override
	public void showUserCenterGYApp(Context context, GyyxListener listener) {
	}

	/**
	 * Reports success at once with an empty bundle and makes no SDK call; a null listener throws
	 * NullPointerException here.
	 */
	@Override
	public void logoutGYApp(GyyxConfigParameters config, GyyxListener listener,Context context) {
		Bundle bundle=new Bundle();
		listener.onComplete(bundle);
	}

	/**
	 * Runs only when rechargeParamJudge accepts the arguments. Fetching the order number happens
	 * off the calling thread, and the result is handled in a Runnable posted to baseHandler.
	 */
	@Override
	public void rechargeGYApp(final GyyxConfigParameters config,
			final String itemDescription, final double amount, final int quantity,
			final String game_order_no, String currency_type, final Map obligate, final Activity activity,
			final GyyxListener listener) {
		if (rechargeParamJudge(amount, quantity, game_order_no, listener)) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// Writes into the caller's map, so obligate must be non-null and mutable; the
					// entry then travels to getPayID and to formMap.
					obligate.put("need_good", "false");
					// Numbers are sent as strings; for example quantity 2 and amount 6.0 give "2",
					// "6.0" and a total of "12.0".
					final JSONObject jsonObject = getPayID(config, game_order_no,
							userInfo.getID(), itemDescription,
							quantity + "", amount + "", (quantity * amount) + "",
							currency_type, obligate);
					baseHandler.post(new Runnable() {

						@Override
						public void run() {
							// A null result means the server produced no order, and the error goes
							// out directly on baseHandler's thread rather than through
							// runOnUiThread.
							if (jsonObject == null) {
								Bundle bundleErro = new Bundle();
								bundleErro.putString("err_message",
										"服务器生成订单号错误");
								listener.onError(bundleErro);
							} else {
								try {
									// JSONObject.getString throws when the key is missing, so that
									// case reaches the catch block and onException rather than the
									// null branch below.
									final String order_nolast = jsonObject
											.getString(ChangeParamUtil
													.getValue("order_no"));
									LogUtil.i("order_nolast : " + order_nolast);

									if (order_nolast == null) {
										final Bundle bundleError = new Bundle();
										bundleError.putString(
												"err_message",
												"服务器生成订单号错误");
										activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												listener.onError(bundleError);
											}
										});
									} else {
										String description = null;
										if (obligate.get("description") != null) {
											description = obligate
													.get("description")
													.toString();
										}
										Log.e("NOVA_SDK", "游戏传入的订单号是：" + game_order_no);
										Log.e("NOVA_SDK", "NOVA订单号是：" + order_nolast);
										Log.e("NOVA_SDK", "游戏传入的商品名是：" + itemDescription);
										Log.e("NOVA_SDK", "userId是：" + userInfo.getID());
										Log.e("NOVA_SDK", "充值钱数为：" + (quantity * amount));
										
										//uniSDK充值
										MiBuyInfo miBuyInfo = new MiBuyInfo();
										// Xiaomi receives the server's order number, not
										// game_order_no, and the user ID as CP user info.
										miBuyInfo.setCpOrderId(order_nolast);
										miBuyInfo.setCpUserInfo(userInfo.getID());
										// The cast drops the fraction: quantity 1 and amount 6.0
										// give 6, while quantity 3 and amount 0.5 give 1.5 and
										// then 1.
										miBuyInfo.setAmount((int)(quantity * amount));
										Bundle bundle = new Bundle();
										// Fills the role and account fields, falling back to
										// defaults for keys the game did not supply.
										formMap(obligate, bundle);
										miBuyInfo.setExtraInfo(bundle); // 设置用户信息
										MiCommplatform.getInstance().miUniPay(activity, miBuyInfo,
												new OnPayProcessListener() {
													@Override
													public void finishPayProcess(int code) {
														Log.i("NOVA_SDK", "小米支付，支付结果代码 code = "
																+ code);
														Bundle mBundle=new Bundle();
														// Codes -18004 and -12 cancel, 0 succeeds, and
														// -18003 and every other code report an error with
														// code 0 and the same message.
														switch (code) {
														case -18004:
														case -12:
															activity.runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	listener.onCancel();
																}
															});
															break;
														case 0:
															 
															// The success bundle carries both order numbers and
															// the total as text, for example "12.0" for 2 × 6.0.
															mBundle.putString("game_order_no",game_order_no);
															mBundle.putString("gyyx_order_no",order_nolast);
															mBundle.putString("rmb_yuan",String.valueOf(quantity * amount));
															activity.runOnUiThread(new Runnable() {
																@Override
																public void run() {
										
																	listener.onComplete(mBundle);
																}
															});
															break;
														case -18003:
															 
															mBundle.putInt("code", 0);
															mBundle.putString("err_message","支付失败");
															activity.runOnUiThread(new Runnable() {
																@Override
																public void run() {
															
																	listener.onError(mBundle);
																}
															});
															break;
														default:
															 
															mBundle.putInt("code", 0);
															mBundle.putString("err_message","支付失败");
															activity.runOnUiThread(new Runnable() {
																@Override
																public void run() {
															
																	listener.onError(mBundle);
																}
															});
															break;
														}
													}
												});
									}
								} catch (Exception e) {
									// Catches JSON failures and anything thrown while starting
									// miUniPay, and reports them through onException on the UI
									// thread.
									e.printStackTrace();
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											listener.onException(e);
										}
									});
								}
							}

						}
					});
				}
			}).start();
		}
	}

	/**
	 * MiCommplatform.Init runs here, so this must happen before loginGYApp or rechargeGYApp. The
	 * appId and appKey are also written to the log.
	 */
	@Override
	public void applicationOnCreate(GyyxConfigParameters config, Context context) {
		super.applicationOnCreate(config, context);
		appInfo=new MiAppInfo();
		appInfo.setAppId(config.getAppId());
		appInfo.setAppKey(config.getAppKey());
		LogUtil.i("appId : "+config.getAppId());
		LogUtil.i("appKey : "+config.getAppKey());
		//初始化
		MiCommplatform.Init(context, appInfo);
	}
	
	/**
	 * The context is cast to Activity, so passing any other Context throws ClassCastException
	 * before miLogin starts.
	 */
	@Override
	public void loginGYApp(GyyxConfigParameters config,final GyyxListener listener,
			Context context) {
		final long current = System.currentTimeMillis();
			LogUtil.i("loginGYApp");
			MiCommplatform.getInstance().miLogin((Activity) context, new OnLoginProcessListener() {
				public void finishLoginProcess(int code, MiAccountInfo accountInfo) {
					LogUtil.i("小米登陆，登录结果代码 code = "+ code);
					long consumeTime = System.currentTimeMillis() - current;
					switch (code) {
					case 0:
						// uploadToken runs on its own thread. Only a true result leads to
						// backSuccess; uploadToken reports a false one through listener.onError.
						final String uid = String.valueOf(accountInfo.getUid());
						// The session ID is the token that uploadToken sends to the server
						// together with the uid.
						final String token = accountInfo.getSessionId();
						LogUtil.i("uid "+uid);
						//将uid,token上传到服务器进行登录
						
						Thread thread = new Thread(){
							public void run() {
								if(uploadToken(config, listener, token, uid)){//上传uid,token到服务器校验成功
									backSuccess(listener,token);
									Log.i("NOVA_SDK", "上传登录凭证token和uid成功");
								}else{//上传uid,token到服务器校验失败
									Log.i("NOVA_SDK", "上传登录凭证token和uid失败");
								}
							};
						};
						thread.start();
						break;
					// Relies on mContext from initGYApp; without that call this path would
					// dereference whatever mContext holds.
					case -102:
						mContext.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Bundle mBundle = new Bundle();
								mBundle.putInt("code", 0);
								mBundle.putString("err_message","登录失败");
								listener.onError(mBundle);
							}
						});
						break;
					case -12:
						mContext.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								listener.onCancel();
							}
						});
						break;
					// Unlike -102, this error is delivered on whatever thread the SDK calls back
					// on, without runOnUiThread.
					default:
						Bundle mBundle = new Bundle();
						mBundle.putInt("code", 0);
						mBundle.putString("err_message","登录失败");
						listener.onError(mBundle);
		                break;
					}
				}
			});
	}

	
	/**
	 * Sets each of seven bundle keys to a default, then overwrites it with toString of the
	 * matching obligate entry when that entry is non-null. For example, accountVip=3 gives vip
	 * "3", while a missing accountRole leaves roleName "0". The map itself must not be null.
	 */
	private static void formMap(Map obligate,Bundle mBundle){
		 
		 
		
	
		mBundle.putString("balance", "0");
		if(obligate.get("accountMoney")!=null){
			mBundle.putString("balance", obligate.get("accountMoney").toString());
		}
		
		mBundle.putString("vip","vip0");
		if(obligate.get("accountVip")!=null){
			mBundle.putString("vip", obligate.get("accountVip").toString());
		}
		
		mBundle.putString("lv", "0");
		if(obligate.get("accountFild")!=null){
			mBundle.putString("lv",obligate.get("accountFild").toString());
		}
		
		mBundle.putString("partyName","猎人");
		if(obligate.get("accountParty")!=null){
			mBundle.putString("partyName",obligate.get("accountParty").toString());
		}
		
		mBundle.putString("roleName","0");
		if(obligate.get("accountRole")!=null){
			mBundle.putString("roleName", obligate.get("accountRole").toString());
		}
		
		mBundle.putString("roleId", "0");
		if(obligate.get("accountRoleId")!=null){
			mBundle.putString("roleId", obligate.get("accountRoleId").toString());
		}
		
		mBundle.putString("serverName", "0");
		if(obligate.get("accountServer")!=null){
			mBundle.putString("serverName",obligate.get("accountServer").toString());
		}
		
		
	}
	
}
