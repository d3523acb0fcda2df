/*
 * Stand-in for the log servers that can't be had here: the one that org.talvitia.log uploads to
 * (Const.HOST, the app's Const.LOG_SERVER_TALVITIA) and the one of org.talvitia.log2 (Logger's url).
 * A plain JDK program bound to 127.0.0.1; run it as: java stubs/LogServer.java PORT DIR
 *
 * POST /index.php               form-encoded aid=APP&uid=FILE&data=ROWS&cs=CS, CS the last 8 hex digits
 *                               of MD5(ROWS + salt): the rows are appended to DIR/APP/FILE.
 * POST /jsonlog/json_post.php   form-encoded data=JSON_ARRAY&cs=CS, CS the first 8 hex digits of
 *                               MD5(data + salt): each record is appended as a line to DIR/jsonlog.
 * A matching checksum is answered "success"; anything else is stored nowhere and refused.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogServer {

	/** org.talvitia.log.Const.HTTPGETSALT */
	static final String LOG_SALT = "YOUR_HTTP_SALT";
	/** org.talvitia.log2.Logger.HTTPGETSALT */
	static final String JSON_SALT = "HTTP_GET_SALT_PLACEHOLDER";

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("LogServer on http://127.0.0.1:" + server.getAddress().getPort() + " storing in " + args[1]);
	}

	/** Starts the server on the port (0 takes a free one), storing below dir. */
	public static HttpServer start(int port, File dir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/index.php", exchange -> answer(exchange, storeRows(read(exchange), dir)));
		server.createContext("/jsonlog/json_post.php", exchange -> answer(exchange, storeJson(read(exchange), dir)));
		server.start();
		return server;
	}

	static boolean storeRows(String body, File dir) throws IOException {
		Map<String, String> form = form(body);
		String app = form.get("aid"), file = form.get("uid"), rows = form.get("data");
		if (app == null || file == null || rows == null || !md5(rows + LOG_SALT).substring(24).equals(form.get("cs"))) return false;
		File appDir = new File(dir, app);
		appDir.mkdirs();
		append(new File(appDir, file), rows.endsWith("\n") ? rows : rows + "\n");
		return true;
	}

	static boolean storeJson(String body, File dir) throws IOException {
		Map<String, String> form = form(body);
		String data = form.get("data");
		if (data == null || !md5(data + JSON_SALT).substring(0, 8).equals(form.get("cs"))) return false;
		StringBuilder lines = new StringBuilder();
		for (String record : records(data)) lines.append(record).append('\n');
		dir.mkdirs();
		append(new File(dir, "jsonlog"), lines.toString());
		return true;
	}

	/** The fields of a form-encoded body, decoded. */
	static Map<String, String> form(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	/** The top-level objects of a JSON array, as written. */
	static List<String> records(String array) {
		List<String> records = new ArrayList<>();
		int depth = 0, start = 0;
		boolean inString = false;
		for (int i = 0; i < array.length(); i++) {
			char c = array.charAt(i);
			if (inString) {
				if (c == '\\') i++;
				else if (c == '"') inString = false;
			} else if (c == '"') inString = true;
			else if (c == '{' && depth++ == 0) start = i;
			else if (c == '}' && --depth == 0) records.add(array.substring(start, i + 1));
		}
		return records;
	}

	private static String read(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static void answer(HttpExchange exchange, boolean stored) throws IOException {
		byte[] text = (stored ? "success" : "refused: bad request or checksum").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, text.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(text);
		}
	}

	private static synchronized void append(File file, String text) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file, true)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
