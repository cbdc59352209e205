/*
 * Drives the example app for a set time and logs each change in the ad view's children, their
 * pages and their visibility, stamped with elapsed seconds. It grants the permissions, builds
 * MainActivity through all its start-up steps, then hands control to WebEngine.runUntil. The
 * callback describes the view after every 50 ms step and always answers false, so the run lasts
 * the full time. The activity is then destroyed, and the loop keeps going for 32 s more so that
 * messages the SDK prints after the view leaves still appear.
 */
package com.jaldeza.smartad.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.jaldeza.smartad.sdk.AdProducts;
import com.jaldeza.smartad.sdk.AdViewChild;
import com.jaldeza.smartad.sdk.SmartAdView;

import java.util.IdentityHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example app under Robolectric, which plays Android: the phone's user grants the two
 * permissions, MainActivity starts with the ad type -Dsmartad.type (default PTA), and for
 * -Dsmartad.seconds (default 40) WebEngine plays the web views while the main looper runs.
 * Prints every change of what the SmartAdView holds.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		String type = System.getProperty("smartad.type", "PTA");
		// Long.getLong gives 40 when the property is absent or not a number, and the run length is
		// seconds times 1000, so 40000 ms by default.
		long seconds = Long.getLong("smartad.seconds", 40);
		Application app = RuntimeEnvironment.getApplication();
		// Granted before the activity is built, because the SDK checks both permissions when it
		// opens, and AdDeviceTest shows it requests nothing without them.
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.WRITE_SETTINGS);

		Intent intent = new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_TYPE, type);
		// setup() runs create, start, postCreate, resume and visible in one call, so the view is
		// attached before the loop begins.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		final SmartAdView adView = (SmartAdView) controller.get().findViewById(R.id.ad_view);
		final WebEngine web = new WebEngine();
		final long start = System.currentTimeMillis();
		// A one-element array, because the lambda cannot assign a local variable; it holds the
		// last printed description so that only changes are printed.
		final String[] last = {""};
		web.runUntil(adView.getRootView(), seconds * 1000, () -> {
			String now = describe(web, adView);
			if (!now.equals(last[0])) {
				System.out.printf("[%5.1fs] %s%n", (System.currentTimeMillis() - start) / 1000.0, now);
				last[0] = now;
			}
			return false;
		});
		// The view leaves the window: with no view for 15 s, after the exposure under way, the SDK's request loop ends.
		controller.pause().stop().destroy();
		System.out.println("[SmartAd example] activity destroyed");
		web.runUntil(adView.getRootView(), 32000, () -> false);
	}

	/**
	 * Numbers each child in the order it is first seen. Identity keys and the static field keep a
	 * child's number stable across calls, so an ad that rotates in gets the next number.
	 */
	private static final Map<View, Integer> numbers = new IdentityHashMap<View, Integer>();

	// e.g. SmartAdView holds 1 ad(s): [#1 PTA VISIBLE: pta_port.html VISIBLE loaded]
	private static String describe(WebEngine web, SmartAdView adView) {
		StringBuilder sb = new StringBuilder("SmartAdView holds " + adView.getChildCount() + " ad(s):");
		for (int i = 0; i < adView.getChildCount(); i++) {
			AdViewChild child = (AdViewChild) adView.getChildAt(i);
			// The size()+1 value is stored only for a new child: the first child seen becomes #1
			// and the next new one #2.
			numbers.putIfAbsent(child, numbers.size() + 1);
			sb.append(" [#").append(numbers.get(child)).append(' ').append(((AdProducts) child.getTag()).getAdId())
					.append(' ').append(visibility(child)).append(':');
			for (int j = 0; j < child.getChildCount(); j++) {
				WebView page = (WebView) child.getChildAt(j);
				String url = shadowOf(page).getLastLoadedUrl();
				sb.append(' ').append(url == null ? "-" : url.substring(url.lastIndexOf('/') + 1))
						.append(' ').append(visibility(page)).append(web.page(page) != null ? " loaded" : "");
			}
			sb.append(']');
		}
		return sb.toString();
	}

	private static String visibility(View view) {
		// Any value other than VISIBLE or INVISIBLE is reported as GONE.
		return view.getVisibility() == View.VISIBLE ? "VISIBLE"
				: view.getVisibility() == View.INVISIBLE ? "INVISIBLE" : "GONE";
	}
}
