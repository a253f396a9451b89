/*
 * Stand-in for the app's server, which is not available: a small HTTP server on 127.0.0.1 that
 * speaks the app's protocol (see net.solmenex.mobile.net.HttpRequest and utils.Util). It reads the
 * request envelope, checks the BCGCTOKEN auth key and writes the reply envelope; ServerState keeps
 * the data in memory and answers each request name.
 */
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class AppServer {

	private final HttpServer server;
	private final ServerState state = new ServerState();

	private AppServer(HttpServer server) {
		this.server = server;
	}

	/**
	 * Starts a server with its own empty state on 127.0.0.1; port 0 takes any free port.
	 */
	public static AppServer start(int port) {
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
			AppServer app = new AppServer(server);
			server.createContext("/", app::handle);
			server.start();
			return app;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Runs on the port in the system property server.port (8089 when unset) until the process is
	 * ended. The HTTP dispatcher thread is not a daemon, so the JVM stays up after main returns.
	 */
	public static void main(String[] args) {
		AppServer app = start(Integer.getInteger("server.port", 8089));
		System.out.println("http://127.0.0.1:" + app.getPort() + "/");
	}

	/**
	 * The HTTP status is always 200, because the client turns any other into an IOException; the
	 * app status goes in messages.s. The reply is deflated exactly when zip_response is "true".
	 */
	private void handle(HttpExchange exchange) throws IOException {
		JsonObject reply;
		boolean zip = false;
		try {
			String path = exchange.getRequestURI().getPath();
			String name = path.substring(path.lastIndexOf('/') + 1);
			byte[] data = exchange.getRequestBody().readAllBytes();
			if (data.length == 0)
				throw new ServerState.RequestException("400", "Empty request");
			if ("deflate".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding")))
				data = inflate(data);
			JsonObject request = object(parse(new String(data, StandardCharsets.UTF_8)), "request");
			zip = "true".equals(ServerState.text(request, "zip_response"));
			JsonObject body = object(request.get("body"), "body");
			JsonObject payload = object(body.get("payload"), "payload");
			String uuid = ServerState.text(payload, "uuid");
			if (uuid.isEmpty())
				throw new ServerState.RequestException("400", "Missing field uuid");
			String requested = ServerState.text(payload, "R");
			if (!requested.isEmpty() && !requested.equals(name))
				throw new ServerState.RequestException("400", "Request name " + requested + " does not match " + name);
			if (!authKey(name, uuid).equals(exchange.getRequestHeaders().getFirst("BCGCTOKEN")))
				reply = envelope("1501", "Invalid auth key", new JsonObject());
			else
				reply = envelope("200", "OK", state.serve(name, uuid, payload));
		} catch (ServerState.RequestException e) {
			reply = envelope(e.status, e.getMessage(), new JsonObject());
		} catch (RuntimeException e) {
			reply = envelope("500", "Server error: " + e, new JsonObject());
		}
		byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
		if (zip)
			out = deflate(out);
		exchange.getResponseHeaders().set("Content-Type", zip ? "application/octet-stream" : "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, out.length);
		try (OutputStream sOut = exchange.getResponseBody()) {
			sOut.write(out);
		}
	}

	/**
	 * Util.getAuthHeaderKey: the hex SHA-256 of request + ":" + uuid.
	 */
	static String authKey(String request, String uuid) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest((request + ":" + uuid).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static JsonObject envelope(String status, String text, JsonObject body) {
		JsonObject messages = new JsonObject();
		messages.addProperty("s", status);
		messages.addProperty("m", text);
		JsonObject reply = new JsonObject();
		reply.add("messages", messages);
		reply.add("body", body);
		return reply;
	}

	private static JsonElement parse(String text) throws ServerState.RequestException {
		try {
			return JsonParser.parseString(text);
		} catch (RuntimeException e) {
			throw new ServerState.RequestException("400", "Bad JSON: " + String.valueOf(e.getMessage()).split("\n")[0]);
		}
	}

	private static JsonObject object(JsonElement element, String field) throws ServerState.RequestException {
		if (element == null || !element.isJsonObject())
			throw new ServerState.RequestException("400", "Missing field " + field);
		return element.getAsJsonObject();
	}

	/**
	 * The inverse of Util.compress: zlib data, as DeflaterOutputStream writes it.
	 */
	private static byte[] inflate(byte[] data) throws ServerState.RequestException {
		try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(data))) {
			return in.readAllBytes();
		} catch (IOException e) {
			throw new ServerState.RequestException("400", "Body is not deflate data");
		}
	}

	private static byte[] deflate(byte[] data) throws IOException {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		try (DeflaterOutputStream out = new DeflaterOutputStream(bOut)) {
			out.write(data);
		}
		return bOut.toByteArray();
	}
}
