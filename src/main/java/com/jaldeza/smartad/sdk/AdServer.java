/*
 * Asks a remote ad server for an ad, turns its JSON reply into an AdProducts holding one portrait
 * and one landscape page per screen, and sends exposure reports and builds click URLs. Every
 * request body is a form-encoded string built by addPostItem from the publisher and device ids
 * held by AdDevice. getAdProducts runs one request at a time: the static connector field is set
 * for the length of a request and acts as a busy flag. A mode that does not start with "online"
 * never reaches the network.
 */
package com.jaldeza.smartad.sdk;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AdServer extends AdObject{

	
	/**
	 * Non-null only while getAdProducts is waiting on a request, so a second call made during that
	 * time logs and returns null instead of starting another request.
	 */
	private static HTTPConnector mHttpConnector;
	private static HTTPConnector mHttpReportAd;

	// 접속 timeout. 3초 동안 연결이 안되면 광고를 포기한다. 
	private static final int HTTP_TIMEOUT      = 3*1000;	
	private AdDevice mDevice;
	public static final String AD_REQUEST_SERVER = "http://ads.example/adMobileReq.do";
	/**
	 * Ad pages are fetched from this folder as <folder>/<adId>/port<i>.html and
	 * <folder>/<adId>/land<i>.html.
	 */
	public static final String AD_REQUEST_FOLDER = "http://ads.example/product/images";
	public static final String AD_REPORT_SERVER = "http://ads.example/adMobileExposure.do";
	public static final String AD_REPORT_SERVER2 = "http://ads.example/adMobileExposure2.do";
	public static final String AD_CLICK_SERVER = "http://ads.example/adMobileClick.do";
	private static AdServer mSelf;
	
	/**
	 * Lazily created singleton: the context passed on the first call is the one kept, and later
	 * contexts are ignored.
	 */
	public static AdServer getInstance(Context context){
		if (null != mSelf)
			return mSelf;
		mSelf = new AdServer(context);
		return mSelf;
	}
	
	private AdServer(Context context){
		super(context);
		mDevice = AdDevice.getInstance(context);
	}
	
	boolean open(){
		return true;
	}

	/**
	 * Returns null for a null or empty mode, while a request is already running, on a failed
	 * connection, on an empty reply or on a reply that cannot be parsed.
	 */
	public AdProducts getAdProducts(String mode){
    	if(mode==null || "".equals(mode)){
    		return null;
    	}
    	// For example, mode "local" gives an AdProducts built from the mode alone, with no request
    	// and no report flag set.
    	if(!mode.startsWith("online")){
    		return new AdProducts(getContext(), mode);
    	}

    	if(mHttpConnector!=null){
        	etrace("getAdProducts : http connector is running...");
    		return null;
    	}
    	
    	
    	String postMessage = requestAdPostMessage(mode);
    	mHttpConnector = new HTTPConnector(AD_REQUEST_SERVER, HTTP_TIMEOUT, postMessage, true);
        if(mHttpConnector.Connect()==false){
            mHttpConnector = null;
            return null;
        }
        mHttpConnector.DisConnect();
        String reply = mHttpConnector.getRspMessage();
        // Cleared on every path after the connector is created, so the next call is not blocked.
        mHttpConnector = null;
        if(reply==null || "".equals(reply)){
        	return null;
        }
        dtrace("request ad : "+reply);
        AdProducts ad = parseAdArticle(reply);
        if(ad==null){
        	return null;
        }
        // Only ads fetched from the server are marked as needing an exposure report.
        ad.setReportRequired(true);
        return ad;
	}
	
	/**
	 * Example: publisher id "p1", an empty device id and mode "online_full" give "a=p1&c=F&d=<SDK
	 * value>", because the empty b value is skipped; any mode not ending in "full" sends c=A.
	 */
	String requestAdPostMessage(String mode){
		// a=pid&b=devid&c=fa&d=9
		StringBuilder sb = new StringBuilder();
		addPostItem(sb, "a", mDevice.getPublisherId());
		addPostItem(sb, "b", mDevice.getDeviceId());
		addPostItem(sb, "c", mode.endsWith("full")?"F":"A");	//A:ad, F:fullAd
		addPostItem(sb, "d", AdManager.ANDROID_SDK);
		return sb.toString();
	}
	
    public void addPostItem(StringBuilder target, String key, String value) {
    	// Null or empty values add nothing, not even the key, and "&" is written only before a
    	// pair that follows another pair.
    	if(value==null || value.length()<=0)
    		return;
        try {
            if(target.length()<=0){
                target.append(URLEncoder.encode(key,"UTF-8")).append("=").append(URLEncoder.encode(value,"UTF-8"));
            }else{
                target.append("&").append(URLEncoder.encode(key,"UTF-8")).append("=").append(URLEncoder.encode(value,"UTF-8"));
            }
        }
        catch (UnsupportedEncodingException e) {
            etrace("UTF-8 encoding is not supported on this device.  Ad requests are impossible.", e);
        }
    }
	
	/**
	 * Returns null when the reply is not a JSON object, lacks a field, or has a height that is not
	 * an integer, because parseJson throws and the error is logged here.
	 */
	public AdProducts parseAdArticle(String adServerMessage) {
		JSONTokener          jsonParser = new JSONTokener(adServerMessage);
		JSONObject           jsonObj;
		
		try {
			jsonObj = new JSONObject(jsonParser);
			return parseJson(jsonObj);
		}catch(JSONException | NumberFormatException e){
			etrace("invalid ad reply : " + adServerMessage, e);
		}
	    return null;
	}
	
	private AdProducts parseJson(JSONObject jsonObj) throws JSONException {
        
        AdProducts ad = new AdProducts(getContext());
		
		// Field f is stored as the server message, a is the ad id, b is the exposure time in
		// seconds, c is the last screen index, and d and e are comma-separated page heights.
		ad.mServerMsg = jsonObj.getString("f");
	// a = 광고아이디
        ad.setAdId(jsonObj.getString("a"));
	// b = 광고노출시간(초)  
        ad.setExposure(jsonObj.getInt("b")*1000);
	// d = port height list, e = land height list
        String portHeights = jsonObj.getString("d");
        String[] port_height = portHeights.split(",");
        String landHeights = jsonObj.getString("e");
        String[] land_height = landHeights.split(",");
        int screenCount = jsonObj.getInt("c");
        // c is the last index, not a count: with d="100,200,300", c=2 passes and builds 3 screens
        // (i=0..2), while c=3 throws before any list is read out of range.
        if(screenCount>=port_height.length || screenCount>=land_height.length){
        	throw new JSONException("screen count out of range : "+screenCount);
        }
        // 광고사이즈에 맞게 스크린 생성
        for(int i=0; i<=screenCount; i++){
        	String path = AD_REQUEST_FOLDER +"/"+ ad.getAdId() +"/port"+i+".html";
        	AdProducts.AdScreen adScreenPort = new AdProducts.AdScreen(path, Integer.valueOf(port_height[i]));
        	path = AD_REQUEST_FOLDER +"/"+ ad.getAdId() +"/land"+i+".html";
        	AdProducts.AdScreen adScreenLand = new AdProducts.AdScreen(path, Integer.valueOf(land_height[i]));
        	ad.addScreen(adScreenPort, adScreenLand);
        }
		return ad;
    }
	
	// 광고 서버에 노출을 보고 합니다
	public boolean reportAd(String adId){
    	
    	String postMessage = reportAdPostMessage(adId);

    	// Shares the static mHttpReportAd with reportAd2, and the result is whatever Connect
    	// returns; nothing is retried.
    	mHttpReportAd = new HTTPConnector(AD_REPORT_SERVER, HTTP_TIMEOUT, postMessage, false);
        boolean ret = mHttpReportAd.Connect();
        mHttpReportAd.DisConnect();
        dtrace("report ad : "+(ret?"SUCC":"FAIL") +" "+postMessage);
        return ret;
	}	

	// 광고 서버에 백그라운드 노출을 보고 합니다
	public boolean reportAd2(String adId){
    	
    	String postMessage = reportAdPostMessage(adId);

    	mHttpReportAd = new HTTPConnector(AD_REPORT_SERVER2, HTTP_TIMEOUT, postMessage, false);
        boolean ret = mHttpReportAd.Connect();
        mHttpReportAd.DisConnect();
        dtrace("report ad2 : "+(ret?"SUCC":"FAIL") +" "+postMessage);
        return ret;
	}	
	
	/**
	 * Sent as a=publisher id, b=ad id, c=device id, with empty values dropped by addPostItem.
	 */
	protected String reportAdPostMessage(String adId){
		// a=publisherid&b=adid&c=deviceid
		StringBuilder sb = new StringBuilder();
		addPostItem(sb, "a", mDevice.getPublisherId());
		addPostItem(sb, "b", adId);
		addPostItem(sb, "c", mDevice.getDeviceId());
		return sb.toString();
	}
	
	
	/**
	 * Builds a GET URL instead of sending anything, for example "<click
	 * server>?a=p1&b=ad7&c=<encoded target>&d=<device id>", and the caller loads it to report the
	 * click.
	 */
	public String getClickUrl(String adId, String uri){
		
		// a=publisherid&b=adid&c=url&d=deviceid
		StringBuilder strbuilder = new StringBuilder();
		addPostItem(strbuilder, "a", mDevice.getPublisherId());
		addPostItem(strbuilder, "b", adId);
		addPostItem(strbuilder, "c", uri);
		addPostItem(strbuilder, "d", mDevice.getDeviceId());
		String url = AD_CLICK_SERVER+"?"+strbuilder.toString();
		dtrace("click ad : "+url);
		return url;
	}
}
