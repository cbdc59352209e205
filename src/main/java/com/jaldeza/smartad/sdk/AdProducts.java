/*
 * Describes one ad: its id, exposure in milliseconds, report flag, server message and two screen
 * lists, portrait and landscape, each screen being a URL and a height. The adType constructor
 * builds a local ad from HTML pages under the SDK asset folder, choosing files and heights by
 * type. The five-argument constructor sets only the scalar fields and leaves both lists empty for
 * addScreen to fill. Screens are read by index, and the same index in both lists is one screen in
 * its two orientations.
 */
package com.jaldeza.smartad.sdk;

import android.content.Context;
import android.view.ViewGroup;

import java.util.ArrayList;

public class AdProducts extends AdObject {
	
	protected String										mAdId;
	protected int											mExposure;
	protected ArrayList<AdScreen>	mPortList	= new ArrayList<AdScreen>();
	protected ArrayList<AdScreen>	mLandList	= new ArrayList<AdScreen>();
	protected boolean										mRequiredReport;
	protected String 									mServerMsg;

	protected final static String FILE_PREFIX = "file:///android_asset/sdk/";

	/**
	 * 15000 ms, the same length as the request loop's default interval.
	 */
	protected static int				DEF_EXPOSURE = 15 * 1000;
	
	public AdProducts(Context context) {
		super(context);
	}

