/*
 * Inflates the publisher layout, prints each SDK message to standard output, and starts the ad
 * view with the type from the intent's extra, which is null when the extra is absent.
 */
package com.jaldeza.smartad.example;

import android.app.Activity;
import android.os.Bundle;

import com.jaldeza.smartad.sdk.SmartAdView;

/**
 * The publisher's side: a layout holding SmartAdView, started with the ad type in the
 * launching intent's "type" extra, printing every message of the SDK.
 */
public class MainActivity extends Activity {

	public static final String EXTRA_TYPE = "type";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		SmartAdView adView = (SmartAdView) findViewById(R.id.ad_view);
		adView.setAdViewListener(new SmartAdView.AdViewListener() {
			public void onMessage(String command) {
				System.out.println("[SmartAd] " + command);
			}
		});
		adView.onStart(getIntent().getStringExtra(EXTRA_TYPE));
	}
}
