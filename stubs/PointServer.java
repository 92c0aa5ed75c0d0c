/*
 * Stand-in for the game's point server (the real one is not rebuilt here).
 * java stubs/PointServer.java PORT [keyPrefix keySuffix]
 * Serves point_up.php, point_use.php and point_refer.php on 127.0.0.1:PORT, keeping a balance per appuuid in memory.
 * The plugin keeps its http://points.example/ URLs: run it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PointServer {

	private static final Map<String, Integer> balances = new HashMap<>();
	private static String keyPrefix = "KEY_PREFIX";
	private static String keySuffix = "KEY_SUFFIX";

	public static void main(String[] args) throws Exception {
		if (args.length >= 3) {
			keyPrefix = args[1];
			keySuffix = args[2];
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", PointServer::handle);
		server.start();
		System.out.println("point server on 127.0.0.1:" + args[0]);
	}

	private static synchronized void handle(HttpExchange exchange) throws java.io.IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		String path = exchange.getRequestURI().getPath();
		String answer;
		try {
			answer = path.endsWith("/point_up.php") ? pointUp(query)
					: path.endsWith("/point_use.php") ? pointUse(query)
					: path.endsWith("/point_refer.php") ? pointRefer(query) : "unknown";
		} catch (Exception e) {
			answer = "0";
		}
		System.out.println(exchange.getRequestURI() + " -> " + answer);
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static String pointUp(Map<String, String> q) throws Exception {
		String a = q.get("a");
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(digest(keyPrefix + a + keySuffix), "AES"));
		String[] f = new String(cipher.doFinal(fromHex(q.get("c"))), StandardCharsets.UTF_8).split(";", -1);
		if (!md5(f[2]).equals(q.get("key")) || !f[0].equals(a) || !f[3].equals(a + q.get("b"))) {
			return "0";
		}
		if (Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(f[2])) > 600) {
			return "2";
		}
		balances.merge(a, Integer.parseInt(f[1]), Integer::sum);
		return "1";
	}

	private static String pointUse(Map<String, String> q) throws Exception {
		String uuid = q.get("appuuid");
		int point = Integer.parseInt(q.get("point"));
		StringBuilder values = new StringBuilder();
		for (int i = 1; q.containsKey("value" + i); i++) {
			values.append(q.get("value" + i));
		}
		int balance = balances.getOrDefault(uuid, 0);
		if (!md5(uuid + point * 213 + values + hour()).equals(q.get("hash")) || balance < point) {
			return "0";
		}
		balances.put(uuid, balance - point);
		return "1";
	}

	private static String pointRefer(Map<String, String> q) throws Exception {
		String uuid = q.get("appuuid");
		int point = Integer.parseInt(q.get("point"));
		if (!md5(uuid + point * 441 + hour()).equals(q.get("hash"))) {
			return "error";
		}
		return String.valueOf(balances.computeIfAbsent(uuid, k -> point));
	}

	private static String hour() {
		return new SimpleDateFormat("yyyyMMddHH", Locale.US).format(new Date());
	}

	private static byte[] digest(String text) throws Exception {
		return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
	}

	private static String md5(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : digest(text)) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static byte[] fromHex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
