/*
 * Checks two controller calls on a Robolectric activity: init puts an empty, wrap-content overlay
 * on top of the activity's content frame, and toaster shows a long toast with the given text.
 */
package com.meltario.unity.meltarioUnityPlugin2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

	/**
	 * setup() drives the activity through its start-up lifecycle, so each test gets a live
	 * activity whose content frame the overlay can join.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void initAddsAnEmptyOverlayToTheActivity() {
		meltarioUnityPlugin2Controller.init(activity);

		ViewGroup content = activity.findViewById(android.R.id.content);
		RelativeLayout overlay = meltarioUnityPlugin2Controller.mainLayout;
		// The last child is drawn on top, so this shows that the overlay sits above whatever the
		// activity already shows.
		assertSame(overlay, content.getChildAt(content.getChildCount() - 1));
		assertEquals(0, overlay.getChildCount());
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, overlay.getLayoutParams().width);
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, overlay.getLayoutParams().height);
	}

	@Test
	public void toasterShowsALongToastWithTheText() {
		meltarioUnityPlugin2Controller.toaster(activity, "Hello there");

		assertEquals("Hello there", ShadowToast.getTextOfLatestToast());
		// The duration is checked as well because a short toast with the same text would pass the
		// text assertion alone.
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}
}
