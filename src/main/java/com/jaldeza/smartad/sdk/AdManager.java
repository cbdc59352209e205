/*
 * Runs one ad rotation shared by all registered SmartAdView objects. addView registers a view and
 * starts a single RequestAd thread. That thread fetches ads from AdServer, keeps one ad
 * prefetched, pushes each shown ad to every view's listener, and waits out the ad's exposure in
 * one-second steps. requestFreshAd cuts that wait short and suspendFreshAd pauses fetching for a
 * number of seconds. The thread ends itself after about 15 seconds without views, while reportAd
 * and reportAd2 each send at most one report per shown ad on short-lived threads, guarded by flags
 * the loop resets on each pass.
 */
package com.jaldeza.smartad.sdk;

import android.content.Context;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.ArrayList;

public class AdManager extends AdObject {

	// loop interval
	public static final long	REQUEST_AD_INTERVAL_DEFAULT = 15 * 1000;
	
	// ads image height
	public static final int PORT_HEIGHT	= 72;
	/**
	 * Used only as the fixed screen heights of ROLLI ads.
	 */
	public static final int LAND_HEIGHT	= 50;
	
	// initial screen orientation
	public static final int ROTATION_0 = 0;

	// sdk version
	public static final String ANDROID_SDK = "9";

	// ads image width
	public static final int AD_LAND_SIZE = 854;
	
	// request ad mode
	public static final int VIEW_FULL = 0;
	public static final int VIEW_IDLE = 1;
	
	private static AdManager mSelf	= null;
	/**
	 * Replaced by startRequestAd before any thread reads it, with "online_idle" used for a null or
	 * empty type.
	 */
	private String			mAdType = "online_idle";
	private Thread 			mThRequest	= null;
	private Thread			mThReport	= null;
	private Thread			mThReport2	= null;
	/**
	 * mCurrentAd is the ad on show, null between passes; mReadyAd is the next ad, fetched in
	 * advance.
	 */
	private AdProducts		mCurrentAd	= null;
	private AdProducts		mReadyAd	= null;
	private boolean			mCurrentAdReported  = false;
	private boolean			mCurrentAdReported2	= false;
	/**
	 * Volatile because requestFreshAd sets it from another thread and the loop polls it after
	 * every one-second sleep.
	 */
	private volatile boolean	mRequestFreshAd	= false;
	private boolean			mSuspendFreshAd	= false;
	/**
	 * Seconds left in a suspension, decremented once per suspended pass.
	 */
	private int				mSuspendLoopCnt;
	private ArrayList<SmartAdView> mViewList = new ArrayList<SmartAdView>();

	protected AdServer		mServer;
	protected AdDevice		mDevice;

	private static Display	mDisplay = null;

	AdManager(Context context) {
		super(context);
		mSelf = null;
		mThRequest	= null;
		mCurrentAd	= null;
		mThReport	= null;
		mThReport2	= null;
		mReadyAd	= null;
		mCurrentAdReported  = false;
		mCurrentAdReported2	= false;
		mRequestFreshAd	= false;
		mSuspendFreshAd	= false;
		mAdType = "";
		
		mDevice = AdDevice.getInstance(getContext());
		// A failed open leaves mDevice or mServer null, after which starting and reporting return
		// early with an error log.
		if(!mDevice.open()) mDevice = null;
		
		mServer = AdServer.getInstance(getContext());
		if(!mServer.open()) mServer = null;
		
	}
	
	protected static AdManager getInstance(Context context) {
		if(mSelf != null) return mSelf;
		
		itrace("**** SmartAd has been started : [ " + ANDROID_SDK + " ] ****");
		mSelf = new AdManager(context);
		return mSelf;
	}
	
	protected AdServer getAdServer() {
		return mServer;
	}
	
	protected AdProducts getCurrentAd() {
		return mCurrentAd;
	}

	/**
	 * Under the list lock a duplicate view is ignored, and a new view at once receives the ad on
	 * show, if any.
	 */
	protected void addView(SmartAdView v, String adType) {
		synchronized(mViewList) {
			if(mViewList.contains(v)) return;

			if(mCurrentAd != null) {
				v.getAdListener().onReceiveAd(mCurrentAd);
			}
			
			// Adding a view cancels any suspension.
			mSuspendFreshAd = false;
			mViewList.add(v);
		}
		
		// With the loop already running, the new view is picked up on its next pass and adType is
		// ignored.
		if(mThRequest != null) return;
		
		startRequestAd(adType);
	}
	
	protected void removeView(SmartAdView v) {
		synchronized(mViewList) {
			mViewList.remove(v);
		}
		
		// The running thread is not stopped here; it ends itself once the list stays empty for its
		// 15 one-second waits.
		stopRequestAd();
	}
	
