/*
 * Shows one ad as a FrameLayout of stacked AdViewWeb pages, one per screen of the portrait or
 * landscape list chosen in open. Every page uses the same WebViewClient. It counts finished and
 * failed loads, and once all pages have reported it sends one exposure report and notifies the
 * listener. It also intercepts links: "touch" commands switch between the first two pages, asset
 * URLs start an app directly, and other links go through a hidden click-report WebView whose
 * redirect is then launched with startApplication. show and close slide the whole view in and out,
 * and each sends one Done callback per animation.
 */
package com.jaldeza.smartad.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

public class AdViewChild extends FrameLayout {

	/**
	 * Set once every child page has finished or failed, after which further load callbacks are
	 * ignored until a new instance is made.
	 */
	protected boolean mReportDone;
	/**
	 * Compared together with mPageFinishedCount against getChildCount to tell when all pages have
	 * reported.
	 */
	protected int mPageFailedCount;
	protected int mPageFinishedCount;
	
	/**
	 * Animation durations in milliseconds.
	 */
	static final int AD_CHANGE_T = 1000;
	static final int AD_POPUP_T = 1000;

	/**
	 * Picks top or bottom gravity for the pages and the direction of the pop-up animations; it is
	 * false unless something sets it, so the default is bottom.
	 */
	protected boolean mLaunchedTop;
	WebView mServerRd;	// 광고 클릭을 보고하기 위해 사용

	private static AdManager mAdManager;
	
	AnimationSet mLeftIn;
	AnimationSet mLeftOut;
	AnimationSet mTopPushUpIn;
	AnimationSet mTopPushUpOut;
	AnimationSet mBottomPushUpIn;
	AnimationSet mBottomPushUpOut;
	
	/**
	 * Told "done" or an error description once all pages have loaded or failed.
	 */
	protected AVCListener mListener;	// 광고 열기, 닫기 이벤트에 대한 리스너
	public AdViewChild(Context context) {
		this(context, null);
	}

	public AdViewChild(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(mAdManager==null){
			mAdManager = AdManager.getInstance(getContext());
		}
		
		// Each view builds its own six animation sets: horizontal ones move 500 px in from the
		// right and out to the left, vertical ones move 500 px from or to the top or bottom, and
		// the outgoing ones fade only to half alpha.
		if (mLeftIn==null){
			mLeftIn = new AnimationSet(false);
			mLeftIn.addAnimation(new AlphaAnimation(0, 1));
			mLeftIn.addAnimation(new TranslateAnimation(500, 0, 0, 0));
			mLeftIn.setDuration(AD_CHANGE_T);
			mLeftOut = new AnimationSet(false);
			mLeftOut.addAnimation(new AlphaAnimation(1, 0.5f));
			mLeftOut.addAnimation(new TranslateAnimation(0, -500, 0, 0));
			mLeftOut.setDuration(AD_CHANGE_T);
		
			mTopPushUpIn = new AnimationSet(false);
			mTopPushUpIn.addAnimation(new AlphaAnimation(0, 1));
			mTopPushUpIn.addAnimation(new TranslateAnimation(0, 0, -500, 0));
			mTopPushUpIn.setDuration(AD_POPUP_T);
			mTopPushUpOut = new AnimationSet(false);
			mTopPushUpOut.addAnimation(new AlphaAnimation(1, 0.5f));
			mTopPushUpOut.addAnimation(new TranslateAnimation(0, 0, 0, -500));
			mTopPushUpOut.setDuration(AD_POPUP_T);
			
			mBottomPushUpIn = new AnimationSet(false);
			mBottomPushUpIn.addAnimation(new AlphaAnimation(0, 1));
			mBottomPushUpIn.addAnimation(new TranslateAnimation(0, 0, 500, 0));
			mBottomPushUpIn.setDuration(AD_POPUP_T);
			mBottomPushUpOut = new AnimationSet(false);
			mBottomPushUpOut.addAnimation(new AlphaAnimation(1, 0.5f));
			mBottomPushUpOut.addAnimation(new TranslateAnimation(0, 0, 0, 500));
			mBottomPushUpOut.setDuration(AD_POPUP_T);
		}
		
		mPageFailedCount = 0;
		mPageFinishedCount = 0;

		mReportDone = false;
	}

