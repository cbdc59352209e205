/*
 * Checks how AdDevice reads the publisher id from the app's meta-data, keeps a device id in system
 * settings, and refuses to open without both permissions or without meta-data. openAgain drops the
 * cached instance so that the next open reads everything afresh, as a new process would.
 */
package com.jaldeza.smartad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;
import android.provider.Settings;

import org.junit.Test;

public class AdDeviceTest extends SdkTest {

	private AdDevice openAgain() throws Exception {
		set(AdDevice.class, null, "mSelf", null);
		AdDevice device = AdDevice.getInstance(app);
		assertTrue(device.open());
		return device;
	}

	@Test
	public void appStartIdentifiesTheDeviceOnceAndReusesItsId() throws Exception {
		grantPermissions();
		start("PTA");
		AdDevice device = AdManager.getInstance(app).mDevice;
		assertEquals("EXAMPLE01", device.getPublisherId());
		String id = Settings.System.getString(app.getContentResolver(), "SmartAd DID");
		// The id is A, then ten capital letters, then the device model; reopening must read the
		// same value back from settings.
		assertTrue(id, id.matches("A[A-Z]{10}" + android.os.Build.MODEL));
		assertEquals(id, device.getDeviceId());
		assertEquals(id, openAgain().getDeviceId());
	}

	@Test
	public void missingOrEmptySlotIdFallsBackToJaldeza() throws Exception {
		grantPermissions();
		// Robolectric's mutable package info is what the SDK reads, so editing its meta-data
		// changes what the next open sees.
		Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData;
		metaData.putString("SlotID", "");
		assertEquals("JALDEZA", openAgain().getPublisherId());
		metaData.remove("SlotID");
		assertEquals("JALDEZA", openAgain().getPublisherId());
	}

	@Test
	public void noMetaDataOrAMissingPermissionFailsAndNothingIsRequested() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
		AdDevice device = AdDevice.getInstance(app);
		assertFalse(device.open());
		assertTrue(device.getPermissionInternet());
		assertFalse(device.getPermissionWriteSetting());

		grantPermissions();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData = null;
		assertFalse(device.open());
		// With the meta-data gone, starting the app must report an invalid device and add no ad
		// view.
		start("PTA");
		assertTrue(said("E:device info is invalid"));
		assertEquals(0, adView.getChildCount());
	}
}
