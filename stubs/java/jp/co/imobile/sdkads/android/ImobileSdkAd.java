/*
 * Stand-in for the i-mobile ad SDK (an ad service, not rebuilt here).
 * A registered, started spot shows a plain placeholder instead of a fetched ad:
 * a solid banner reading "i-mobile" and the spot id, or a row of solid icons.
 */
package jp.co.imobile.sdkads.android;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

public class ImobileSdkAd {

	private static final String TAG = "ImobileSdkAd";
	private static final Set<String> registered = new HashSet<String>();
	private static final Set<String> started = new HashSet<String>();

	public static void registerSpotInline(Activity activity, String publisherId, String mediaId, String spotId) {
		registered.add(spotId);
		Log.i(TAG, "registerSpotInline publisherId=" + publisherId + " mediaId=" + mediaId + " spotId=" + spotId);
	}

	public static void start(String spotId) {
		if (!registered.contains(spotId)) {
			Log.w(TAG, "start: spot " + spotId + " is not registered");
			return;
		}
		started.add(spotId);
	}

	public static void showAd(Activity activity, String spotId, ViewGroup layout) {
		if (!canShow(spotId)) {
			return;
		}
		TextView ad = new TextView(activity);
		ad.setText("i-mobile " + spotId);
		ad.setTextColor(Color.WHITE);
		ad.setBackgroundColor(Color.rgb(0, 102, 204));
		layout.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public static void showAd(Activity activity, String spotId, ViewGroup layout, ImobileIconParams params) {
		if (!canShow(spotId)) {
			return;
		}
		LinearLayout row = new LinearLayout(activity);
		row.setOrientation(LinearLayout.HORIZONTAL);
		for (int i = 0; i < params.iconNumber; i++) {
			LinearLayout icon = new LinearLayout(activity);
			icon.setOrientation(LinearLayout.VERTICAL);
			View square = new View(activity);
			square.setBackgroundColor(Color.rgb(255, 140, 0));
			icon.addView(square, new LinearLayout.LayoutParams(params.iconSize, params.iconSize));
			if (params.iconTitleEnable) {
				TextView title = new TextView(activity);
				title.setText("i-mobile " + spotId);
				title.setTextColor(Color.parseColor(params.iconTitleFontColor));
				title.setShadowLayer(1, 1, 1, Color.parseColor(params.iconTitleShadowColor));
				icon.addView(title);
			}
			row.addView(icon);
		}
		layout.addView(row);
	}

	private static boolean canShow(String spotId) {
		if (!registered.contains(spotId)) {
			Log.w(TAG, "showAd: spot " + spotId + " is not registered, nothing shown");
			return false;
		}
		if (!started.contains(spotId)) {
			Log.w(TAG, "showAd: spot " + spotId + " is not started, nothing shown");
			return false;
		}
		return true;
	}
}
