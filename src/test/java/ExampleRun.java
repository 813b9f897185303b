/*
 * Runs the adapter's calls in a game's order under Robolectric, applicationOnCreate, init, login,
 * recharge, logout, printing each outcome. The config points at SdkServer's url, and the server's
 * recorded start logs are printed before it stops. The second half serves files from a local
 * HttpServer, inserts two rows into the downloads table, starts DownloadService and polls the
 * table until both rows reach status 200 or about five seconds pass, then prints each row.
 */
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import cn.mividor.extension.common.GyyxConfigParameters;
import cn.mividor.platform.module.GyyxSDKExtract;
import cn.mividor.platform.module.Recorder;

import com.igexin.download.DownloadService;
import com.igexin.download.Downloads;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sdkserver.SdkServer;

/**
 * The README's example, run with: mvn -q test -Dtest=ExampleRun
 * It does the game's part (the adapter's calls, against the stand-ins of the platform and of the
 * SDK's server) and the host's part (rows for the download service, which it then starts).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		SdkServer sdkServer = new SdkServer();
		// The config's server url sends the adapter's server calls to the local SdkServer.
		GyyxConfigParameters config = new GyyxConfigParameters("2882303761", "example-key", sdkServer.url());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		GyyxSDKExtract sdk = GyyxSDKExtract.getInstance();
		sdk.applicationOnCreate(config, activity.getApplication());
		System.out.println("applicationOnCreate: platform set up for app " + GyyxSDKExtract.appInfo.getAppId());
		Recorder init = new Recorder();
		sdk.initGYApp(config, activity, init);
		System.out.println("initGYApp: " + init.await());
		Recorder login = new Recorder();
		sdk.loginGYApp(config, login, activity);
		System.out.println("loginGYApp: " + login.await());
		Map<String, Object> obligate = new HashMap<String, Object>();
		obligate.put("accountRole", "Archer");
		Recorder recharge = new Recorder();
		sdk.rechargeGYApp(config, "60 gems", 6.0, 2, "game-order-1", "CNY", obligate, activity, recharge);
		System.out.println("rechargeGYApp (the platform stand-in answers unpaid): " + recharge.await());
		Recorder logout = new Recorder();
		sdk.logoutGYApp(config, logout, activity);
		// logout is printed without await, unlike the calls before it.
		System.out.println("logoutGYApp: " + logout);
		System.out.println("start logs on the SDK server: " + sdkServer.startLogs);
		sdkServer.stop();

		// Port 0 lets the system pick a free port, read back below for the row Uris.
		HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		files.createContext("/", exchange -> {
			// Each path gets a body of its own, e.g. "contents of /notes.txt", 22 bytes, sent with
			// its length so DownloadThread's size check passes.
			byte[] body = ("contents of " + exchange.getRequestURI().getPath()).getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		files.start();
		ContentResolver resolver = activity.getContentResolver();
		for (String name : new String[] { "/notes.txt", "/banner.txt" }) {
			ContentValues values = new ContentValues();
			values.put("uri", "http://127.0.0.1:" + files.getAddress().getPort() + name);
			// Destination 1 puts each file in the cache directory, since DownloadThread names it
			// there when _data is absent.
			values.put("destination", 1);
			resolver.insert(Downloads.CONTENT_URI, values);
		}
		// Nothing here waits for the downloads to finish, so the loop below polls.
		Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
		// At most 500 polls of 10 ms, about five seconds, stopping once both rows report status
		// 200.
		for (int i = 0; i < 500 && count(resolver, "status = 200") < 2; i++) {
			Thread.sleep(10);
		}
		Cursor cursor = resolver.query(Downloads.CONTENT_URI, new String[] { "_id", "status", "_data", "total_bytes" }, null, null, "_id");
		while (cursor.moveToNext()) {
			System.out.println("download " + cursor.getLong(0) + ": status " + cursor.getInt(1) + ", file "
					+ cursor.getString(2) + ", " + cursor.getInt(3) + " bytes");
		}
		cursor.close();
		files.stop(0);
	}

	/**
	 * Number of rows matching the selection, e.g. "status = 200".
	 */
	private static int count(ContentResolver resolver, String selection) {
		Cursor cursor = resolver.query(Downloads.CONTENT_URI, null, selection, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
}
