/*
 * Hosts ad content inside a FrameLayout: it first shows a bundled placeholder image, then swaps in
 * ad pages as they arrive. Each view registers with the AdManager singleton when its window
 * becomes visible and unregisters when hidden or detached. Ads delivered through the listener from
 * getAdListener are posted to the handler and passed to updateAd. updateAd either closes the
 * current ad or builds a new AdViewChild at child index 0, beneath the one on show. Once the new
 * child finishes opening, showAdView closes and removes the older child at index 1 and reveals the
 * new one.
 */
package com.jaldeza.smartad.sdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.io.InputStream;

/**
 * Main ad placement view.
 */
public class SmartAdView extends FrameLayout {
    
	public static final String TAG = "SmartAd";

    // 0: full screen, 1: banner
    private static int mViewMode = AdManager.VIEW_FULL;
    
    private boolean mLaunchedTop;
    
    protected AdListener mAdListener;
    protected AdManager mAdManager;
    protected String mAdType;
        
    /**
     * Created with no arguments, so it is bound to the looper of the thread that constructs the
     * view.
     */
    private Handler mHandler = new Handler();

    protected interface AdListener {
        public void onReceiveAd(AdProducts ad);
    }
    
    public static interface AdViewListener
    {
        public void onMessage(String command);
    }
		
	/**
	 * Static: setting a listener on one view replaces it for all views.
	 */
	protected static AdViewListener mListener;
    
   
	public SmartAdView(Context context) {
        this(context, null);
    }