	protected void startRequestAd(String adType) {
		
		if(mThRequest != null) return;
		
		if(mDevice == null) {
			etrace("device info is invalid");
			return;
		}
		
		if(mServer == null) {
			etrace("server info is invalid");
			return;
		}
		
		if(adType != null && !"".equals(adType)){
			mAdType = adType;
		}else{
			mAdType = "online_idle";
		}
		
		// mThRequest is set before the thread starts and cleared by the thread on exit, so
		// non-null means a loop is alive.
		mThRequest = new Thread(new RequestAd());
		mThRequest.start();
	}
	
	protected void stopRequestAd() {

		if(mThRequest == null) return;
		
		if(mDevice == null) {
			etrace("device info is invalid");
			return;
		}
		
		if(mServer == null) {
			etrace("server info is invalid");
			return;
		}
	}

	protected void resetCurrentAd() {
		mCurrentAd = null;
	}
	/**
	 * Listeners run while the list lock is held, so addView and removeView block until every
	 * listener has run; a null ad is passed on as is.
	 */
	protected void notifyViews(AdProducts adProducts) {

		synchronized (mViewList) {
			for(int i=0; i<mViewList.size(); i++) {

				SmartAdView v = mViewList.get(i);
				v.getAdListener().onReceiveAd(adProducts);
			}
		}
	}
	
	protected long getMax(long v1, long v2) {
		return (v1 > v2)?v1:v2;
	}
	// request the commercial advertisements in a loop
	protected class RequestAd implements Runnable {
		/**
		 * Each pass resets the report and fresh-ad flags. With no views it waits up to 15
		 * one-second waits for one, which release the view list to addView. If none appears,
		 * it clears both ads and ends the thread.
		 * Otherwise it either counts down a suspension or shows an ad.
		 */
		public void run() {
			long passStart, lastPassStart = 0, waitTime = 0;
			while(true) {
				if(0 != lastPassStart) dtrace("request ad : " + (System.currentTimeMillis() - lastPassStart) + "ms");
				else dtrace("request ad : First");
				
				passStart= System.currentTimeMillis();
				
				waitTime = REQUEST_AD_INTERVAL_DEFAULT;
				
				// Resetting these lets each newly shown ad be reported once, and stops an old
				// fresh-ad request from cutting the next wait short.
				mRequestFreshAd	 = false;
				mCurrentAdReported2	 = false;
				mCurrentAdReported = false;
				
				synchronized (mViewList) {
					if(mViewList.size() == 0) {
						for(int i=0; i<15;i++) {
							// wait releases the lock, so addView can run; nothing calls notify, so
							// each wait times out and the size is rechecked every second.
							try { mViewList.wait(1000);} catch (InterruptedException e) { e.printStackTrace(); }
							if(mViewList.size() >0)	break;
						}
						
						mSuspendFreshAd = false;
						
						if(mViewList.size() == 0) {
							mCurrentAd = null;
							mReadyAd = null;
							// Clearing this lets the next addView start a new loop.
							mThRequest = null;
							itrace("**** SmartAd has been ended : [ " + ANDROID_SDK + " ] ****");
							return;
						}
					}					
				}
				
				// While suspended nothing is fetched or shown; after suspendFreshAd(true) the
				// count is 30, so about 30 one-second passes go by before fetching resumes.
				if(mSuspendFreshAd) {
					try { Thread.sleep(1000);} catch (InterruptedException e) { e.printStackTrace(); }
					mSuspendLoopCnt --;
					if(mSuspendLoopCnt <= 0)
						mSuspendFreshAd = false;
				}else{
					if(mReadyAd == null) {
						// Reached on the first pass, or when the previous prefetch returned null.
						mCurrentAd = mServer.getAdProducts(mAdType);
						if(mCurrentAd == null) {
							notifyViews(mCurrentAd);
							// Waits out what remains of the 15-second interval before trying
							// again.
							waitTime = REQUEST_AD_INTERVAL_DEFAULT - (System.currentTimeMillis() - passStart);
			
						}else {
							notifyViews(mCurrentAd);
							// Prefetching lets the following pass show the next ad without
							// fetching first.
							mReadyAd = mServer.getAdProducts(mAdType);
							// Exposure minus time spent so far; e.g. 15000 ms exposure and a 2300
							// ms fetch give 12700.
							waitTime = mCurrentAd.getExposure() - (System.currentTimeMillis() - passStart);
						}

					}else {
						mCurrentAd = mReadyAd;
						notifyViews(mCurrentAd);
						mReadyAd = mServer.getAdProducts(mAdType);
						waitTime = mCurrentAd.getExposure() - (System.currentTimeMillis() - passStart);
					}

					// Runs waitTime/1000 + 1 sleeps: 12700 gives 13, -500 gives 1 and -1500 gives
					// none, because the division truncates toward zero.
					for(int i=0; i<(int)(waitTime/1000)+1;i++) {
						try {
							Thread.sleep(1000);
							// The flag is checked only after each sleep, so a fresh-ad request
							// takes effect within about a second.
							if(mRequestFreshAd) {
								dtrace("stop the request thread");
								break;
							}
						} catch (InterruptedException e) { e.printStackTrace(); }
					}
	
					// With no ad on show between passes, reportAd and reportAd2 return early until
					// the next ad appears.
					mCurrentAd = null;
				}
				lastPassStart = passStart;
			}
		}
	}
	
