/*
 * Checks how an AdViewChild handles a page that fails to load, the target URLs handed to
 * startApplication, and the touch links seen by its pages' WebViewClient. Each test grants both
 * permissions first and starts the example app, so ads load through WebEngine.
 */
package com.jaldeza.smartad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class AdViewChildTest extends SdkTest {

	@Before
	public void userGrantsPermissions() {
		grantPermissions();
	}

	@Test
	public void pageThatFailsToLoadKeepsTheAdFromShowingAndDropsIt() throws Exception {
		// One ad, id 5, shown for 15 s, with two portrait and two landscape screens. Only
		// 5/port1.html is written, so port0.html gets a 404 and its page load fails.
		Stub stub = stub("5 15 72,72 50,50 success\n", "5/port1.html");
		start("online_idle");
		assertTrue(waitFor(5000, () -> stub.count("GET /product/images/5/port1.html") == 1));
		// After the good page has loaded, no ad may show for 2 s, no child may remain, and no
		// exposure may be reported.
		assertFalse(waitFor(2000, () -> shown() != null));
		assertEquals(0, adView.getChildCount());
		assertEquals(0, stub.count("/adMobileExposure.do"));
	}

	@Test
	public void targetsStartTheMatchingIntents() throws Exception {
		start("PTA");
		assertTrue(waitFor(5000, () -> shown() != null));
		AdViewChild child = shown();
		ShadowActivity activity = shadowOf(controller.get());
		child.startApplication("tel://0212345678");
		assertEquals(Intent.ACTION_DIAL + " tel:0212345678", describe(activity.getNextStartedActivity()));
		child.startApplication("map://37.56,126.97");
		assertEquals(Intent.ACTION_VIEW + " geo:37.56,126.97", describe(activity.getNextStartedActivity()));
		child.startApplication("https://example.org/a");
		assertEquals(Intent.ACTION_VIEW + " https://example.org/a", describe(activity.getNextStartedActivity()));

		// Text without a known scheme starts nothing and is reported as an E: message.
		child.startApplication("example.org");
		assertNull(activity.getNextStartedActivity());
		assertTrue(said("E:unrecognized syntax : example.org"));

		// With checkActivities on, Robolectric throws when no activity resolves an intent; the SDK
		// must catch this and show its toast instead.
		shadowOf(app).checkActivities(true);
		child.startApplication("tel://0212345678");
		assertEquals("Activity를 찾을 수 없습니다.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void touchLinksActOnThePageAndTheActivity() throws Exception {
		start("PTA");
		assertTrue(waitFor(5000, () -> shown() != null));
		WebView page = page("pta_port.html");
		WebViewClient client = shadowOf(page).getWebViewClient();
		client.shouldOverrideUrlLoading(page, "touch://none");
		assertTrue(page.isLongClickable());
		client.shouldOverrideUrlLoading(page, "nothing");
		assertTrue(said("E:invalide action url : nothing"));
		assertFalse(page.isLongClickable());
		client.shouldOverrideUrlLoading(page, "touch://close");
		assertTrue(controller.get().isFinishing());
	}

	private static String describe(Intent intent) {
		return intent.getAction() + " " + intent.getDataString();
	}
}
