// Stand-in for the analytics collector server, which can't be had here. It listens on
// 127.0.0.1, takes each POST whose form body carries the event's JSON in the field "wave",
// keeps the events in arrival order and answers 200, or 503 to those it is told to refuse.
package collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectorStub {

	private final HttpServer server;
	private final LinkedBlockingQueue<JSONObject> events = new LinkedBlockingQueue<JSONObject>();
	private final AtomicInteger refusals = new AtomicInteger();

	public CollectorStub() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/wave", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/wave";
	}

	/** The next event received, or null when none arrives within timeoutMs. */
	public JSONObject nextEvent(long timeoutMs) throws InterruptedException {
		return events.poll(timeoutMs, TimeUnit.MILLISECONDS);
	}

	/** Answers the next count events with 503 and keeps none of them. */
	public void refuseNext(int count) {
		refusals.set(count);
	}

	/** Waits up to a second for an exchange in progress, so its sender gets the answer. */
	public void stop() {
		server.stop(1);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		JSONObject event = null;
		try (InputStream in = exchange.getRequestBody()) {
			if (!"POST".equals(exchange.getRequestMethod())) {
				status = 405;
			} else {
				String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				String wave = null;
				for (String pair : body.split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals("wave")) {
						wave = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
					}
				}
				if (wave == null) {
					status = 400;
				} else {
					event = new JSONObject(wave);
				}
			}
		} catch (JSONException e) {
			status = 400;
		}
		if (event != null && refusals.getAndUpdate(n -> Math.max(n - 1, 0)) > 0) {
			status = 503;
			event = null;
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
		// kept once answered, so a caller that saw it arrive may stop the server
		if (event != null) {
			events.add(event);
		}
	}
}
