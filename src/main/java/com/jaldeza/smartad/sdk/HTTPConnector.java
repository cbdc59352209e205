/*
 * Sends one HTTP request to a fixed URL, making up to three attempts, and keeps the outcome in
 * fields for the caller to read afterwards. The constructor parses the URL and stores the body.
 * Connect then opens a connection and POSTs the body if one was given, otherwise makes a plain
 * connect. On a 2xx status it optionally reads the whole response. Results come back through
 * getRspMessage, getURL and getException.
 */
package com.jaldeza.smartad.sdk;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public final class HTTPConnector{
	protected static final String	TAG						= "HTTPConnector";
	
	/**
	 * Used only as the character buffer size of the POST writer; it does not cap the message
	 * length.
	 */
	protected static final int	URL_MSG_SIZE_MAX		= 4096;
	
	protected URL				mUrl;
	protected int				mTimeOut;
	protected boolean			mAbort;
		
	protected int				mAttemptCnt;
	protected int				mAttemptMax;
	
	protected HttpURLConnection	mHttpConnection;
			
	protected String			mPostMessage;
	protected String			mResponseMessage;
	protected boolean			mResponseExpect;
	protected Exception	        mException;
	
	/**
	 * The timeout is in milliseconds and applies to both connecting and reading. A malformed URL
	 * is not thrown: mUrl becomes null and the exception is kept, so Connect later returns false
	 * at once.
	 */
	public HTTPConnector(String url, final int timeout, String message, boolean response_expect)
	{
		mTimeOut = timeout;
		mPostMessage = message;
		mAttemptCnt = 0;
		mAttemptMax = 3;
		mHttpConnection = null;
		mAbort = false; 
		mResponseExpect = response_expect;
		
		try {
			mUrl = new URL(url);
		}
		catch(MalformedURLException e) {
			mUrl = null;
			mException = e;
		}		
	}
	
	public final URL getURL()
	{
		return mUrl;
	}
	
	String getRspMessage() { return mResponseMessage; }
	String getPostMessage() { return mPostMessage; }	
	
	public boolean getResponseExpect() { return mResponseExpect; } 
	public Exception getException() { return mException; }
	
	public boolean Connect()
	{		
		boolean bret = false;		
		int     responseCode = 0;		
		OutputStream outputStream = null;
		BufferedWriter bufferedWriter = null;
		String postMessage;
		
		if(mUrl == null)
			return false;
		
		// This setting is static, so it turns on redirect following for every HttpURLConnection in
		// the process, not only this one.
		HttpURLConnection.setFollowRedirects(true);
		// A non-2xx status or any exception leaves bret false and uses up one attempt. With
		// mAttemptMax at 3, three failures end the loop with false and the last exception kept.
		while(mAttemptCnt < mAttemptMax && bret == false)
		{
			try {
				// Close Connection
				DisConnect();
				
				if(mAbort){
					throw new Exception("Aborted");
				}
				
				mHttpConnection = (HttpURLConnection) mUrl.openConnection();
				if(mHttpConnection == null) {
					DisConnect();
					continue;
				}
				
				mHttpConnection.setConnectTimeout(mTimeOut);
				mHttpConnection.setReadTimeout(mTimeOut);					
					
				postMessage = getPostMessage();						
				if(postMessage != null)
				{							
					mHttpConnection.setRequestMethod("POST");
					mHttpConnection.setDoOutput(true);
						
					outputStream = mHttpConnection.getOutputStream();
					bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream), URL_MSG_SIZE_MAX);
						
					bufferedWriter.write(postMessage);
					bufferedWriter.close();
						
					bufferedWriter = null;
				}
				else
					mHttpConnection.connect();
					
				responseCode = mHttpConnection.getResponseCode();
				if( responseCode>=200 && responseCode < 300)
				{
					// After redirects this is the final address, so getURL reports where the
					// response actually came from.
					mUrl = mHttpConnection.getURL();
					if(getResponseExpect())
					{
						InputStream bfInStream = mHttpConnection.getInputStream();
						// The response is decoded as EUC-KR, while the POST body above is written
						// with the platform default charset.
						BufferedReader br = new BufferedReader(new InputStreamReader(bfInStream,"euc-kr"));						
						String str = null;
						mResponseMessage = "";
										
						// readLine drops line terminators, so a body made of lines a and b is
						// stored as ab.
						while ((str = br.readLine()) != null) {
							if(mAbort){
								throw new Exception("Aborted");
							}											
							mResponseMessage = mResponseMessage + str;
						}
					}
					bret = true;		// connect sucessed!!
				}
				DisConnect();
			}
			catch(Exception e) {
				// Wait before the next attempt
				try {
					// Every failure sleeps 500 ms, the last one included, so three failures add
					// about 1.5 seconds on top of any timeouts.
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				mException = e;
				bret = false;
			}
			finally {
				try {
					if (bufferedWriter != null)
						bufferedWriter.close();
				}
				catch (Exception e) {}
				// Close connection
				DisConnect();	
			}
			mAttemptCnt++;
		}
		return bret;
	}
	
	public void DisConnect() {
		if(mHttpConnection == null)
			return;
		
		mHttpConnection.disconnect();
		mHttpConnection = null;
	}
	
	public void run() {
	}		
}
