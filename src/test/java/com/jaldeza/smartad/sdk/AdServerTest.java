/*
 * Checks AdServer's request bodies, click URL and reply parsing without any view, and checks
 * HTTPConnector's retries against the Stub server. The device is opened first so that the server
 * has the publisher and device ids it puts into each body.
 */
package com.jaldeza.smartad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class AdServerTest extends SdkTest {

	private AdServer server;
	private String device;

	@Before
	public void openDevice() {
		grantPermissions();
		AdDevice.getInstance(app).open();
		device = AdDevice.getInstance(app).getDeviceId();
		server = AdServer.getInstance(app);
	}

	@Test
	public void postBodiesAndClickUrl() {
		// The click URL carries the target URL-encoded, so ^ in the target travels as %5E and is
		// not turned into &.
		assertEquals("a=EXAMPLE01&b=" + device + "&c=F&d=9", server.requestAdPostMessage("online_full"));
		assertEquals("a=EXAMPLE01&b=1001&c=" + device, server.reportAdPostMessage("1001"));
		assertEquals("http://ads.example/adMobileClick.do?a=EXAMPLE01&b=1001&c=http%3A%2F%2Fx.org%2F%3Fa%3D1%5Eb%3D2&d="
				+ device, server.getClickUrl("1001", "http://x.org/?a=1^b=2"));
	}

	@Test
	public void replyBecomesAnAdOnlyWhenItIsJsonWithScreensInRange() {
		// b is in seconds, so 7 gives 7000 ms. d and e hold the portrait and landscape heights,
		// two of each, which gives two screens: portrait index 1 is 240 and landscape index 1 is
		// 160.
		AdProducts ad = server.parseAdArticle("{\"a\":\"1001\",\"b\":7,\"c\":1,\"d\":\"72,240\",\"e\":\"50,160\",\"f\":\"success\"}");
		assertEquals(7000, ad.getExposure());
		assertEquals(2, ad.getAdScreenCount());
		assertEquals("http://ads.example/product/images/1001/port1.html", ad.getAdScreen(true, 1).getUrl());
		assertEquals(240, ad.getAdScreen(true, 1).getHeight());
		assertEquals("http://ads.example/product/images/1001/land0.html", ad.getAdScreen(false, 0).getUrl());
		assertEquals(160, ad.getAdScreen(false, 1).getHeight());

		// Null is expected for a reply that is not JSON, for c of 2 when there are only two
		// heights (c must be the last screen index, 1), and for heights that are not numbers.
		assertNull(server.parseAdArticle("<html>busy</html>"));
		assertNull(server.parseAdArticle("{\"a\":\"1001\",\"b\":7,\"c\":2,\"d\":\"72,240\",\"e\":\"50,160\",\"f\":\"success\"}"));
		assertNull(server.parseAdArticle("{\"a\":\"1001\",\"b\":7,\"c\":0,\"d\":\"tall\",\"e\":\"50\",\"f\":\"success\"}"));
	}

	@Test
	public void statusOutside2xxIsRetriedAndFailsAfterThreeAttempts() throws Exception {
		Stub stub = stub();
		// Without a port9.html page the Stub answers 404, so every attempt fails.
		HTTPConnector missing = new HTTPConnector(AdServer.AD_REQUEST_FOLDER + "/1001/port9.html", 3000, null, true);
		assertFalse(missing.Connect());
		// the stand-in's log lines reach this JVM a moment after its replies
		Thread.sleep(500);
		// Three GET lines show the connector tried three times before giving up.
		assertEquals(3, stub.count("GET /product/images/1001/port9.html"));
		HTTPConnector page = new HTTPConnector(AdServer.AD_REQUEST_FOLDER + "/1001/port0.html", 3000, null, true);
		assertTrue(page.Connect());
		assertTrue(page.getRspMessage().contains("Ad 1001"));
	}
}