	/**
	 * Needs mAdManager to be set, which the constructor does, and an ad with at least one screen
	 * for the chosen orientation; pages are added hidden and start loading at once.
	 */
	public void open(AdProducts ad, AVCListener listener){
    	ArrayList<AdProducts.AdScreen> list;
    	if(mAdManager.isPortMode()){
    		list = ad.getPortAdScreen();
    	}else{
    		list = ad.getLandAdScreen();
    	}
    	
    	// set listener
    	setListener(listener);
    	
    	// set background webView
    	int gravity;
    	if(mLaunchedTop){
    		gravity = Gravity.TOP| Gravity.CENTER_HORIZONTAL;
    	}else{
			gravity = Gravity.BOTTOM| Gravity.CENTER_HORIZONTAL;
    	}
    	// Child i holds screen i, at full screen width and the height sent by the server, and load
    	// results arrive through mWebViewClient.
    	for(int i=0; i<list.size(); i++){
	    	// background AdPopUpView
	    	AdViewWeb adWeb = new AdViewWeb(getContext());
	    	adWeb.setVisibility(View.GONE);
	    	adWeb.setBackgroundColor(Color.TRANSPARENT);
	    	adWeb.setLongClickable(false);
	    	addView(adWeb, i, new FrameLayout.LayoutParams(mAdManager.getScreenWidth(), list.get(i).mHeight, gravity));
	    	WebSettings webSettings = adWeb.getSettings();
	        webSettings.setJavaScriptEnabled(true);
	        webSettings.setSavePassword(false);
	        webSettings.setSaveFormData(false);
	        adWeb.setWebViewClient(mWebViewClient);
	        adWeb.loadUrl(list.get(i).mUrl);				        	
    	}
	}
	
