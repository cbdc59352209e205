/*
 * A WebView that consumes every move event itself, so finger drags never scroll the ad page, while
 * taps and all other events are handled normally.
 */
package com.jaldeza.smartad.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class AdViewWeb extends WebView {
	static final String TAG = "AdViewWeb";

	public AdViewWeb(Context context) {
		super(context);
	}

	public AdViewWeb(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
   		int action = event.getAction();
   		if(MotionEvent.ACTION_MOVE==action){
	        return true;
   		}
		return super.onTouchEvent(event);
	}
}
