/*
 * Exercises the controller's three point jobs (earn, spend and read) against an in-process HTTP
 * server whose reply body is whatever the test last put in answer. Each helper calls its job
 * through callAndWait. That helper clears the job's public success and error flags by reflection
 * and polls until the job sets one of them. Meanwhile the server handler records the last request
 * URI, so query() can pick parameters out of it. The tests then check the flags, the shared static
 * point balance, which each test starts at 10, and the exact path and query the job sent.
 */
package com.meltario.unity.meltarioUnityPlugin2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The point jobs against a small server that answers what the test sets, reached through the HTTP proxy setting. */
@RunWith(RobolectricTestRunner.class)
public class PointsTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private HttpServer server;
	/**
	 * Both fields are volatile because the server's handler thread reads answer and writes
	 * request, while the test thread writes answer and reads request.
	 */
	private volatile String answer;
	private volatile URI request;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the OS pick a free port, which is read back below for the proxy setting.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			request = exchange.getRequestURI();
			byte[] body = answer.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		// A known starting balance makes each expected result plain arithmetic, such as 10 + 30 =
		// 40 for an earn or 10 - 7 = 3 for a spend.
		meltarioUnityPlugin2Controller.point = 10;
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String query(String name) {
		// This returns the raw, still URL-encoded value of the first parameter with that exact
		// name, or null when there is none; it needs a request to have arrived, or request is
		// null.
		for (String pair : request.getRawQuery().split("&")) {
			if (pair.startsWith(name + "=")) {
				return pair.substring(name.length() + 1);
			}
		}
		return null;
	}

	/** Clears the job's flags, makes the call and waits until the job's thread sets one of them. */
	private static void callAndWait(String job, Runnable call) throws Exception {
		Class<?> plugin = meltarioUnityPlugin2Controller.class;
		// The flags are cleared first so that a true value left by an earlier call cannot end the
		// wait at once.
		plugin.getField(job + "_successful").setBoolean(null, false);
		plugin.getField(job + "_error").setBoolean(null, false);
		call.run();
		// There are at most 500 rounds of about 10 ms each, so a job that sets neither flag fails
		// the test after roughly five seconds.
		for (int i = 0; i < 500; i++) {
			// Idling the main looper runs anything the job posted to the main thread before the
			// flags are read.
			shadowOf(Looper.getMainLooper()).idle();
			if (plugin.getField(job + "_successful").getBoolean(null) || plugin.getField(job + "_error").getBoolean(null)) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError(job + " got no answer");
	}

	private void earn(String serverAnswer) throws Exception {
		answer = serverAnswer;
		callAndWait("pointUpWithServer", () -> meltarioUnityPlugin2Controller.pointUpWithServer(activity, "u1", 30, "x"));
	}

	private void spend(String serverAnswer) throws Exception {
		answer = serverAnswer;
		callAndWait("pointUseWithServer", () -> meltarioUnityPlugin2Controller.pointUseWithServer(activity, "u1", 7, "a", "b", "c"));
	}

	private void read(String serverAnswer) throws Exception {
		answer = serverAnswer;
		callAndWait("getCurrentPointWithServer", () -> meltarioUnityPlugin2Controller.getCurrentPointWithServer(activity, "u1"));
	}

	private static String hour() {
		return new SimpleDateFormat("yyyyMMddHH", Locale.US).format(new Date());
	}

	@Test
	public void earnAddsThePointsThatTheEncryptedRequestCarries() throws Exception {
		earn("1");

		assertTrue(meltarioUnityPlugin2Controller.pointUpWithServer_successful);
		assertEquals(40, meltarioUnityPlugin2Controller.point);
		assertEquals("/point_up.php", request.getPath());
		assertEquals("u1", query("a"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The key is derived as in EUtils: the MD5 of the uuid with the fixed prefix and suffix
		// around it, used as the AES key.
		byte[] key = MessageDigest.getInstance("MD5").digest("KEY_PREFIXu1KEY_SUFFIX".getBytes("UTF-8"));
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		// Query c is hex ciphertext. The -1 limit keeps trailing empty fields, so five fields stay
		// five even if the last one is empty.
		String[] plain = new String(cipher.doFinal(meltarioUnityPlugin2Controller.asByteArray(query("c"))), "UTF-8").split(";", -1);
		assertEquals("u1", plain[0]);
		assertEquals("30", plain[1]);
		assertEquals(meltarioUnityPlugin2Controller.getMD5Strings(plain[2]), query("key"));
		// The fourth field must be the uuid followed by query b; for example, if b were 123, the
		// field would be u1123.
		assertEquals("u1" + query("b"), plain[3]);
		assertEquals("x", plain[4]);
	}

	@Test
	public void earnFailsOnAClockAnswerAnOtherAnswerAndNoServer() throws Exception {
		// Both 2 and 3 count as clock answers, so both must set the clock flag along with the
		// error flag.
		for (String clockAnswer : new String[] {"2", "3"}) {
			earn(clockAnswer);
			assertTrue(meltarioUnityPlugin2Controller.pointUpWithServer_error);
			assertTrue(meltarioUnityPlugin2Controller.pointUpWithServer_clock_error);
		}
		earn("0");
		assertTrue(meltarioUnityPlugin2Controller.pointUpWithServer_error);
		assertFalse(meltarioUnityPlugin2Controller.pointUpWithServer_clock_error);
		// With the server stopped the connection fails, so the earn must report an error and leave
		// the balance at its starting 10, which none of the failed answers changed either.
		server.stop(0);
		earn("1");
		assertTrue(meltarioUnityPlugin2Controller.pointUpWithServer_error);
		assertEquals(10, meltarioUnityPlugin2Controller.point);
	}

	@Test
	public void spendTakesThePointsOffWithAHashOfTheValues() throws Exception {
		spend("1");

		assertTrue(meltarioUnityPlugin2Controller.pointUseWithServer_successful);
		assertEquals(3, meltarioUnityPlugin2Controller.point);
		assertEquals("/point_use.php", request.getPath());
		// The hash is the MD5 of the uuid, the points times 213, the three values and the current
		// hour as yyyyMMddHH; for 7 points that is u1 + 1491 + abc + hour.
		assertEquals("appuuid=u1&point=7&value1=a&value2=b&value3=c&hash="
				+ meltarioUnityPlugin2Controller.getMD5Strings("u1" + 7 * 213 + "abc" + hour()), request.getRawQuery());
	}

	@Test
	public void spendFailsOnAnOtherAnswer() throws Exception {
		spend("0");

		assertTrue(meltarioUnityPlugin2Controller.pointUseWithServer_error);
		assertEquals(10, meltarioUnityPlugin2Controller.point);
	}

	@Test
	public void readTakesThePointFromTheServer() throws Exception {
		// initial_point is what the read sends as point, so the hash below uses 100 * 441 = 44100.
		meltarioUnityPlugin2Controller.initial_point = 100;
		read("80");

		assertTrue(meltarioUnityPlugin2Controller.getCurrentPointWithServer_successful);
		assertEquals(80, meltarioUnityPlugin2Controller.point);
		assertEquals("/point_refer.php", request.getPath());
		assertEquals("appuuid=u1&point=100&hash=" + meltarioUnityPlugin2Controller.getMD5Strings("u1" + 100 * 441 + hour()),
				request.getRawQuery());
	}

	@Test
	public void readFailsToZeroOnAnOtherAnswerAndNoServer() throws Exception {
		read("error");
		assertTrue(meltarioUnityPlugin2Controller.getCurrentPointWithServer_error);
		// An answer that is not a number leaves the balance at 0 rather than at its old value of
		// 10.
		assertEquals(0, meltarioUnityPlugin2Controller.point);
		// The balance is set back to 10 so that the 0 after the stopped server shows that the
		// failed connection zeroes it too.
		meltarioUnityPlugin2Controller.point = 10;
		server.stop(0);
		read("80");
		assertTrue(meltarioUnityPlugin2Controller.getCurrentPointWithServer_error);
		assertEquals(0, meltarioUnityPlugin2Controller.point);
	}
}
