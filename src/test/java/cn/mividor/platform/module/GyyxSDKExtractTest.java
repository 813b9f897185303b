/*
 * Tests the adapter through GyyxSDKExtract under Robolectric, each test with a fresh SdkServer, a
 * config pointed at it, and init already run. MiCommplatform.setResultCodes picks the platform's
 * answers, the first code used for login and the second for payment as the helpers pass them, so
 * each outcome branch can be reached. The helpers return the Recorder after await, and the tests
 * check its call and bundle.
 */
package cn.mividor.platform.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.mividor.extension.common.GyyxConfigParameters;

import com.xiaomi.gamecenter.sdk.MiCommplatform;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class GyyxSDKExtractTest {

	private SdkServer server;
	private GyyxConfigParameters config;
	private Activity activity;
	private GyyxSDKExtract sdk = GyyxSDKExtract.getInstance();
	/**
	 * Passed to initGYApp in setUp; initCompletesAndSendsTheStartLog checks what it recorded.
	 */
	private Recorder init = new Recorder();

	@Before
	public void setUp() throws Exception {
		server = new SdkServer();
		config = new GyyxConfigParameters("app-1", "key-1", server.url());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		sdk.applicationOnCreate(config, activity.getApplication());
		sdk.initGYApp(config, activity, init);
	}

	@After
	public void tearDown() {
		// Each test starts a new server, so each must be stopped after its test.
		server.stop();
	}

	private Recorder login(int code) throws InterruptedException {
		// Only the login code varies; the payment code stays -18003 here.
		MiCommplatform.setResultCodes(code, -18003);
		Recorder recorder = new Recorder();
		sdk.loginGYApp(config, recorder, activity);
		return recorder.await();
	}

	private Recorder recharge(double amount, int quantity, String orderNo, int payCode) throws InterruptedException {
		// Login code 0, as in the successful logins; only the payment code varies.
		MiCommplatform.setResultCodes(0, payCode);
		Map<String, Object> obligate = new HashMap<String, Object>();
		obligate.put("accountRole", "hero");
		Recorder recorder = new Recorder();
		sdk.rechargeGYApp(config, "gems", amount, quantity, orderNo, "CNY", obligate, activity, recorder);
		return recorder.await();
	}

	@Test
	public void applicationOnCreateSetsUpThePlatform() {
		assertNotNull(MiCommplatform.getInstance());
		assertEquals("app-1", GyyxSDKExtract.appInfo.getAppId());
		assertEquals("key-1", GyyxSDKExtract.appInfo.getAppKey());
	}

	@Test
	public void initCompletesAndSendsTheStartLog() throws Exception {
		assertEquals("onComplete", init.call);
		// The start log is sent from a worker thread, so the check polls for up to about five
		// seconds.
		for (int i = 0; server.startLogs.isEmpty() && i < 500; i++) {
			Thread.sleep(10);
		}
		// The server keeps the app id sent by uploadStartLog; exactly one start log is expected.
		assertEquals("[app-1]", server.startLogs.toString());
	}

	@Test
	public void loginCompletesWithTheServersUserId() throws Exception {
		Recorder recorder = login(0);
		assertEquals("onComplete", recorder.call);
		// GY1 is the user id the server answered with; uploadToken stored it in userInfo and
		// backSuccess returned it.
		assertEquals("GY1", recorder.bundle.getString("user_id"));
		assertTrue(recorder.bundle.getString("token").length() > 0);
	}

	@Test
	public void loginCancelsOrFails() throws Exception {
		// Login code -12 ends in onCancel, -102 and -1 in onError.
		assertEquals("onCancel", login(-12).call);
		assertEquals("onError", login(-102).call);
		assertEquals("onError", login(-1).call);
		// With the server stopped, post returns null, so uploadToken fails even though the
		// platform reports login code 0.
		server.stop();
		assertEquals("onError", login(0).call);
	}

	@Test
	public void rechargeCompletesWithBothOrderNumbers() throws Exception {
		// Recharge follows a successful login, as in the game's flow.
		login(0);
		Recorder recorder = recharge(6.0, 2, "game-7", 0);
		assertEquals("onComplete", recorder.call);
		assertEquals("game-7", recorder.bundle.getString("game_order_no"));
		assertEquals("GYO1", recorder.bundle.getString("gyyx_order_no"));
		// 6.0 times quantity 2 gives 12.0 as rmb_yuan.
		assertEquals("12.0", recorder.bundle.getString("rmb_yuan"));
	}

	@Test
	public void rechargeRefusesBadInputAndReportsThePlatformsAnswer() throws Exception {
		login(0);
		// These three fail rechargeParamJudge: amount 0, quantity 0, and an empty order number.
		assertEquals("onError", recharge(0, 2, "game-7", 0).call);
		assertEquals("onError", recharge(6.0, 0, "game-7", 0).call);
		assertEquals("onError", recharge(6.0, 2, "", 0).call);
		// Payment codes -18004 and -12 end in onCancel, -18003 in onError.
		assertEquals("onCancel", recharge(6.0, 2, "game-7", -18004).call);
		assertEquals("onCancel", recharge(6.0, 2, "game-7", -12).call);
		assertEquals("onError", recharge(6.0, 2, "game-7", -18003).call);
		// After a second init, this time with a null listener, the recharge below reports onError
		// with the err_message checked.
		sdk.initGYApp(config, activity, null);
		Recorder noOrder = recharge(6.0, 2, "game-7", 0);
		assertEquals("onError", noOrder.call);
		assertEquals("服务器生成订单号错误", noOrder.bundle.getString("err_message"));
	}

	@Test
	public void logoutCompletesWithAnEmptyBundle() {
		Recorder recorder = new Recorder();
		sdk.logoutGYApp(config, recorder, activity);
		assertEquals("onComplete", recorder.call);
		// The assertions run right after logoutGYApp returns, without await, so the callback has
		// already run by then.
		assertTrue(recorder.bundle.isEmpty());
	}
}
