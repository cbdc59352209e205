/*
 * Checks the PTA and TE ad types, whose pages come from the app's assets and need no server to
 * show. Where a test waits for rotation, DEF_EXPOSURE is cut to 1 s so that a new ad is due within
 * the 4 to 5 s waits; SdkTest restores it before the next test.
 */
package com.jaldeza.smartad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;

public class LocalAdTest extends SdkTest {

	@Before
	public void userGrantsPermissions() {
		grantPermissions();
	}

	@Test
	public void localAdIsBuiltFromAssetsShownAndRotated() throws Exception {
		AdProducts.DEF_EXPOSURE = 1000;
		start("PTA");
		assertTrue(waitFor(5000, () -> page("pta_port.html") != null));
		assertTrue(web.page(page("pta_port.html")).contains("PTA"));
		AdViewChild first = shown();
		assertTrue(waitFor(5000, () -> shown() != null && shown() != first));
	}

	@Test
	public void listenerReceivesPrefixedMessages() throws Exception {
		start("PTA");
		assertTrue(waitFor(5000, () -> said("D:request ad : First")));
		// Copied to an array first, because the SDK's thread may add messages while the list is
		// read, and toArray holds the synchronized list's lock.
		for (String message : messages.toArray(new String[0])) assertTrue(message, message.matches("[DIE]:.*"));
	}

	@Test
	public void nextSlidesInAndSuspendsHideSlidesOutAndRefreshes() throws Exception {
		// The Stub is started here only to receive and count the exposure report that the TE popup
		// link sends.
		Stub stub = stub();
		AdProducts.DEF_EXPOSURE = 1000;
		start("TE");
		assertTrue(waitFor(5000, () -> shown() != null));
		AdViewChild first = shown();
		WebView popup = page("popup_port.html"), second = page("te_port.html");
		assertEquals(View.GONE, second.getVisibility());

		// The popup's first link shows te_port.html and reports the ad. With a 1 s exposure, no
		// other ad may show in the next 4 s while the ad is suspended.
		web.click(popup, 0);
		assertTrue(waitFor(3000, () -> stub.count("POST /adMobileExposure2.do a=EXAMPLE01&b=TE&c=A") == 1));
		assertEquals(View.VISIBLE, second.getVisibility());
		assertFalse("suspended", waitFor(4000, () -> shown() != first));

		// te_port.html's second link hides that page again and lets a fresh ad replace the first.
		web.click(second, 1);
		assertTrue(waitFor(4000, () -> shown() != null && shown() != first));
		assertEquals(View.GONE, second.getVisibility());
	}

	@Test
	public void localLinkStartsItsTargetAndAFreshAdFollows() throws Exception {
		start("TE");
		assertTrue(waitFor(5000, () -> shown() != null));
		AdViewChild first = shown();
		web.click(page("popup_port.html"), 0);
		// te_port.html's first link starts the dial intent from the page itself, and a fresh ad
		// follows within 4 s.
		web.click(page("te_port.html"), 0);
		Intent dial = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0212345678", dial.getDataString());
		assertTrue(waitFor(4000, () -> shown() != null && shown() != first));
	}
}