    public SmartAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
        // Must run after init because it reads mAdManager and the view mode that init sets.
        loadDefaultImage();
    }
    
    public void onStart(String adType)
    {
    	mAdType = adType;
    }
    
    public void onStop()
    {
    }
    
    @Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
    	super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    protected void onWindowVisibilityChanged(final int visibility) {
    	super.onWindowVisibilityChanged(visibility);
    	
        switch (visibility) {
        case View.VISIBLE:
        	// Registers under the type last given to onStart, which is null if onStart was never
        	// called.
        	mAdManager.addView(this, mAdType);   
            break;
        case View.INVISIBLE:
        	mAdManager.removeView(this);
            break;
        case View.GONE:
        	mAdManager.removeView(this);
        	// GONE also drops every child, unlike INVISIBLE, which leaves the current ad in place.
        	removeAllViews();
            break;
        }
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
    
    @Override
    protected void onDetachedFromWindow() {
    	
        super.onDetachedFromWindow();
    
        mAdManager.removeView(this);
    }
    
    protected AdListener getAdListener() {
        if (mAdListener != null)
            return mAdListener;
        
        // Built once and reused. Each ad is re-posted so that updateAd and its view changes run on
        // the handler's thread rather than the caller's.
        mAdListener = new AdListener() {
            
            @Override
            public void onReceiveAd(final AdProducts ad) {
            	
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateAd(ad);
                    }
                });
            }
        };
        return mAdListener;
    }
	
    private void init(Context context, AttributeSet attrs)
    {
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
  
        // load xml attribute...
        String pkgName = context.getPackageName();
        String namespace = "http://schemas.android.com/apk/res/"+pkgName;
        String vm = null;
        if (attrs!= null)
        {
        	vm = attrs.getAttributeValue(namespace, "view_mode");
        }
        if(vm == null || "".equalsIgnoreCase(vm))
        {
        	vm = "bottom";
        }

        // full fills the screen. top and anything else (bottom by default) are banner modes that
        // differ only in whether the placeholder sits at the top or the bottom.
        if("full".equalsIgnoreCase(vm)) {
       		setViewMode(AdManager.VIEW_FULL);
        } else if("top".equalsIgnoreCase(vm)) {
        	setViewMode(AdManager.VIEW_IDLE);
        	mLaunchedTop = true;
        } else {
        	setViewMode(AdManager.VIEW_IDLE);
        	mLaunchedTop = false;
        }
        
        if(mAdManager == null)
        	mAdManager = AdManager.getInstance(this.getContext());
       
        if(getViewMode() == AdManager.VIEW_FULL){
        	setLayoutParams(new FrameLayout.LayoutParams(
        		mAdManager.getScreenWidth(), mAdManager.getScreenHeight(), Gravity.CENTER));
    	} else {
    		setLayoutParams(new FrameLayout.LayoutParams(
    			mAdManager.getScreenWidth(),FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    	}
    	
    }
    
    private void setViewMode(int viewMode)
    {
    	mViewMode = viewMode;
    }
    
    private int getViewMode()
    {
    	return mViewMode;
    }
    
    private void loadDefaultImage()
    {
        try{
            String assetName = "";
            // Picks the placeholder by mode and orientation; for example, a portrait banner uses
            // the 480x72 image.
            if(getViewMode() == AdManager.VIEW_FULL)
            {
            	if(mAdManager.isPortMode())
            	{
            		assetName = "default_480x854.png";
            	}
            	else
            	{
            		assetName = "default_854x480.png";
            	}
            }
            else
            {
            	if(mAdManager.isPortMode())
            	{
            		assetName = "default_480x72.png";
            	}
            	else
            	{
            		assetName = "default_854x50.png";
            	}
            }
            
            InputStream asset = getContext().getAssets().open(assetName);
            final BitmapDrawable bmpDrawable =(BitmapDrawable)
        		BitmapDrawable.createFromStream(asset, null);
            asset.close();
            
            int gravity = Gravity.CENTER;
            
            if(getViewMode() == AdManager.VIEW_FULL)
            {
            	gravity = Gravity.CENTER;
            }
            else
            {
            	if(mLaunchedTop)
            	{
            		gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            	}
            	else
            	{
            		gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            	}
            }
            
            bmpDrawable.setGravity(gravity);
            
        	DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        	bmpDrawable.setTargetDensity(metrics.densityDpi);
    		setBackgroundDrawable(bmpDrawable);
        }
        catch (Exception e)
        {
        	// A missing or unreadable asset is only traced, and the view is then left without a
        	// placeholder background.
        	AdObject.etrace(e.toString());
        }
    }
 
    /*
     * update view with new AdProducts. a null ad or a "default" message closes the current ad view.
     */
    private void updateAd(AdProducts ad)
    {
        // A view set to GONE discards its children and shows nothing new.
        if (View.GONE == getVisibility()){
        	removeAllViews();
            return;
        }
        
        if (null == ad) {
            // null means no ad.
        	showAdView(null);  
            return;
        }
        
        // Only a "success" message leads to a new ad; null, empty and "default" all close whatever
        // ad is shown.
        if(ad.mServerMsg == null || "".equals(ad.mServerMsg)){
        	showAdView(null);
            return;
        } else if ("default".equals(ad.mServerMsg)) {
        	showAdView(null);
            return;
	    } else if("success".equals(ad.mServerMsg)){
        	loadFreshAd(ad);
	    }else{
	    	removeAllViews();
	        AdObject.etrace("unexpected situation in updateAd");	        
        }
    }
    
    private AdViewChild loadFreshAd(AdProducts ad)
    {
		// getChildAt returns null past the last child, so this strips every child above index 0.
		// For example, [A, B] becomes [A], leaving only the ad on screen.
		while(true)
		{
			AdViewChild olderView = (AdViewChild)getChildAt(1);
        	if( olderView == null){
        		break;
    		}
        	removeView(olderView);
        }
    	AdViewChild shownView = (AdViewChild)getChildAt(1);
    	if (shownView != null) {
    		shownView.hidePopUpView();
    	}
    	
    	// The fresh view starts invisible and unclickable; its children become clickable only in
    	// the show callback in showAdView.
    	final AdViewChild freshView = new AdViewChild(getContext());
     	freshView.setVisibility(View.INVISIBLE);
     	freshView.setTag(ad);
     	freshView.mLaunchedTop = mLaunchedTop;
     	freshView.setBackgroundColor(Color.TRANSPARENT);
     	
     	freshView.setClickable(false);
     	// Inserting at index 0 pushes the current ad to index 1, giving [fresh, A], which is the
     	// layout showAdView expects.
     	addView(freshView, 0, new FrameLayout.LayoutParams(
     			FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT,
     			Gravity.CENTER));

     	freshView.open(ad, new AdViewChild.AVCListener(){
						public void Done(String status){
							// On any status other than done, the fresh view is removed. With one
							// child left, showAdView(null) then closes the old ad too.
							if("done".equals(status) == false){
								SmartAdView.this.removeView(freshView);
								showAdView(null); //no ad
							}
							else
							{
								showAdView(freshView);
							}
						}
					});
     	return freshView;
	}
    
    /**
     * Decides by child count. No children does nothing. One child is closed if the argument is
     * null, otherwise shown. Two children close the older one at index 1 while freshView is shown.
     * Closed children are removed only once close reports Done.
     */
    private void showAdView(final AdViewChild freshView){

    	int childCount = getChildCount();
   	
    	if(childCount == 0)
    	{
    		return;
    	}
    	
    	if(1 == childCount) {
    		if(freshView == null){
    			final AdViewChild currentV = (AdViewChild)getChildAt(0);
    			currentV.close( new AdViewChild.AVCListener(){    			
    				public void Done(String status){
    					SmartAdView.this.removeView(currentV);		
    				}
    			});
    			return;
    		}
    		freshView.show(new AdViewChild.AVCListener(){    			
				public void Done(String status){
					for (int i=0; i<freshView.getChildCount(); i++) {
						freshView.getChildAt(i).setClickable(true);
					}	}
			});
    		return;
    	}
    	
    	final AdViewChild currentV;
    	
    	if(2 == childCount) {
    		currentV = (AdViewChild)getChildAt(1);
			currentV.close( new AdViewChild.AVCListener(){    			
				public void Done(String status){
					SmartAdView.this.removeView(currentV);				
				}
			});
    		if(freshView == null){
    			AdObject.etrace("freshView is null");
    	    	return;
    		}
    		freshView.show(new AdViewChild.AVCListener(){    			
					public void Done(String status){
						for (int i=0; i<freshView.getChildCount(); i++) {
							freshView.getChildAt(i).setClickable(true);
						}	}
				});
    		return;
    	}
    	
    	AdObject.etrace("Unexpected situation in showAdView ");  
    }
    
    public void setAdViewListener(AdViewListener listener)
    {
    	mListener = listener;
    	if(mAdManager != null)
    		mAdManager.setAdViewListener(listener);
    }
    
    
}
