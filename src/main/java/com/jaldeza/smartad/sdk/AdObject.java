/*
 * Gives every SDK object a shared application context and logging helpers. The context is static
 * and set by the first AdObject constructed, so later objects ignore their own context. The trace
 * helpers log under the "SmartAd" tag when that level is loggable, and all but vtrace and wtrace
 * also pass the message, prefixed by its level letter, to one static listener.
 */
package com.jaldeza.smartad.sdk;

import android.content.Context;
import android.util.Log;

public class AdObject {

	protected static Context mContext = null;
	protected static String  TAG = "SmartAd";
	protected static SmartAdView.AdViewListener mListener = null;
	
	AdObject(Context context) {
		if(mContext != null) return;
		
		mContext = context;
	}
	
	protected Context	getContext() {return mContext;}

	protected static void vtrace(String msg) {
		if(Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, msg);
		}
	}

	protected static void dtrace(String msg) { 
		if(Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, msg);
		}
		// The listener gets the message even when the log level is disabled.
		if(mListener != null) mListener.onMessage("D:"+msg);
		
	}

	protected static void itrace(String msg) {
		if(Log.isLoggable(TAG, Log.INFO)) {
			Log.i(TAG, msg);
		}
		if(mListener!= null) mListener.onMessage("I:"+msg);
	}

	protected static void wtrace(String msg) {
		if(Log.isLoggable(TAG, Log.WARN)){
			Log.w(TAG, msg);
		}
	}

	protected static void etrace(String msg) {
		if(Log.isLoggable(TAG, Log.ERROR)){
			Log.e(TAG, msg);
		}
		if(mListener!= null) mListener.onMessage("E:"+msg);
	}
	
	protected static void etrace(String msg, Exception e) {
		if(Log.isLoggable(TAG, Log.ERROR)){
			Log.e(TAG, msg);
			e.printStackTrace();
		}
		// The listener gets the exception's text instead of msg.
		if(mListener!= null) mListener.onMessage("E:"+e.toString());
	}
	
	/**
	 * One static listener serves all objects, so each call replaces the last one.
	 */
	void setAdViewListener(SmartAdView.AdViewListener listener) {mListener = listener;}
}