	// report the commercial advertisements with the thread
	protected void reportAd() {
		// The flag is set only once the report thread has called the server; until then repeat
		// calls are held back by the mThReport check.
		if(mCurrentAdReported == true)	return;
		
		if(mCurrentAd == null) {
			etrace("current ad is null");
			return;
		}
		
		if(mThReport != null) return;

		if(mDevice == null) {
			etrace("device info is invalid");
			return;
		}
		
		if(mServer == null) {
			etrace("server info is invalid");
			return;
		}
		
		mThReport = new Thread(new ReportAd());
		mThReport.start();

	}
	
	protected class ReportAd implements Runnable {

		public void run() {
			// Copied to a local because the loop may set mCurrentAd to null while this thread
			// runs.
			AdProducts ad = mCurrentAd;
			if (ad != null && mCurrentAdReported == false) {
				mServer.reportAd(ad.getAdId());
				mCurrentAdReported = true;
			}
			// Clearing the thread field allows the next report to start.
			mThReport = null;
		}
	}

	// report the commercial advertisements with the thread
	protected void reportAd2() {
		// Same guards as reportAd, using the second set of flag and thread fields.
		if(mCurrentAdReported2 == true)	return;
		
		if(mCurrentAd == null) {
			etrace("current ad is null");
			return;
		}
		
		// it could be request by multiple thread
		if(mThReport2 != null) {
			dtrace("current ad2 is reporting...");
			return;
		}

		if(mDevice == null) {
			etrace("device info is invalid");
			return;
		}
		
		if(mServer == null) {
			etrace("server info is invalid");
			return;
		}
		
		mThReport2 = new Thread(new ReportAd2());
		mThReport2.start();

	}
	
	protected class ReportAd2 implements Runnable {

		public void run() {
			AdProducts ad = mCurrentAd;
			if (ad != null && mCurrentAdReported2 == false) {
				mServer.reportAd2(ad.getAdId());
				mCurrentAdReported2 = true;
			}else{
				// Reached when the ad was taken away or already reported between the call and this
				// thread running.
				etrace("invalid report ad2 state");
			}
			mThReport2 = null;
		}
	}


	protected void requestFreshAd() {
		// The loop then leaves its current wait and moves to the prefetched ad within about a
		// second.
		mRequestFreshAd = true;
	}
	
	protected void suspendFreshAd(boolean onOff) {
		mSuspendFreshAd = onOff;
		// The count is reset to 15000 / 1000 * 2 = 30 even when onOff is false.
		mSuspendLoopCnt = (int) (AdManager.REQUEST_AD_INTERVAL_DEFAULT /1000 *2);
	}

	// portrait when the orientation is ROTATION_0
	public boolean isPortMode() {
		// Only rotation 0 counts as portrait; rotation 180 returns false.
		if(getOrientation() == ROTATION_0)	return true;
		else return false;
	}

	public int getOrientation() {
		if(mDisplay == null) {
			// The display is cached in a static field on first use and shared by all three
			// helpers.
			mDisplay = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		}

		return mDisplay.getOrientation();
	}

	public int getScreenWidth() {
		
		if(mDisplay == null) {
			mDisplay = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		}

		// In rotation 90 or 270 the width is fixed at AD_LAND_SIZE (854). getScreenHeight does the
		// same in rotation 0 or 180.
		if((Surface.ROTATION_90 == getOrientation()) || (Surface.ROTATION_270 == getOrientation())) return AD_LAND_SIZE;
		else return mDisplay.getWidth();
	}
	
	public int getScreenHeight() {
		
		if(mDisplay == null) {
			mDisplay = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		}
		// Height counterpart of getScreenWidth: fixed in rotations 0 and 180, real height
		// otherwise.
		if((ROTATION_0 == getOrientation()) || (Surface.ROTATION_180 == getOrientation())) return AD_LAND_SIZE;
		else return mDisplay.getHeight();
	}
	
}