	public AdProducts(Context context, String adType) {
		// The type is passed as the id, so a local ad's id is its type name, with 15 s exposure,
		// no report needed and message "success".
		this(context, adType, DEF_EXPOSURE, false, "success");
		
		if("PTA".equals(adType)){
			mPortList.add(new AdScreen(FILE_PREFIX + "pta_port.html", ViewGroup.LayoutParams.WRAP_CONTENT));
			mLandList.add(new AdScreen(FILE_PREFIX + "pta_land.html", ViewGroup.LayoutParams.WRAP_CONTENT));
		}else if("IMAGE".equals(adType)){
			mPortList.add(new AdScreen(FILE_PREFIX + "image_port.html", ViewGroup.LayoutParams.WRAP_CONTENT));
			mLandList.add(new AdScreen(FILE_PREFIX + "image_land.html", ViewGroup.LayoutParams.WRAP_CONTENT));
		}else if("ROLLI".equals(adType)) {
			// ROLLI is the only type with fixed heights (72 portrait, 50 landscape); FULL fills
			// the parent and the rest wrap their content.
			mPortList.add(new AdScreen(FILE_PREFIX + "rolli_port.html", AdManager.PORT_HEIGHT));
			mLandList.add(new AdScreen(FILE_PREFIX + "rolli_land.html", AdManager.LAND_HEIGHT));
		}else if("FULL".equals(adType)) {
			mPortList.add(new AdScreen(FILE_PREFIX + "full_port.html", ViewGroup.LayoutParams.FILL_PARENT));
			mLandList.add(new AdScreen(FILE_PREFIX + "full_land.html", ViewGroup.LayoutParams.FILL_PARENT));
		}else if("TE".equals(adType)) {
			// The T types have two screens each: a shared popup page first, then the type's own
			// page.
			mPortList.add(new AdScreen(FILE_PREFIX + "popup_port.html", ViewGroup.LayoutParams.WRAP_CONTENT));
			mPortList.add(new AdScreen(FILE_PREFIX + "te_port.html", ViewGroup.LayoutParams.WRAP_CONTENT));
			mLandList.add(new AdScreen(FILE_PREFIX + "popup_land.html", ViewGroup.LayoutParams.WRAP_CONTENT));
			mLandList.add(new AdScreen(FILE_PREFIX + "te_land.html", ViewGroup.LayoutParams.WRAP_CONTENT));
		}else if("TSE".equals(adType)) {
			mPortList.add(new AdScreen(FILE_PREFIX + "popup_port.html", ViewGroup.LayoutParams.WRAP_CONTENT));
			mPortList.add(new AdScreen(FILE_PREFIX + "tse_port.html", ViewGroup.LayoutParams.WRAP_CONTENT));
			mLandList.add(new AdScreen(FILE_PREFIX + "popup_land.html", ViewGroup.LayoutParams.WRAP_CONTENT));
			mLandList.add(new AdScreen(FILE_PREFIX + "tse_land.html", ViewGroup.LayoutParams.WRAP_CONTENT));
		}else if("TME".equals(adType)) {
			mPortList.add(new AdScreen(FILE_PREFIX + "popup_port.html", ViewGroup.LayoutParams.WRAP_CONTENT));
			mPortList.add(new AdScreen(FILE_PREFIX + "tme_port.html", ViewGroup.LayoutParams.WRAP_CONTENT));
			mLandList.add(new AdScreen(FILE_PREFIX + "popup_land.html", ViewGroup.LayoutParams.WRAP_CONTENT));
			mLandList.add(new AdScreen(FILE_PREFIX + "tme_land.html", ViewGroup.LayoutParams.WRAP_CONTENT));
		}else if("TMBE".equals(adType)) {
			mPortList.add(new AdScreen(FILE_PREFIX + "popup_port.html", ViewGroup.LayoutParams.WRAP_CONTENT));
			mPortList.add(new AdScreen(FILE_PREFIX + "tmbe_port.html", ViewGroup.LayoutParams.WRAP_CONTENT));
			mLandList.add(new AdScreen(FILE_PREFIX + "popup_land.html", ViewGroup.LayoutParams.WRAP_CONTENT));
			mLandList.add(new AdScreen(FILE_PREFIX + "tmbe_land.html", ViewGroup.LayoutParams.WRAP_CONTENT));
		}else{
			// Any other type builds its file names from the type, e.g. "VIDEO" gives
			// "VIDEO_port.html" and "VIDEO_land.html"; a null type gives "null_port.html" through
			// string concatenation.
			mPortList.add(new AdScreen(FILE_PREFIX + adType + "_port.html", ViewGroup.LayoutParams.WRAP_CONTENT));
			mLandList.add(new AdScreen(FILE_PREFIX + adType + "_land.html", ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	public AdProducts(Context context, String adId, int exposure, boolean required, String serverMessage) {
		super(context);
		mAdId			= adId;
		mExposure		= exposure;
		mRequiredReport	= required;
		mServerMsg		= serverMessage;
	}

	public static class AdScreen {
		protected String						mUrl;
		protected int								mHeight;
		
		public AdScreen(String url, int height) {
			mUrl = url;
			mHeight = height;
		}
		public String getUrl() {return mUrl;}
		public int	getHeight() {return mHeight;}
	}

	public String getAdId() {return mAdId;}
	void setAdId(String adId) {mAdId = adId;}
	
	public int getExposure() {return mExposure;}
	public void setExposure(int exposure) {mExposure = exposure;}

	/**
	 * Only the portrait list is counted; the constructors and addScreen keep both lists the same
	 * length.
	 */
	public int getAdScreenCount() {return mPortList.size();}
	
	/**
	 * A position outside the list makes ArrayList.get throw IndexOutOfBoundsException.
	 */
	public AdScreen getAdScreen(boolean isPortrait, int position) {
		return isPortrait ?
				mPortList.get(position):
				mLandList.get(position);
	}
	
	/**
	 * Returns a new two-element list, portrait first and landscape second.
	 */
	public ArrayList<AdScreen> getAdScreen(int position)  {
		ArrayList<AdScreen> list = new ArrayList<AdScreen>();
		
		list.add(mPortList.get(position));
		list.add(mLandList.get(position));
		
		return list;
	}

	/**
	 * The list field itself is returned, so changes made to it change this ad.
	 */
	public ArrayList<AdScreen> getPortAdScreen() {return mPortList;}
	public AdScreen getPortAdScreen(int position) {return mPortList.get(position);}

	public ArrayList<AdScreen> getLandAdScreen() {return mLandList;}
	public AdScreen getLandAdScreen(int position) {return mLandList.get(position);}
	
	/**
	 * Adding both screens together keeps the two lists the same length and their indexes aligned.
	 */
	public void addScreen(AdScreen port, AdScreen land) {
		mPortList.add(port);
		mLandList.add(land);
	}

	public void setReportRequired(boolean isRequired) {mRequiredReport   = isRequired;}
	public boolean isReportRequired() { return mRequiredReport;}
}
