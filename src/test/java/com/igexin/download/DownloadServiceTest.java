/*
 * Robolectric tests that run DownloadService against a local HTTP server. Each test inserts
 * Downloads rows that point at a server path, starts the service and polls the row's columns until
 * the expected status appears. The handler picks a response by path and counts calls per path, so
 * /busy and /broken fail only on their first request. The shared gate holds every /slow body after
 * its first 8 KiB until a test or tearDown opens it.
 */
package com.igexin.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();
	/**
	 * Holds the last request's Cookie, User-Agent and Referer joined by spaces; a missing header
	 * shows as the text "null".
	 */
	private volatile String request;
	/**
	 * merge returns the new count, so the first request to a path sees 1; the /busy and /broken
	 * cases use this to fail only once.
	 */
	private final Map<String, Integer> calls = new ConcurrentHashMap<String, Integer>();
	/**
	 * A latch of one never closes again, so once opened, every later /slow request streams
	 * straight through.
	 */
	private final CountDownLatch gate = new CountDownLatch(1);
	private HttpServer server;
	private ServiceController<DownloadService> service;

	@Before
	public void setUp() throws Exception {
		// Port 0 takes a free port; insert reads the real port back from the server.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A handler blocked on the gate would otherwise hold the server's single default thread
		// and stall every other request.
		server.setExecutor(Executors.newCachedThreadPool());
		// /file: "hello"; /slow: 8 KiB, then 64 KiB once the gate opens; /missing: 404;
		// /busy: 503 then /file; /broken: a cut body then /file.
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			int call = calls.merge(path, 1, Integer::sum);
			request = exchange.getRequestHeaders().getFirst("Cookie") + " " + exchange.getRequestHeaders().getFirst("User-Agent")
					+ " " + exchange.getRequestHeaders().getFirst("Referer");
			OutputStream out = exchange.getResponseBody();
			try {
				if (path.equals("/slow")) {
					// It declares 73728 bytes, which is nine blocks of 8192. The last eight blocks
					// come 50 ms apart after the gate, so a pause or delete lands mid-body.
					exchange.sendResponseHeaders(200, 8192 * 9);
					out.write(new byte[8192]);
					out.flush();
					// The await result is ignored, so after 10 s the body continues even if the
					// gate stays shut.
					gate.await(10, TimeUnit.SECONDS);
					for (int i = 0; i < 8; i++) {
						out.write(new byte[8192]);
						out.flush();
						Thread.sleep(50);
					}
				} else if (path.equals("/missing")) {
					// A length of -1 sends no body.
					exchange.sendResponseHeaders(404, -1);
				} else if (path.equals("/busy") && call == 1) {
					exchange.getResponseHeaders().add("Retry-After", "1");
					exchange.sendResponseHeaders(503, -1);
				} else if (path.equals("/broken") && call == 1) {
					// Only 10 of the promised 100 bytes are written before close, so the client
					// sees a cut body.
					exchange.sendResponseHeaders(200, 100);
					out.write(new byte[10]);
				} else {
					exchange.sendResponseHeaders(200, 5);
					out.write("hello".getBytes());
				}
			} catch (Exception e) {
				// The client went away.
			}
			// This also runs after a failed write, so each exchange is closed.
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() throws Exception {
		// Opening the gate lets any /slow handler and download thread still waiting finish, so the
		// wait below can end.
		gate.countDown();
		// A thread left running would write into the next test's table.
		until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof DownloadScheduler || t instanceof DownloadThread));
		server.stop(0);
	}

	/**
	 * Each row gets the server URL for path, destination 1 and one extra column stored as text.
	 * For example, visibility 1 is stored as "1".
	 */
	private Uri insert(String path, String key, Object value) {
		ContentValues values = new ContentValues();
		values.put("uri", "http://127.0.0.1:" + server.getAddress().getPort() + path);
		values.put("destination", 1);
		values.put(key, value.toString());
		return resolver.insert(Downloads.CONTENT_URI, values);
	}

	private void start() {
		// The second argument is the start id; the wifi test later sends id 2 to the same service.
		service = Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
	}

	/**
	 * Gives null when the row is gone or the column is null, and throws if the column does not
	 * exist.
	 */
	private String column(Uri row, String name) {
		Cursor cursor = resolver.query(row, null, null, null, null);
		String value = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(name)) : null;
		cursor.close();
		return value;
	}

	private int count(String status) {
		Cursor cursor = resolver.query(Downloads.CONTENT_URI, null, "status = ?", new String[] { status }, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * Polls every 10 ms and fails with "timed out" on the 1500th failed check, about 15 s.
	 */
	private static void until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			assertTrue("timed out", i < 1500);
			Thread.sleep(10);
		}
	}

	private void untilStatus(Uri row, String status) throws InterruptedException {
		until(() -> status.equals(column(row, "status")));
	}

	@Test
	public void downloadsAQueuedRowToAFile() throws Exception {
		Uri row = insert("/file", "cookiedata", "session=1");
		ContentValues values = new ContentValues();
		values.put("useragent", "Agent/1");
		values.put("referer", "http://example.test/");
		// useragent and referer are set by an update before the service starts, so they must be
		// read from the stored row.
		resolver.update(row, values, null, null);
		start();
		untilStatus(row, "200");
		assertEquals("hello", new String(Files.readAllBytes(new File(column(row, "_data")).toPath())));
		assertEquals("5", column(row, "total_bytes"));
		assertEquals("5", column(row, "current_bytes"));
		// The server echoes the headers in Cookie, User-Agent, Referer order.
		assertEquals("session=1 Agent/1 http://example.test/", request);
	}

	@Test
	public void runsAtMostThreeAtOnceAndTheRestWait() throws Exception {
		for (int i = 0; i < 4; i++) {
			insert("/slow", "hint", "slow" + i);
		}
		start();
		// While the gate is shut all /slow bodies stay open, so the count of three in 192 and one
		// in 190 holds steady long enough to observe.
		until(() -> count("192") == 3 && count("190") == 1);
		gate.countDown();
		until(() -> count("200") == 4);
	}

	@Test
	public void aWifiRowWaitsForWifi() throws Exception {
		Uri wifi = insert("/file", "data_9", "wifi");
		Uri other = insert("/file", "hint", "other");
		start();
		untilStatus(other, "200");
		// The other row finishing shows the service ran; the wifi row still having a null status
		// 300 ms later shows it was held back.
		Thread.sleep(300);
		assertEquals(null, column(wifi, "status"));
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// A fresh start command after the network change makes the service look at its rows again.
		service.startCommand(0, 2);
		untilStatus(wifi, "200");
	}

	@Test
	public void failuresAreRetriedAndOtherErrorsAreFinal() throws Exception {
		Uri busy = insert("/busy", "hint", "busy");
		Uri broken = insert("/broken", "hint", "broken");
		Uri missing = insert("/missing", "hint", "missing");
		start();
		// /busy fails first with 503, so the row stops at 193 and has method "1" before its retry.
		untilStatus(busy, "193");
		assertEquals("1", column(busy, "method"));
		untilStatus(missing, "404");
		untilStatus(busy, "200");
		untilStatus(broken, "200");
		// Each retried row counts exactly one failure, while the 404 is final and counts none.
		assertEquals("1", column(busy, "numfailed"));
		assertEquals("1", column(broken, "numfailed"));
		assertEquals("0", column(missing, "numfailed"));
		assertEquals("404", column(missing, "status"));
	}

	@Test
	public void deletingARowStopsItsDownloadAndDeletesItsFile() throws Exception {
		Uri row = insert("/slow", "hint", "deleted");
		start();
		until(() -> column(row, "_data") != null);
		File file = new File(column(row, "_data"));
		assertTrue(file.exists());
		resolver.delete(row, null, null);
		// The rest of the body arrives only after the row is gone, so the file must still be
		// removed.
		Thread.sleep(500);
		gate.countDown();
		until(() -> !file.exists());
	}

	@Test
	public void controlPausesAndResumesADownload() throws Exception {
		Uri row = insert("/slow", "hint", "paused");
		start();
		until(() -> column(row, "_data") != null);
		// The control value changes while the body is held at the gate; the status becomes 193
		// only after the gate opens.
		setControl(row, 1);
		Thread.sleep(500);
		gate.countDown();
		untilStatus(row, "193");
		setControl(row, 0);
		untilStatus(row, "200");
		// After resuming, current_bytes must reach the full declared length of 73728.
		assertEquals(String.valueOf(8192 * 9), column(row, "current_bytes"));
	}

	private void setControl(Uri row, int control) {
		ContentValues values = new ContentValues();
		values.put("control", control);
		resolver.update(row, values, null, null);
	}

	@Test
	public void aFinishedVisibleRowIsNotifiedOnce() throws Exception {
		Uri row = insert("/file", "visibility", 1);
		start();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		until(() -> shadowOf(manager).size() == 1);
		Notification first = shadowOf(manager).getAllNotifications().get(0);
		// A later row with no visibility finishing must add no notification and must not repeat
		// the first.
		untilStatus(insert("/file", "hint", "later"), "200");
		assertEquals(Arrays.asList(first), shadowOf(manager).getAllNotifications());
		assertEquals(new File(column(row, "_data")).getName(), shadowOf(first).getContentTitle());
	}

	@Test
	public void bindingIsRefusedAndDestroyUnregistersTheObserver() {
		start();
		assertThrows(UnsupportedOperationException.class, () -> service.get().onBind(null));
		// Creating the service registers an observer on CONTENT_URI, and destroy must remove every
		// observer on it.
		assertNotEquals(0, shadowOf(resolver).getContentObservers(Downloads.CONTENT_URI).size());
		service.destroy();
		assertEquals(0, shadowOf(resolver).getContentObservers(Downloads.CONTENT_URI).size());
	}
}
