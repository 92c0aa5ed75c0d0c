/*
 * Stand-in for the metaps offer-wall SDK (an ad service, not rebuilt here).
 * It remembers the app id and mode (1 test, 0 release) and logs, under the tag "metaps",
 * the offer wall that would open; it shows nothing.
 */
package net.metaps.sdk;

import android.app.Activity;
import android.util.Log;

public class Factory {

	private static String appId;
	private static int mode;

	public static void initialize(Activity activity, Object listener, String applicationId, int runMode) {
		appId = applicationId;
		mode = runMode;
		Log.i("metaps", "initialize appId=" + appId + " mode=" + mode);
	}

	public static void launchOfferWall(Activity activity, String userId, String scenario) {
		if (appId == null) {
			Log.e("metaps", "launchOfferWall before initialize: nothing opens");
			return;
		}
		Log.i("metaps", "offer wall opens for userId=" + userId + " scenario=" + scenario
				+ " appId=" + appId + " mode=" + mode);
	}
}
