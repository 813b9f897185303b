/*
 * Stand-in for the SDK's own server, which can't be had here: an HTTP server on 127.0.0.1 with the
 * three calls that the adapter makes, each a form-encoded POST answered with JSON.
 * /startlog records the app id. /login refuses an empty uid or token, else answers the user id that
 * it keeps for that uid. /pay refuses a request with no user id, else answers a new order number.
 */
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class SdkServer {

	public final List<String> startLogs = new CopyOnWriteArrayList<String>();
	private final Map<String, String> userIds = new ConcurrentHashMap<String, String>();
	private final AtomicInteger lastOrder = new AtomicInteger();
	private final HttpServer server;

	public SdkServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> form = new HashMap<String, String>();
				Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
				for (String pair : (scanner.hasNext() ? scanner.next() : "").split("&")) {
					String[] parts = pair.split("=", 2);
					if (parts.length == 2) {
						form.put(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8"));
					}
				}
				String path = exchange.getRequestURI().getPath();
				String reply = null;
				if (path.equals("/startlog")) {
					startLogs.add(form.get("app_id"));
					reply = "{}";
				} else if (path.equals("/login") && filled(form.get("uid")) && filled(form.get("token"))) {
					if (!userIds.containsKey(form.get("uid"))) {
						userIds.put(form.get("uid"), "GY" + (userIds.size() + 1));
					}
					reply = "{\"user_id\":\"" + userIds.get(form.get("uid")) + "\"}";
				} else if (path.equals("/pay") && filled(form.get("user_id"))) {
					reply = "{\"order_no\":\"GYO" + lastOrder.incrementAndGet() + "\"}";
				}
				byte[] body = (reply == null ? "{\"err_message\":\"refused\"}" : reply).getBytes("UTF-8");
				exchange.sendResponseHeaders(reply == null ? 400 : 200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
	}

	private static boolean filled(String value) {
		return value != null && value.length() > 0;
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}
}
