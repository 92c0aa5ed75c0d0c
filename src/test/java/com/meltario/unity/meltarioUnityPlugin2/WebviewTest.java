/*
 * Tests the controller's web view slots, the page-to-game text queue, the browser fallback and
 * testMethod2 on a Robolectric activity. Each WebView here gets the OpaqueWebView shadow, so a
 * transparent background can only come from the controller. Link handling and load errors are
 * checked through the WebViewClient the controller installed, and placement through assertPlaced,
 * which ServicesTest also uses.
 */
package com.meltario.unity.meltarioUnityPlugin2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Registering the shadow in the class-level Config applies it to each WebView created in these
 * tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebviewTest.OpaqueWebView.class)
public class WebviewTest {

	/** A real WebView starts opaque white; Robolectric's starts at 0, which would hide a missing setBackgroundColor. */
	@Implements(WebView.class)
	public static class OpaqueWebView extends ShadowWebView {
		public OpaqueWebView() {
			setBackgroundColor(Color.WHITE);
		}
	}

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Position and size are compared as one string, so a failure shows all four values at once.
	 * The cast throws ClassCastException if the view's params are not RelativeLayout params.
	 */
	static void assertPlaced(View view, int left, int top, int width, int height) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		assertEquals(left + "," + top + " " + width + "x" + height,
				params.leftMargin + "," + params.topMargin + " " + params.width + "x" + params.height);
	}

	/** A link opens the browser and does not load in the view; a load error hides the view. */
	private void assertLinksOpenTheBrowserAndErrorsHide(WebView view) {
		ShadowWebView shadow = shadowOf(view);
		// A true result means the client handled the link, so the web view does not load it
		// itself.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(view, "http://localhost/link.html"));
		// The started intent must carry the link as its data, so the link goes to another app.
		assertEquals(Uri.parse("http://localhost/link.html"), shadowOf(activity).getNextStartedActivity().getData());
		shadow.getWebViewClient().onReceivedError(view, -2, "no host", "http://localhost/a.html");
		assertEquals(View.GONE, view.getVisibility());
	}

	@Test
	public void addWebviewShowsATransparentPageWithTheBridgeInPlaceOfTheSlotsOldOne() {
		meltarioUnityPlugin2Controller.init(activity);
		meltarioUnityPlugin2Controller.addWebview(activity, 0, "http://localhost/old.html", 0, 0, 10, 10);
		// A second add on slot 0 must replace the first view, as the single overlay child and the
		// matching slot entry show.
		meltarioUnityPlugin2Controller.addWebview(activity, 0, "http://localhost/a.html", 10, 20, 300, 200);

		RelativeLayout overlay = meltarioUnityPlugin2Controller.mainLayout;
		assertEquals(1, overlay.getChildCount());
		WebView view = (WebView) overlay.getChildAt(0);
		assertSame(meltarioUnityPlugin2Controller.webview[0], view);
		assertTrue(view.getSettings().getJavaScriptEnabled());
		// The same bridge object the controller holds must be exposed to page scripts under the
		// name meltarioUnityPlugin.
		assertSame(meltarioUnityPlugin2Controller.jsInterface, shadowOf(view).getJavascriptInterface("meltarioUnityPlugin"));
		// A background of 0 is fully transparent, which the white starting shadow makes a real
		// check.
		assertEquals(0, shadowOf(view).getBackgroundColor());
		assertEquals("http://localhost/a.html", shadowOf(view).getLastLoadedUrl());
		assertPlaced(view, 10, 20, 300, 200);
		assertLinksOpenTheBrowserAndErrorsHide(view);
	}

	@Test
	public void slotCallsActOnTheirWebviewAndDoNothingOnAnEmptySlot() {
		meltarioUnityPlugin2Controller.init(activity);
		meltarioUnityPlugin2Controller.addWebview(activity, 1, "http://localhost/a.html", 10, 20, 300, 200);
		WebView view = meltarioUnityPlugin2Controller.webview[1];

		meltarioUnityPlugin2Controller.hideWebview(activity, 1);
		assertEquals(View.INVISIBLE, view.getVisibility());
		meltarioUnityPlugin2Controller.showWebview(activity, 1);
		assertEquals(View.VISIBLE, view.getVisibility());
		meltarioUnityPlugin2Controller.moveWebview(activity, 1, 5, 6, 70, 80);
		assertPlaced(view, 5, 6, 70, 80);
		meltarioUnityPlugin2Controller.reloadWebview(activity, 1, "http://localhost/b.html");
		assertEquals("http://localhost/b.html", shadowOf(view).getLastLoadedUrl());
		meltarioUnityPlugin2Controller.removeWebview(activity, 1);
		assertEquals(0, meltarioUnityPlugin2Controller.mainLayout.getChildCount());
		assertNull(meltarioUnityPlugin2Controller.webview[1]);

		// The same calls on the now empty slot must do nothing and must not throw.
		meltarioUnityPlugin2Controller.hideWebview(activity, 1);
		meltarioUnityPlugin2Controller.showWebview(activity, 1);
		meltarioUnityPlugin2Controller.moveWebview(activity, 1, 5, 6, 70, 80);
		meltarioUnityPlugin2Controller.reloadWebview(activity, 1, "http://localhost/b.html");
		meltarioUnityPlugin2Controller.removeWebview(activity, 1);
		assertNull(meltarioUnityPlugin2Controller.webview[1]);
	}

	@Test
	public void addWebviewTransparentShowsATransparentPageInItsSlot() {
		meltarioUnityPlugin2Controller.init(activity);
		// Slot 3 is filled only by addWebviewTransparent, yet showWebview and removeWebview reach
		// it below, so both adds use the same slot array.
		meltarioUnityPlugin2Controller.addWebviewTransparent(activity, 3, "http://localhost/t.html", 5, 6, 100, 50);

		WebView view = (WebView) meltarioUnityPlugin2Controller.mainLayout.getChildAt(0);
		assertEquals(0, shadowOf(view).getBackgroundColor());
		assertEquals("http://localhost/t.html", shadowOf(view).getLastLoadedUrl());
		assertPlaced(view, 5, 6, 100, 50);
		assertLinksOpenTheBrowserAndErrorsHide(view);
		meltarioUnityPlugin2Controller.showWebview(activity, 3);
		assertEquals(View.VISIBLE, view.getVisibility());
		meltarioUnityPlugin2Controller.removeWebview(activity, 3);
		assertEquals(0, meltarioUnityPlugin2Controller.mainLayout.getChildCount());
	}

	@Test
	public void pageTextsReachTheGameFirstInFirstOut() {
		meltarioUnityPlugin2Controller.init(activity);
		meltarioUnityPlugin2Controller.addWebview(activity, 2, "http://localhost/a.html", 0, 0, 10, 10);
		meltarioUnityPlugin2Controller.JSInterface bridge = (meltarioUnityPlugin2Controller.JSInterface)
				shadowOf(meltarioUnityPlugin2Controller.webview[2]).getJavascriptInterface("meltarioUnityPlugin");

		bridge.webviewCallback("first");
		// The empty text must not be queued, as the second read giving second shows; an empty
		// queue then reads as null.
		bridge.webviewCallback("");
		bridge.webviewCallback("second");
		assertEquals("first", meltarioUnityPlugin2Controller.getWebviewCallback());
		assertEquals("second", meltarioUnityPlugin2Controller.getWebviewCallback());
		assertNull(meltarioUnityPlugin2Controller.getWebviewCallback());

		// 101 texts go in, but only text1 to text100 come back, followed by null, so the queue
		// keeps the first 100 and drops the newest one.
		for (int i = 1; i <= 101; i++) {
			bridge.webviewCallback("text" + i);
		}
		for (int i = 1; i <= 100; i++) {
			assertEquals("text" + i, meltarioUnityPlugin2Controller.getWebviewCallback());
		}
		assertNull(meltarioUnityPlugin2Controller.getWebviewCallback());
	}

	/** Lets an activity take the intent, under Robolectric's activity checks. */
	private void installActivityFor(Intent intent) {
		// Registering a ResolveInfo lets this exact intent resolve while activity checks are on,
		// so startActivity does not throw.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "viewer";
		info.activityInfo.name = "viewer.Main";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	@Test
	public void forceOpenByBrowserTriesTheStockBrowserThenChromeThenAnyViewer() {
		shadowOf(activity.getApplication()).checkActivities(true);
		Uri page = Uri.parse("http://localhost/a.html");
		installActivityFor(new Intent(Intent.ACTION_VIEW, page));
		// With only a generic viewer installed, the intent goes out without a component, so the
		// system picks the app.
		meltarioUnityPlugin2Controller.forceOpenByBrowser(activity, page.toString());
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertNull(started.getComponent());
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(page, started.getData());

		String[][] browsers = {{"com.android.chrome", "com.google.android.apps.chrome.Main"},
				{"com.android.browser", "com.android.browser.BrowserActivity"}};
		for (String[] browser : browsers) {
			// The first pair is installed and chosen first; once the second pair is installed too,
			// it is chosen, so the second pair is preferred over the first.
			installActivityFor(new Intent(Intent.ACTION_VIEW, page).setClassName(browser[0], browser[1]));
			meltarioUnityPlugin2Controller.forceOpenByBrowser(activity, page.toString());
			started = shadowOf(activity).getNextStartedActivity();
			assertEquals(new ComponentName(browser[0], browser[1]), started.getComponent());
			assertEquals(Intent.ACTION_VIEW, started.getAction());
			assertEquals(page, started.getData());
		}
	}

	@Test
	public void testMethod2LogsToastsAndAddsAButton() {
		meltarioUnityPlugin2Controller.init(activity);
		meltarioUnityPlugin2Controller.testMethod2(activity);

		assertEquals("testMethod2", ShadowToast.getTextOfLatestToast());
		Button button = (Button) meltarioUnityPlugin2Controller.mainLayout.getChildAt(0);
		assertEquals("button", button.getText().toString());
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();
		// The button is placed by margins of 100 on the left and the top.
		assertEquals(100, params.leftMargin);
		assertEquals(100, params.topMargin);
		// The call must log exactly once under the plugin's tag.
		assertEquals(1, ShadowLog.getLogsForTag("meltarioUnityPlugin").size());
	}
}
