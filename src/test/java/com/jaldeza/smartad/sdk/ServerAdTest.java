/*
 * Runs the online_idle ad type against a Stub server that uses the shipped catalogue, which in
 * these tests serves ad 1001 and then 1002 with their pages. It checks requests, exposure reports,
 * clicks, closing messages and the retry after a failure, all through the Stub's printed log.
 */
package com.jaldeza.smartad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;

public class ServerAdTest extends SdkTest {

	private Stub stub;

	@Before
	public void startServer() throws Exception {
		grantPermissions();
		stub = stub();
	}

	private String device() {
		return AdManager.getInstance(app).mDevice.getDeviceId();
	}

	@Test
	public void serverAdIsRequestedShownAndTheNextFetched() throws Exception {
		start("online_idle");
		assertTrue(waitFor(5000, () -> "1001".equals(shownAdId())));
		assertTrue(web.page(page("port0.html")).contains("Ad 1001"));
		assertTrue(web.page(page("port1.html")).contains("second screen"));
		// Two requests are expected: one for the ad now shown and one for the next ad, fetched
		// ahead.
		assertEquals(2, stub.count("POST /adMobileReq.do a=EXAMPLE01&b=" + device() + "&c=A&d=9"));
	}

	@Test
	public void eachShownAdIsReportedOnce() throws Exception {
		start("online_idle");
		String report = "POST /adMobileExposure.do a=EXAMPLE01&b=1001&c=" + device();
		assertTrue(waitFor(5000, () -> stub.count(report) == 1));
		AdManager manager = AdManager.getInstance(app);
		// Extra calls after the first report must send nothing more, and the second kind of report
		// goes out once even though it is called twice.
		manager.reportAd();
		manager.reportAd2();
		manager.reportAd2();
		assertFalse(waitFor(1500, () -> stub.count(report) > 1 || stub.count("/adMobileExposure2.do") > 1));
		assertEquals(1, stub.count("POST /adMobileExposure2.do a=EXAMPLE01&b=1001&c=" + device()));
	}

	@Test
	public void clickGoesThroughTheServerToItsTargetAndAFreshAdFollows() throws Exception {
		start("online_idle");
		assertTrue(waitFor(5000, () -> "1001".equals(shownAdId())));
		// The first link goes through the click URL. The server redirects to the target, the SDK
		// starts the dial intent, and the next ad, 1002, takes over.
		web.click(page("port0.html"), 0);
		assertTrue(waitFor(3000, () -> "1002".equals(shownAdId())));
		assertEquals(1, stub.count("click ad=1001 target=tel://0212345678 publisher=EXAMPLE01 device=" + device()));
		Intent dial = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0212345678", dial.getDataString());

		// & travels as ^ and comes back from the server's redirect
		web.click(page("port0.html"), 1);
		// The Stub logs the target after turning ^ back into &.
		assertTrue(waitFor(3000, () -> stub.count("target=http://example.org/?from=ad&id=1002") == 1));
		Intent view = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.org/?from=ad&id=1002", view.getDataString());
	}

	@Test
	public void defaultOrEmptyMessageClosesTheShownAd() throws Exception {
		// Four replies in turn, each a 1 s ad with one screen, and only 7/port0.html exists. In
		// round one, 7 shows and then 8, whose message is default, empties the view. In round two,
		// 7 shows again and then 9, with no message, does the same.
		stub("7 1 72 50 success\n8 1 72 50 default\n7 1 72 50 success\n9 1 72 50\n", "7/port0.html");
		start("online_idle");
		for (int i = 0; i < 2; i++) {
			assertTrue(waitFor(4000, () -> "7".equals(shownAdId())));
			assertTrue(waitFor(4000, () -> adView.getChildCount() == 0));
		}
		// Neither closing reply may reach the SDK's unexpected-case message.
		assertFalse(said("E:unexpected situation in updateAd"));
	}

	@Test
	public void failureShowsNoAdAndTheRequestIsRetriedAfterTheInterval() throws Exception {
		// With the server down, the proxy port refuses connections, so requests fail. The new Stub
		// takes another port and moves the proxy settings there.
		stub.stop();
		start("online_idle");
		assertFalse(waitFor(5000, () -> adView.getChildCount() > 0));
		stub();
		// No ad for 7 more seconds shows the SDK waits out its interval rather than retrying at
		// once; within the 7 s after that, ad 1001 appears.
		assertFalse(waitFor(7000, () -> adView.getChildCount() > 0));
		assertTrue(waitFor(7000, () -> "1001".equals(shownAdId())));
	}
}
