/*
 * Gathers, once per process, the host app's publisher id, whether it holds the INTERNET and
 * WRITE_SETTINGS permissions, and a device id kept in system settings. getInstance only creates
 * the shared object; open must be called before the getters mean anything, and it runs its steps
 * in a fixed order: manifest publisher id, then permissions, then device id. The order matters
 * because initDeviceId reads the write-settings flag that initPermissions sets. open returns false
 * when any step throws or no device id results.
 */
package com.jaldeza.smartad.sdk;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.Random;

/**
 * The device information which includes publisher id, device id and permissions.
 *
 */
public class AdDevice extends AdObject {

	/**
	 * These stay null or false until open runs, and keep whatever was set before a failing step.
	 */
	protected String mPublisherId;
	protected String mDeviceId;
	protected boolean mPermissionInternet;
	protected boolean mPermissionWriteSetting;

	/**
	 * Settings.System key under which the device id is stored, so later runs read back the same id
	 * instead of making a new one.
	 */
	protected final String SYS_DEVICE_ID = "SmartAd DID";
	
	static AdDevice mSelf = null;
	
	/**
	 * Later calls return the first instance and ignore their context; the instance is not opened
	 * here.
	 */
	public static AdDevice getInstance(Context context) {
		if(mSelf != null) return mSelf;
		
		mSelf = new AdDevice(context);
		return mSelf;
	}
	
	private AdDevice(Context context) {
		super(context);
	}
	
	boolean open() {
		
		try {
			PackageManager pm = getContext().getPackageManager();
			
			// initialize publisher id
			mPublisherId = initPublisherId(pm);
			
			// initialize permissions
			initPermissions();
			
			// initialize device id
			mDeviceId = initDeviceId();
			// initDeviceId yields null when no id is stored and none may be written, or when the
			// final settings read finds nothing.
			if(mDeviceId == null) {
				etrace("It's failed to setup device id");
				return false;
			}
			
		} catch (Exception e) {
			// Missing meta-data and either missing permission arrive here as exceptions, so open
			// reports false instead of throwing.
			etrace(e.getMessage(), e);
			return false;
		}
		
		return true;
	}
	
	public String getPublisherId() {
		return mPublisherId;
	}

	public String getDeviceId() {
		return mDeviceId;
	}
	
	public boolean getPermissionInternet() {
		return mPermissionInternet;
	}

	public boolean getPermissionWriteSetting() {
		return mPermissionWriteSetting;
	}

	// reads the "SlotID" meta-data from the manifest
	String initPublisherId(PackageManager pm) throws Exception {
		
		// Throws when the manifest has no meta-data at all. A missing or empty SlotID instead
		// falls back to "JALDEZA", which receives no commercial ads.
		ApplicationInfo appInfo = pm.getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
		
		// metaData is null when the manifest declares no meta-data entries, which leads to the
		// exception below.
		if(appInfo != null && appInfo.metaData != null) {
			
			String publisher_id = appInfo.metaData.getString("SlotID");
			
			if(publisher_id == null || "".equalsIgnoreCase(publisher_id)) {
				
				itrace("The SlotID dosen't found in manifest file, please check it");
				
				publisher_id = "JALDEZA";
				
			}else{
				
				if(publisher_id.equals("JALDEZA"))
					itrace("The SlotID is the JALDEZA means you are receiving no commercial ads");
				else
					itrace("Please identify the SlotID is [ " + publisher_id + " ]");
					
				
			}
			
			return publisher_id;
			
		}else{
			throw new Exception("The metadata is required for adView");
		}
	}
	
	void initPermissions() throws Exception {
		// INTERNET is checked first, so without it WRITE_SETTINGS is never checked and both flags
		// stay false; with INTERNET but no WRITE_SETTINGS, the internet flag is already true when
		// the exception is thrown.
		if( getContext().checkCallingOrSelfPermission(android.Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED) {
			mPermissionInternet = true;
			
			if( getContext().checkCallingOrSelfPermission(android.Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
				mPermissionWriteSetting = true;
			}else{
				throw new Exception("It is require \"android.permission.WRITE_SETTINGS\" identifying smartAd device id");
			}
		}else{
			throw new Exception("It is require \"android.permission.INTERNET\" getting new Ad ");
		}
	}
	
	/**
	 * Builds "MODEL.DEVICE.<64 random letters>", with "emulator" for an empty model or device; for
	 * model "X1" and device "x1dev" the result starts "X1.x1dev." and is 9 + 64 = 73 characters
	 * long.
	 */
	String generateDeviceId() {
		
		StringBuffer	stringBuffer = new StringBuffer();
		
		// The model name
		if(android.os.Build.MODEL.length() > 0) {
			stringBuffer.append(android.os.Build.MODEL);
		}else{
			stringBuffer.append("emulator");
		}
				
		// The device name
		stringBuffer.append(".");
		if(android.os.Build.DEVICE.length() > 0) {
			stringBuffer.append(android.os.Build.DEVICE);
		}else{
			stringBuffer.append("emulator");
		}
	
		// The key of device
		stringBuffer.append("." + getRandom(64));	
		
		return stringBuffer.toString();
	}
	
	String initDeviceId() {
		ContentResolver cr = getContext().getContentResolver();
		StringBuffer	stringBuffer = new StringBuffer();
		String			deviceKey = "";
	
		// device initialization
		try {
			deviceKey = Settings.System.getString(cr, SYS_DEVICE_ID);
			// A stored non-empty id is reused as is; only an absent or empty value causes a new
			// one to be written.
			if(deviceKey == null || "".equals(deviceKey)) {
				
				if(getPermissionWriteSetting()) {
					
					// "A" + the random letters + the model of device
					stringBuffer.append("A");
					// For example "A" + 10 random letters + model "X1" gives a 13-character id
					// such as "AQWERTYUIOPX1".
					stringBuffer.append(getRandom(10));
					if(android.os.Build.MODEL.length() > 0) {
						stringBuffer.append(android.os.Build.MODEL);
					}else{
						stringBuffer.append("emulator");
					}
					
					Settings.System.putString(cr, SYS_DEVICE_ID, stringBuffer.toString());
				}else{
					etrace("It is require \"android.permission.WRITE_SETTINGS\" absolutely ", null);
					return null;
				}
			}
		}catch(Exception e) {
			// The error is only logged, and control falls through to the read below.
			etrace(e.toString(), e);
		}

		// Reading the setting back returns the stored value on every path; if the write did not
		// take effect, this is null and open fails.
		return Settings.System.getString(cr,  SYS_DEVICE_ID);
		
	}
	
	/**
	 * Each character is drawn uniformly from the 26 uppercase letters using a new Random; size 0
	 * or less gives an empty string.
	 */
	public static String getRandom(int size) {
		StringBuffer retStr = new StringBuffer();
		Random random = new Random();
		String[] src = "A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z".split(",");
		
		for(int i=0; i<size; i++) {
			retStr.append(src [random.nextInt(src.length)]);
		}
		
		return retStr.toString();
	}


}
