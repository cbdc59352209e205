/*
 * Base for the SDK tests. Each test runs the example app in Robolectric with a fresh SDK and
 * WebEngine, and reads what happened through the listener's messages, the view tree and the Stub
 * server's log. resetSdk clears the SDK's static state before each test, and leaveApp destroys the
 * activity after it. start builds the activity in two halves so the test's listener is set before
 * the view goes visible, and waitFor then drives pages and the main looper through WebEngine. get
 * and set reach private fields by reflection.
 */
package com.jaldeza.smartad.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.jaldeza.smartad.example.MainActivity;
import com.jaldeza.smartad.example.R;
import com.jaldeza.smartad.example.WebEngine;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example app as a publisher's app runs the SDK. The SDK keeps singletons and its first
 * Context in static fields, which each test resets, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {

	/**
	 * Static so that a new Stub can stop the one a previous test left running; only one runs at a
	 * time.
	 */
	private static Stub stub;

	/**
	 * Synchronized because the SDK adds messages from its own threads while tests read them.
	 */
	final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
	final WebEngine web = new WebEngine();
	Application app;
	ActivityController<MainActivity> controller;
	SmartAdView adView;

	@Before
	public void resetSdk() throws Exception {
		// Waits up to 10 s (100 steps of 100 ms) for a request left from the previous test to
		// clear mHttpConnector, then clears the singletons whether or not it did.
		for (int i = 0; i < 100 && get(AdServer.class, null, "mHttpConnector") != null; i++) Thread.sleep(100);
		set(AdManager.class, null, "mSelf", null);
		set(AdManager.class, null, "mDisplay", null);
		set(AdDevice.class, null, "mSelf", null);
		set(AdServer.class, null, "mSelf", null);
		set(AdViewChild.class, null, "mAdManager", null);
		AdObject.mContext = null;
		AdObject.mListener = null;
		// Tests that shorten the exposure change this static, so it is put back to 15 s before
		// each test.
		AdProducts.DEF_EXPOSURE = 15 * 1000;
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void leaveApp() {
		// Destroying the activity takes the view out of the window; a test that destroys it itself
		// sets controller to null first.
		if (controller != null) controller.pause().stop().destroy();
	}

	/** A new stand-in ad server with the shipped catalogue; the one before is stopped. */
	static Stub stub() throws Exception {
		return stub("stubs/ads/catalogue.txt");
	}

	/** A new stand-in ad server with its own catalogue and pages, in a new folder. */
	static Stub stub(String catalogue, String... pages) throws Exception {
		// Each call uses a new temp folder. A page such as 5/port1.html becomes
		// <folder>/5/port1.html holding <p>5/port1.html</p>, next to catalogue.txt, where the Stub
		// server resolves pages.
		Path dir = Files.createTempDirectory("ads");
		for (String page : pages) {
			Files.createDirectories(dir.resolve(page).getParent());
			Files.writeString(dir.resolve(page), "<p>" + page + "</p>");
		}
		return stub(Files.writeString(dir.resolve("catalogue.txt"), catalogue).toString());
	}

	private static Stub stub(String catalogue) throws Exception {
		if (stub != null) stub.stop();
		stub = new Stub(catalogue);
		return stub;
	}

	void grantPermissions() {
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.WRITE_SETTINGS);
	}

	/** Starts the example app with an ad type; the listener is set before the view shows. */
	void start(String type) {
		Intent intent = new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_TYPE, type);
		// Only create runs here, and onCreate starts the ad view. The test's listener is then set
		// before start, resume and visible.
		controller = Robolectric.buildActivity(MainActivity.class, intent).create();
		adView = (SmartAdView) controller.get().findViewById(R.id.ad_view);
		adView.setAdViewListener(messages::add);
		controller.start().postCreate(null).resume().visible();
	}

	boolean waitFor(long millis, BooleanSupplier done) throws InterruptedException {
		return web.runUntil(adView.getRootView(), millis, done);
	}

	/** The ad that the view shows, null when none is shown. */
	AdViewChild shown() {
		for (int i = 0; i < adView.getChildCount(); i++) {
			AdViewChild child = (AdViewChild) adView.getChildAt(i);
			// A child that still holds its animation is sliding in or out, so it counts as not
			// shown.
			if (child.getVisibility() == View.VISIBLE && child.getAnimation() == null) return child;
		}
		return null;
	}

	String shownAdId() {
		AdViewChild child = shown();
		return child == null ? null : ((AdProducts) child.getTag()).getAdId();
	}

	/** The web view of a shown ad whose URL ends with the page name. */
	WebView page(String name) {
		AdViewChild child = shown();
		for (int i = 0; child != null && i < child.getChildCount(); i++) {
			WebView view = (WebView) child.getChildAt(i);
			// Matches by the end of the last loaded URL, within the shown ad only; returns null
			// when no ad is shown or no page matches.
			if (shadowOf(view).getLastLoadedUrl().endsWith(name)) return view;
		}
		return null;
	}

	boolean said(String message) {
		return messages.contains(message);
	}

	/**
	 * target is null for a static field, as every caller here passes.
	 */
	static Object get(Class<?> type, Object target, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	static void set(Class<?> type, Object target, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}
}
