/*
 * Checks the controller's ad slots, icon rows, analytics, text sharing, offer wall and device
 * queries on a Robolectric activity. Ads are inspected as views in the overlay that init creates
 * and are placed with WebviewTest's assertPlaced. Analytics and the offer wall are checked through
 * the last message logged under their tag, which lastLog reads.
 */
package com.meltario.unity.meltarioUnityPlugin2;

import static com.meltario.unity.meltarioUnityPlugin2.WebviewTest.assertPlaced;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Ads, analytics, sharing, the offer wall and the device jobs, through the stand-ins' placeholders and logs. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private static String lastLog(String tag) {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
		// This gives the most recent message for the tag, or null when nothing was logged under
		// it.
		return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
	}

	@Test
	public void addIMobileShowsTheSpotsAdInPlaceOfTheSlotsOldOne() {
		meltarioUnityPlugin2Controller.init(activity);
		// The first call fills slot 0 and the second fills the same slot again, so the overlay
		// holding a single child shows that the old ad was taken out.
		meltarioUnityPlugin2Controller.addIMobile(activity, 0, 11, 22, 32, 0, 0, 10, 10);
		meltarioUnityPlugin2Controller.addIMobile(activity, 0, 11, 22, 33, 0, 60, 320, 50);

		RelativeLayout overlay = meltarioUnityPlugin2Controller.mainLayout;
		assertEquals(1, overlay.getChildCount());
		ViewGroup container = (ViewGroup) overlay.getChildAt(0);
		assertPlaced(container, 0, 60, 320, 50);
		// The container's first child is a text view naming the spot id, 33 here, which shows that
		// the second call's spot won.
		assertEquals("i-mobile 33", ((TextView) container.getChildAt(0)).getText().toString());
	}

	@Test
	public void bannerAndIconSlotCallsActOnTheirContainerAndDoNothingOnAnEmptySlot() {
		meltarioUnityPlugin2Controller.init(activity);
		// Slot 5 gets both a banner and an icon row; they live in separate arrays, so each call
		// below must act only on its own kind.
		meltarioUnityPlugin2Controller.addIMobile(activity, 5, 11, 22, 33, 0, 0, 320, 50);
		meltarioUnityPlugin2Controller.addIMobileIcon(activity, 5, 11, 22, 44, 0, 60, 300, 80);
		View banner = meltarioUnityPlugin2Controller.iMobileBanner[5];
		View icons = meltarioUnityPlugin2Controller.iMobileIconBanner[5];

		meltarioUnityPlugin2Controller.hideIMobile(activity, 5);
		meltarioUnityPlugin2Controller.hideIMobileIcon(activity, 5);
		assertEquals(View.INVISIBLE, banner.getVisibility());
		assertEquals(View.INVISIBLE, icons.getVisibility());
		meltarioUnityPlugin2Controller.showIMobile(activity, 5);
		meltarioUnityPlugin2Controller.showIMobileIcon(activity, 5);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(View.VISIBLE, icons.getVisibility());
		meltarioUnityPlugin2Controller.moveIMobile(activity, 5, 1, 2, 3, 4);
		meltarioUnityPlugin2Controller.moveIMobileIcon(activity, 5, 5, 6, 7, 8);
		assertPlaced(banner, 1, 2, 3, 4);
		assertPlaced(icons, 5, 6, 7, 8);
		meltarioUnityPlugin2Controller.removeIMobile(activity, 5);
		meltarioUnityPlugin2Controller.removeIMobileIcon(activity, 5);
		// Removing both leaves the overlay empty and clears both array entries, so no detached
		// view stays reachable through the slot.
		assertEquals(0, meltarioUnityPlugin2Controller.mainLayout.getChildCount());
		assertNull(meltarioUnityPlugin2Controller.iMobileBanner[5]);
		assertNull(meltarioUnityPlugin2Controller.iMobileIconBanner[5]);

		// The same calls on a slot that is now empty must neither throw nor bring a view back.
		meltarioUnityPlugin2Controller.hideIMobile(activity, 5);
		meltarioUnityPlugin2Controller.hideIMobileIcon(activity, 5);
		meltarioUnityPlugin2Controller.showIMobile(activity, 5);
		meltarioUnityPlugin2Controller.showIMobileIcon(activity, 5);
		meltarioUnityPlugin2Controller.moveIMobile(activity, 5, 1, 2, 3, 4);
		meltarioUnityPlugin2Controller.moveIMobileIcon(activity, 5, 5, 6, 7, 8);
		meltarioUnityPlugin2Controller.removeIMobile(activity, 5);
		meltarioUnityPlugin2Controller.removeIMobileIcon(activity, 5);
		assertNull(meltarioUnityPlugin2Controller.iMobileBanner[5]);
		assertNull(meltarioUnityPlugin2Controller.iMobileIconBanner[5]);
	}

	@Test
	public void addIMobileIconShowsTheIconsAsTheSlotsSettingsSay() {
		// These settings are made before init, per slot: slot 2 gets 3 icons of size 40 without
		// titles, and slot 3 changes only its title colours.
		meltarioUnityPlugin2Controller.set_iMobileIconBanner_Number(2, 3);
		meltarioUnityPlugin2Controller.set_iMobileIconBanner_Size(2, 40);
		meltarioUnityPlugin2Controller.set_iMobileIconBanner_TitleEnable(2, false);
		meltarioUnityPlugin2Controller.set_iMobileIconBanner_TitleFontColor(3, "#FF0000");
		meltarioUnityPlugin2Controller.set_iMobileIconBanner_TitleShadowColor(3, "#00FF00");
		meltarioUnityPlugin2Controller.init(activity);
		meltarioUnityPlugin2Controller.addIMobileIcon(activity, 2, 11, 22, 44, 0, 60, 300, 80);
		meltarioUnityPlugin2Controller.addIMobileIcon(activity, 3, 11, 22, 45, 0, 160, 300, 80);

		assertPlaced(meltarioUnityPlugin2Controller.iMobileIconBanner[2], 0, 60, 300, 80);
		ViewGroup row = (ViewGroup) meltarioUnityPlugin2Controller.iMobileIconBanner[2].getChildAt(0);
		assertEquals(3, row.getChildCount());
		ViewGroup icon = (ViewGroup) row.getChildAt(0);
		// With titles off, each icon holds only its image and no title view.
		assertEquals(1, icon.getChildCount());
		assertEquals(40, icon.getChildAt(0).getLayoutParams().width);

		row = (ViewGroup) meltarioUnityPlugin2Controller.iMobileIconBanner[3].getChildAt(0);
		// Slot 3 set no count or size, so the test expects 4 icons of width 57 there.
		assertEquals(4, row.getChildCount());
		icon = (ViewGroup) row.getChildAt(3);
		assertEquals(57, icon.getChildAt(0).getLayoutParams().width);
		TextView title = (TextView) icon.getChildAt(1);
		// The colour strings are parsed, so #FF0000 must come out as Color.RED and #00FF00 as
		// Color.GREEN.
		assertEquals(Color.RED, title.getCurrentTextColor());
		assertEquals(Color.GREEN, title.getShadowColor());
	}

	@Test
	public void googleAnalyticsSendsEventsOnTheFirstStartedTrackerOnly() {
		meltarioUnityPlugin2Controller.sendGoogleAnalyticsEvent(activity, "cat", "act", "lab");
		// An event sent before any start logs nothing.
		assertNull(lastLog("GoogleAnalytics"));

		meltarioUnityPlugin2Controller.startGoogleAnalytics(activity, "UA-1-1");
		meltarioUnityPlugin2Controller.startGoogleAnalytics(activity, "UA-2-2");
		meltarioUnityPlugin2Controller.sendGoogleAnalyticsEvent(activity, "cat", "act", "lab");
		// The second start is ignored, so the event goes to the first id; the value of 1000 and
		// startSession=true are sent even though the call passes neither.
		assertEquals("hit UA-1-1 event category=cat action=act label=lab value=1000 startSession=true", lastLog("GoogleAnalytics"));
	}

	@Test
	public void sendPlaneTextIntentSharesTheTextOrLogsWhereNothingTakesIt() {
		meltarioUnityPlugin2Controller.sendPlaneTextIntent(activity, "share me");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		assertEquals("share me", intent.getStringExtra(Intent.EXTRA_TEXT));

		// With activity checks on, startActivity throws when nothing can take the intent, so the
		// test expects the plugin to log its error and start nothing.
		shadowOf(activity.getApplication()).checkActivities(true);
		meltarioUnityPlugin2Controller.sendPlaneTextIntent(activity, "share me");
		assertEquals("Error sendPlaneTextIntent", lastLog("meltarioUnityPlugin"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void metapsInitializesInTheRightModeAndOpensTheOfferWall() {
		meltarioUnityPlugin2Controller.initialize_metaps(activity, "u1", "app9", "key9", false);
		// The boolean picks the mode: false gives mode 0 and true gives mode 1.
		assertEquals("initialize appId=app9 mode=0", lastLog("metaps"));
		meltarioUnityPlugin2Controller.initialize_metaps(activity, "u1", "app9", "key9", true);
		assertEquals("initialize appId=app9 mode=1", lastLog("metaps"));

		meltarioUnityPlugin2Controller.launchOfferWall_metaps(activity, "u1", "sc1");
		// The offer wall reuses the app id and mode from the last initialize call and adds the
		// user and scenario passed here.
		assertEquals("offer wall opens for userId=u1 scenario=sc1 appId=app9 mode=1", lastLog("metaps"));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void getDIPGivesTheDisplaysDensity() {
		// The xhdpi qualifier sets a density of 320 dpi, which getDIP must return as is.
		assertEquals(320, meltarioUnityPlugin2Controller.getDIP(activity));
	}

	@Test
	public void getInstalledPackagesListsTheInstalledApps() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.other";
		shadowOf(activity.getPackageManager()).installPackage(info);

		List<String> packages = Arrays.asList(meltarioUnityPlugin2Controller.getInstalledPackages(activity));
		assertTrue(packages.contains("com.example.other"));
		// The list must hold both the added package and the app's own package.
		assertTrue(packages.contains(activity.getPackageName()));
	}
}
