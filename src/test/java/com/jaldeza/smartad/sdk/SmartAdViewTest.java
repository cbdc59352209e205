/*
 * Checks SmartAdView's default background image, which is chosen by view mode and screen rotation.
 * It also checks how window visibility adds the view to AdManager's list and removes it, and how
 * leaving the window finally ends the request thread. image reports a background's bitmap size and
 * gravity as one string, so each case is a single comparison.
 */
package com.jaldeza.smartad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.Surface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.jaldeza.smartad.example.R;

import java.util.List;

import org.junit.Test;

public class SmartAdViewTest extends SdkTest {

	private static String image(SmartAdView view) {
		BitmapDrawable image = (BitmapDrawable) view.getBackground();
		return image.getBitmap().getWidth() + "x" + image.getBitmap().getHeight() + " gravity " + image.getGravity();
	}

	private String image(View layout, int id) {
		return image((SmartAdView) layout.findViewById(id));
	}

	@Test
	public void layoutPlacesBottomBannerWithItsDefaultImage() {
		grantPermissions();
		start("PTA");
		// The example layout places a bottom banner: a 480x72 portrait image drawn at bottom
		// centre.
		assertEquals("480x72 gravity " + (Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL), image(adView));
	}

	@Test
	public void viewModeAndOrientationChooseTheDefaultImage() {
		grantPermissions();
		start("PTA");
		int bottom = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		LayoutInflater inflater = LayoutInflater.from(controller.get());
		View layout = inflater.inflate(R.layout.view_modes, null);
		// In portrait, the full mode gets a 480x854 image centred, top gets a 480x72 banner at the
		// top, and any other mode gets the bottom banner.
		assertEquals("480x854 gravity " + Gravity.CENTER, image(layout, R.id.full));
		assertEquals("480x72 gravity " + (Gravity.TOP | Gravity.CENTER_HORIZONTAL), image(layout, R.id.top));
		assertEquals("480x72 gravity " + bottom, image(layout, R.id.other));

		WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		shadowOf(windows.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		// Inflated again after rotating by 90 degrees, so the views pick landscape images: 854x480
		// for full and 854x50 for the bottom banner.
		layout = inflater.inflate(R.layout.view_modes, null);
		assertEquals("854x480 gravity " + Gravity.CENTER, image(layout, R.id.full));
		assertEquals("854x50 gravity " + bottom, image(layout, R.id.other));
	}

	@Test
	public void windowVisibilityJoinsAndLeavesTheManager() throws Exception {
		grantPermissions();
		start("PTA");
		List<?> views = (List<?>) get(AdManager.class, AdManager.getInstance(app), "mViewList");
		assertTrue(waitFor(5000, () -> shown() != null));
		// INVISIBLE takes the view out of the manager's list but keeps its ad child.
		adView.dispatchWindowVisibilityChanged(View.INVISIBLE);
		assertTrue(views.isEmpty());
		assertEquals(1, adView.getChildCount());
		// With no view listed, the loop asked for a fresh ad has to wait; the 2.5 s sleep lets it
		// reach that wait.
		AdManager.getInstance(app).requestFreshAd();
		Thread.sleep(2500);
		long waiting = System.currentTimeMillis();
		adView.dispatchWindowVisibilityChanged(View.VISIBLE);
		// The call on the main thread must return within 1 s even though the loop is waiting for a
		// view.
		assertTrue("the loop waiting for a view held it back", System.currentTimeMillis() - waiting < 1000);
		assertEquals(1, views.size());
		// GONE removes both the list entry and the ad children.
		adView.dispatchWindowVisibilityChanged(View.GONE);
		assertTrue(views.isEmpty());
		assertEquals(0, adView.getChildCount());
	}

	@Test
	public void leavingTheWindowEndsTheRequestLoop() throws Exception {
		grantPermissions();
		AdProducts.DEF_EXPOSURE = 1000;
		start("PTA");
		assertTrue(waitFor(5000, () -> shown() != null));
		// Taken before destroying, so the test can still watch the thread after the activity is
		// gone.
		Thread loop = (Thread) get(AdManager.class, AdManager.getInstance(app), "mThRequest");
		controller.pause().stop().destroy();
		// Set to null so that leaveApp does not destroy the activity a second time.
		controller = null;
		// With 1 s exposures, the loop must notice the missing view and end within 20 s, sending
		// its end message.
		assertTrue(waitFor(20000, () -> !loop.isAlive()));
		assertTrue(said("I:**** SmartAd has been ended : [ 9 ] ****"));
	}
}