	/**
	 * listener gets "done" once the slide-in ends; if there is no child page, the method logs and
	 * returns without animating or calling the listener.
	 */
	public void show(final AVCListener listener){
    	
		setVisibility(View.VISIBLE);
		// bring front
		
		View child = getChildAt(0);
		if(child==null){
			AdObject.etrace("popup view is null");
			return;
		}
		child.bringToFront();
		child.setVisibility(View.VISIBLE);
		// anim
		leftInDone = false;
		mLeftIn.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationEnd(Animation animation) {
				// The flag is checked before and after the work so that a repeated end callback
				// cannot call the listener twice.
				if(leftInDone)
					return;
				
				clearAnimation();
				
				// Long clicks are enabled on the pages only after the slide-in ends.
				for(int i=0; i<getChildCount(); i++) {
					View adView = getChildAt(i);
			    	adView.setLongClickable(true);
				}
				if(!leftInDone){
					leftInDone = true;
					listener.Done("done");
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation) {}
		});
		startAnimation(mLeftIn);
	}	
	
	
	/**
	 * The view is hidden first, then the slide-out runs, and listener gets "done" once when it
	 * ends.
	 */
	public void close(final AVCListener listener){
		// anim
        setVisibility(View.GONE);
		leftOutDone = false;
		mLeftOut.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationEnd(Animation animation) {
				if(leftOutDone)
					return;
				leftOutDone = true;
				listener.Done("done");
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation) {}
		});
		startAnimation(mLeftOut);
	}	
	boolean leftInDone;
	boolean leftOutDone;

	protected interface AVCListener {
	    void Done(String reply);
	}

	public void setListener(AVCListener listener) {
		this.mListener = listener;
	}	

	
	
	/**
	 * Shared by every page: it turns link clicks into actions and counts page loads for the
	 * exposure report.
	 */
	protected WebViewClient mWebViewClient = new WebViewClient(){
	    /**
	     * url에 "?" 이하로 parsing한다. 
	     * @param url
	     * @return
	     */
        Uri parseWebClickUri(String url){
			int pos = url.indexOf("?")+1;
	        char[] cs = url.toCharArray();
	        url = "";
	        for(int i=pos; i<cs.length; i++){
	        	url = url + cs[i];
	        }
	        return Uri.parse(url);
        }
		// Always returns true, so a page never navigates itself; long click is switched off and
		// turned back on only for "touch ...none".
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
		     view.setLongClickable(false);
		     Uri uri = parseWebClickUri(url);
		     if(uri.getScheme()==null){
		    	 AdObject.etrace("invalide action url : "+uri.toString());
		    	 return true;
		     }
		     if(uri.getScheme().equals("touch")){
		    	 // The suffix tests use the full original URL, not the parsed URI.
		    	 if(url.endsWith("none")){
		    		 view.setLongClickable(true);
		    		 return true;
		    	 }
		    	 if(url.endsWith("close")){
		    		 ((Activity)getContext()).finish();
		    		 return true;
		    	 }
		    	if(url.endsWith("next")){
		    		showPopupView();
		    		return true;
		    	}
		    	if(url.endsWith("hide")){
		    		hidePopUpView();
		    		return true;
		    	}
		    	return true;
		     }else if(url.startsWith("file:///android_asset/sdk/")){
		    	 hidePopUpView();
		    	 startApplication(uri.toString());
	             mAdManager.requestFreshAd();
                 return true;
		     }

		     // The report WebView is created on first use and removed again by mWVCClickToEvent
		     // after its redirect or an error.
		     if(mServerRd==null){
		    	 mServerRd = new WebView(getContext());
		    	 WebSettings webSettings = mServerRd.getSettings();
		    	 webSettings.setJavaScriptEnabled(true);
		    	 mServerRd.setWebViewClient(mWVCClickToEvent);
		    	 FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(0, 0);
		    	 // Inserted one place before the last child, at zero size.
		    	 addView(mServerRd, getChildCount()-1, param);
		     }
		     
		     // The view's tag must hold the AdProducts; every '&' in the target becomes '^' so the
		     // target travels as the single c value.
		     String rdurl = mAdManager.getAdServer().getClickUrl(((AdProducts)getTag()).getAdId(), uri.toString().replace("&", "^"));
		     mServerRd.setVisibility(View.INVISIBLE);
             mServerRd.loadUrl(rdurl);
		     return true;
		}

	  public void onPageStarted(WebView view, String url, Bitmap favicon) {
		
	  }

	  // With 3 pages, the third load that ends, finished or failed, triggers the report; only if
	  // none failed is the exposure reported and "done" sent, otherwise the listener gets "page
	  // failed".
	  public void onPageFinished(WebView view, String url) {
		  // 모든 광고 페이지의 로딩이 끝나면 노출을 보고한다
		  if(mReportDone) return;
		  mPageFinishedCount++;
		  if((mPageFinishedCount+mPageFailedCount)==getChildCount() && mListener!=null){
			  if(mPageFailedCount==0){
	    		 // 광고창이 열렸다.
	             mAdManager.reportAd();
	        	 mListener.Done("done");
			  }else{
				  mListener.Done("page failed");
			  }
			  mReportDone = true;
		  }
	  }
	  
	  public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
		  if(mReportDone) return;
		  mPageFailedCount++;
		  // The error description is passed on only when this failure is the last page to report.
		  if((mPageFinishedCount+mPageFailedCount)==getChildCount() && mListener!=null){
			  mListener.Done(description);
			  mReportDone = true;
			  AdObject.etrace("onReceivedError "+failingUrl+","+description);
		  }
	  }
	};


    // BgOn 버튼 클릭
    // 버튼클릭으로 AdPopupView를 show한다.
    void showPopupView(){
    	// anim
        View popupV = getChildAt(0);
        // The pop-up is child 0 and the active page is child 1; bringToFront moves a child to the
        // end of the list, so these indices change after each call.
        if(popupV==null){
            AdObject.etrace("popup view is null");
            return;
        }
		AnimationSet anim;
		if(mLaunchedTop){
			anim = mTopPushUpIn;
		}else{
    		anim = mBottomPushUpIn;
		}
    	// anim start
        // 이 함수에 의해 광고 이미지 갱신은 일시 중지한다.
        mAdManager.suspendFreshAd(true);
    	// BgOn 수치를 1 증가한다
    	mAdManager.reportAd2();
        // Automatic ad refresh is suspended and a background exposure is reported before the
        // pop-up slides in.
        popupV.setVisibility(View.VISIBLE);
        popupV.startAnimation(anim);
        popupV.bringToFront();
    }
    
	// BgOff 버튼 클릭
    // 버튼클릭으로 AdPopupView를 hide한다.
    void hidePopUpView(){
    	// bring front
        View activeV = getChildAt(1);
        if(activeV==null){
            AdObject.etrace("activeV is null");
            return;
        }
		// Does nothing unless the active page is visible, so repeated hides are ignored.
		if(activeV.getVisibility()!=View.VISIBLE)
	    	return;
    	// anim
		AnimationSet anim;
		if(mLaunchedTop){
			anim = mTopPushUpOut;
		}else{
			anim = mBottomPushUpOut;
		}
		anim.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationEnd(Animation animation) {
		        // Once the slide-out ends, child 0 is moved to the front, the active page is
		        // hidden, and refreshing starts again.
		        getChildAt(0).bringToFront();
				activeV.setVisibility(View.GONE);
				// 광고 열림 정기 갱신을 다시 시작한다.
		        mAdManager.suspendFreshAd(false);
	             mAdManager.requestFreshAd();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation) {}
		});
		activeV.startAnimation(anim);
    }
    

	
	/**
	 * Used only by the click-report WebView: the first redirect it gets from the click server is
	 * taken as the real target and launched.
	 */
	protected WebViewClient mWVCClickToEvent = new WebViewClient(){
		public boolean shouldOverrideUrlLoading(WebView view, String url){
	        hidePopUpView();
	        startApplication(url);
	        removeView(mServerRd);
	        mServerRd = null;
             mAdManager.requestFreshAd();
			return true;
		}
		
		public void onPageStarted(WebView view, String url, Bitmap favicon){
		}

		public void onPageFinished(WebView view, String url) {
		}
	    
		// On a failed click report the pop-up is still hidden and refreshing starts again, but
		// nothing is launched.
		public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
			AdObject.etrace("clcik ad onReceivedError : "+description+" "+failingUrl);
	        hidePopUpView();
	        removeView(mServerRd);
	        mServerRd = null;
             mAdManager.requestFreshAd();
		}

	    public void onLoadResource (WebView view, String url) { 
	   }
	};	

	
    /**
     * The action is first URL-decoded as EUC-KR; if that charset is not supported, the raw string
     * is used.
     */
    void startApplication(String action){
        try {
        	action = URLDecoder.decode(action, "EUC-KR");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            Intent i = null;
           	if(action.startsWith("tel://")){
           		String[] tel = action.split("://");
           		if(2>tel.length){
           			AdObject.etrace("unrecognized syntax : "+action);
           			return;
           		}
                i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel[1]));
            }else if(action.startsWith("map://")){
           		String[] geo = action.split("://");
           		if(2>geo.length){
           			AdObject.etrace("unrecognized syntax : "+action);
           			return;
           		}
                i = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + geo[1]));
            }else{
           		// Any other action must contain "://" and is opened unchanged with ACTION_VIEW.
           		String[] http = action.split("://");
           		if(2>http.length){
           			AdObject.etrace("unrecognized syntax : "+action);
           			return;
           		}
                i = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
            }

            // 새 태스크로 실행하고, 필요하면 태스크를 초기화한다.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            ((Activity)getContext()).startActivity(i);
        }catch (ActivityNotFoundException e){
            Toast.makeText(getContext(), "Activity를 찾을 수 없습니다.", Toast.LENGTH_LONG).show();
        }catch (SecurityException e){
            Toast.makeText(getContext(), "Application이 Permission을 가지고 있지 않습니다.", Toast.LENGTH_LONG).show();
        }
    }

}
