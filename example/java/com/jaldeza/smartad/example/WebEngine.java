/*
 * Gives Robolectric's WebViews content and client callbacks. Each pass walks the view tree,
 * fetches any URL a WebView has newly loaded, keeps the body and then calls that view's
 * WebViewClient. runUntil interleaves these passes with 50 ms of main-looper time and 50 ms of
 * real sleep, so both the SDK's background threads and its main-thread work move on. The loaded
 * map records the URL fetched for each view, so a URL is fetched once until the view loads a
 * different one. The pages map holds the bodies that page and click read, and both maps are
 * weak-keyed so discarded views drop out.
 */
package com.jaldeza.smartad.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the web view engine that Robolectric does not have. Each WebView's last loaded
 * URL is fetched once, an asset page from the app's assets, an http page through the JVM's proxy
 * settings; then its own WebViewClient is told as a device's engine would: onPageFinished, after
 * onReceivedError when the page cannot be had; shouldOverrideUrlLoading on a redirect or a click.
 */
public class WebEngine {

	private static final String ASSET = "file:///android_asset/";
	private static final Duration STEP = Duration.ofMillis(50);
	private static final Pattern HREF = Pattern.compile("href=\"([^\"]*)\"");

	private final Map<WebView, String> loaded = new WeakHashMap<WebView, String>();
	private final Map<WebView, String> pages = new WeakHashMap<WebView, String>();

	/** Loads new pages and idles the main looper, in real time, until done or millis have passed. */
	public boolean runUntil(View root, long millis, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			loadAll(root);
			// idleFor advances the paused main looper's clock by 50 ms and runs whatever falls
			// due; the real sleep then lets other threads run for the same span.
			shadowOf(Looper.getMainLooper()).idleFor(STEP);
			Thread.sleep(STEP.toMillis());
		}
		return true;
	}

	/** The page that a view shows, null while it has none. */
	public String page(WebView view) {
		return pages.get(view);
	}

	/** Clicks the n-th link of the page that the view shows. */
	public boolean click(WebView view, int n) {
		// Needs a stored page for the view and at least n+1 href attributes. n counts from 0 in
		// page order, and &amp; inside an href becomes &.
		Matcher m = HREF.matcher(pages.get(view));
		List<String> links = new ArrayList<String>();
		while (m.find()) links.add(m.group(1).replace("&amp;", "&"));
		String href = links.get(n);
		// An href starting with ? replaces the query of the loaded URL: a loaded x.html?a=1 with
		// href ?b=2 gives x.html?b=2.
		String url = href.startsWith("?") ? loaded.get(view).split("\\?")[0] + href : href;
		// The page's own client decides what the click does, as it would on a device, and its
		// answer is returned.
		return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
	}

	private void loadAll(View view) {
		if (view instanceof WebView) {
			String url = shadowOf((WebView) view).getLastLoadedUrl();
			// The URL is recorded before fetching, so a URL that fails is not fetched again on the
			// next pass.
			if (url != null && !url.equals(loaded.get(view))) {
				loaded.put((WebView) view, url);
				load((WebView) view, url);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) loadAll(group.getChildAt(i));
		}
	}

	@SuppressWarnings("deprecation")
	private void load(WebView view, String url) {
		WebViewClient client = shadowOf(view).getWebViewClient();
		try {
			InputStream in;
			if (url.startsWith(ASSET)) {
				in = view.getContext().getAssets().open(url.substring(ASSET.length()));
			} else {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				// Redirects are not followed here. A 3xx reply with a Location header is passed to
				// the client as a new URL, and the method returns without calling onPageFinished
				// for the first URL.
				connection.setInstanceFollowRedirects(false);
				int status = connection.getResponseCode();
				String location = connection.getHeaderField("Location");
				// status / 100 picks the status class: 302 gives 3 and 404 gives 4.
				if (status / 100 == 3 && location != null) {
					client.shouldOverrideUrlLoading(view, location);
					return;
				}
				if (status / 100 != 2) {
					// A non-2xx reply stores no body, so page() stays null for this view.
					client.onReceivedError(view, WebViewClient.ERROR_FILE_NOT_FOUND, "HTTP " + status, url);
					client.onPageFinished(view, url);
					return;
				}
				in = connection.getInputStream();
			}
			pages.put(view, new String(in.readAllBytes(), StandardCharsets.UTF_8));
			in.close();
		} catch (IOException e) {
			// A failed asset open or connection is reported as ERROR_CONNECT, then falls through
			// to onPageFinished as a loaded page would.
			client.onReceivedError(view, WebViewClient.ERROR_CONNECT, e.toString(), url);
		}
		client.onPageFinished(view, url);
	}
}
