/*
 * Base HTTP request worker: run() calls Process() up to mRetryCount+1 times, and Process() builds
 * a URL with ConstructURL() and a form body with ConstructPOST(), sends both through doRequest(),
 * and passes the collected bytes in data to ProcessResponse(). Subclasses set SERVLET and override
 * ConstructURL, ConstructPOST, ProcessResponse, ProcessFailure and getCallId to define one server
 * call. Per-instance result fields (mResponseCode, mResponse, isError, mTotalBytes) describe the
 * latest attempt, and onStart() resets most of them before each try. totalSessionBytes and
 * requestList are static, so every request in the process shares them for usage reporting. An
 * optional ISupportProgress is told when each attempt starts and finishes.
 */
package com.handmark.mpp.server;

import android.content.Context;
import android.os.Build;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.ironman.R;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class MppServerBase implements Runnable {
	
	/**
	 * Holds one chunk read from the response stream; bytes is how much of buffer was filled, since
	 * a read can return fewer bytes than the array length.
	 */
	private class Buffer
	{
		public byte[] buffer = null;
		public int bytes = 0;
	}
	
	protected static final String TAG = "mpp:" + MppServerBase.class.getSimpleName(); 
	
	/**
	 * Compared against the diagnostics environment in getServerEndpoint(); any other value,
	 * ENV_PROD included, keeps the configured base URL.
	 */
	public static final int ENV_PROD = 0;
	public static final int ENV_QA = 1;
	public static final int ENV_SIT = 2;

	protected static final String SLASH = "/";
	protected static final String AMP = "&amp"; 
	protected static final String AND = "&"; 
	protected static final String EQUALS = "="; 
	protected static final String QUESTION_MARK = "?";
	private static final String GET = "GET";
	private static final String POST = "POST";
	private static final String CONTENT_TYPE = "Content-Type";
	private static final String KB_LABEL = " kb";
	
	
	/**
	 * Replace the configured server only when diagnostics are enabled and the QA or SIT
	 * environment is selected.
	 */
	private static final String qa_baseurl= "http://qa.mpp.example:80";
	private static final String sit_baseurl= "http://sit.mpp.example:80";
	/**
	 * Milliseconds (60 s each); copied into mConnectTimeOut and mReadTimeOut, which setters can
	 * change per instance.
	 */
	private static final int HTTP_CONNECT_TIMEOUT = 60000;
	private static final int HTTP_READ_TIMEOUT = 60000;
	
	/**
	 * Path segment appended after the client in ConstructURL() and recorded as the request type in
	 * usage rows; ConstructURL adds no '?', so a value ending in '?' lets the following '&' pairs
	 * form the query.
	 */
	protected String SERVLET = ""; 
	/**
	 * Configuration property keys read by ConstructURL() and getServerEndpoint(), unlike the query
	 * and form parameter names below them.
	 */
	protected static final String SERVER = "mpp-baseurl";
	protected static final String CLIENT = "mpp-client";
	protected static final String VERSION = "mpp-version";
	protected static final String BRANDING = "mpp-branding";
	protected static final String DEVICE = "device";
	protected static final String VER = "v";
	protected static final String BR = "br";
	protected static final String PL = "pl";
	protected static final String LOCALE = "l";
	protected static final String PV = "pv";
	protected static final String USER = "user";
	protected static final String PHN = "phn";
	protected static final String DIST = "dist";
	protected static final String ANDROID = "and";
	protected static final String WL = "wl";
	protected static final String AUTH_T = "auth_t";
	
						
	protected static final String UTF8 = "UTF8";
	
	protected static final String FORMAT = "fmt";
	protected static final String PW = "pw";
	protected static final String LINK = "link";	
	
	/**
	 * Static and shared by all instances; doRequest() adds to them only when diagnostics trace
	 * level 6 is on, and clearSessionUsage() empties them.
	 */
	protected static long totalSessionBytes = 0;
	protected static ArrayList<String> requestList = new ArrayList<String>();
	
	/**
	 * Body of the latest HTTP 200 reply that had content; it is replaced only when a new non-empty
	 * body arrives, and ProcessResponse implementations read it.
	 */
	public byte[] data;
	protected ISupportProgress mProgress;
	
	protected int mReadTimeOut = HTTP_READ_TIMEOUT;
	protected int mConnectTimeOut = HTTP_CONNECT_TIMEOUT;
	/**
	 * Extra attempts after the first; run() retries only after a 408 result.
	 */
	protected int mRetryCount = 0;
	public boolean mUseSecureConnection = false;
	protected int mResponseCode = 0;
	protected int mTotalBytes = 0;
	
	protected boolean mDo_post = true;	// default to POST 
	protected boolean mAppendClient = true; // default is true
	/**
	 * When non-empty, ConstructURL() returns it verbatim; doRequest() overwrites it with each URL
	 * it sends, so a retry reuses the URL built on the first attempt.
	 */
	protected String mUrl = null;
	/**
	 * When non-empty, ConstructPOST() returns it verbatim; doRequest() stores each body it is
	 * given here.
	 */
	protected String mPostParams = null;
	/**
	 * Sent as the Content-Type header on every request, GET included.
	 */
	protected String mContentType = "application/x-www-form-urlencoded;charset=utf-8";
	
	/**
	 * Set by every failure path in Process() and by an <error> element in subclass parsers;
	 * onStart() clears it per attempt.
	 */
	protected boolean isError = false;
	
	protected String mResponse = null;
	
	/**
	 * Called from the first two constructors, so an override runs before the subclass's own field
	 * initializers and constructor body; the three-argument constructor does not call it.
	 */
	protected void  initialize_proxy(){
	}
	
	public MppServerBase() {
		initialize_proxy();
	}
	
	public MppServerBase( ISupportProgress progress ) {
		initialize_proxy();
		mProgress = progress;
	}
	
	/**
	 * Prebuilt request: a null or empty post makes it a GET, otherwise the given body is sent as
	 * POST.
	 */
	public MppServerBase(String url, String post) {
		mUrl = url;
		if (post == null || post.length() <= 0){
			mDo_post = false;
		}else{
			mPostParams = post;
			mDo_post = true;	
		}	
	}
	
	/**
	 * Appends &param=value with value URL-encoded as UTF-8, e.g. param "v" and value "a b" give
	 * "&v=a+b"; it always starts with '&', so the text before the first pair must already end the
	 * path or hold a '?'. If encoding fails, "&param=" is left with no value.
	 */
	public void addParam(StringBuilder sb, String param, String value) {
		sb.append(AND);
		sb.append(param);
		sb.append(EQUALS);
		try {
			sb.append(URLEncoder.encode(value, UTF8));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isResponseError(){
		return isError;
	}
	
	public String getResponseString()
	{
		// Never null; an unset response reads as an empty string.
		return (mResponse != null) ? mResponse : "";
	}
	
	public void setResponseString(StringBuilder builder)
	{
		if (builder != null){
			mResponse = builder.toString();
		}
	}
	
	/**
	 * A null builder still marks the request failed but keeps whatever response text was there.
	 */
	public void setErrorResponse(StringBuilder builder)
	{
		if (builder != null){
			mResponse = builder.toString();
		}
		isError = true;
	}
	
	public void setErrorResponse(String err)
	{
		mResponse = err;
		isError = true;
	}
	
	public void setRetryCount(int retry){
		mRetryCount = retry;
	}
	
	public void setConnectTimeout(int timeout){
		mConnectTimeOut = timeout;
	}
	
	public void setReadTimeout(int timeout){
		mReadTimeOut = timeout;
	}
	
	public int getResponseCode(){
		return mResponseCode;
	}
	
	// Resets the Session Usage counters
    public static void clearSessionUsage() {
    	totalSessionBytes = 0;
    	requestList.clear();
    }
    
	// returns detailed Session Usage
	public static String getSessionUsageDetailed() {
	        // Output is CSV: a header row, then one row per request in the order doRequest() built
	        // them (time, size, duration, servlet).
	        if (requestList == null || requestList.size() == 0) return "No Usage";
        
	        String out = "";
	        StringBuilder sb = new StringBuilder();
	        sb.append("Request time").append(",");
	        sb.append("Response size").append(",");
	        sb.append("Request duration").append(",");
	        sb.append("Request type").append('\n');
	        
	        for (String resp: requestList) {
	                sb.append(resp).append('\n');
	        }
	        
	        out = sb.toString();
	        return out;
	}
	
	// Returns Session Usage in Kb
    public static String getSessionUsage() {
            	                
        // Integer division truncates, e.g. 1500 bytes reports "1 kb" and 1000 bytes reports "0
        // kb".
        return (totalSessionBytes / 1024) + KB_LABEL;
    }
    
    public int getTotalBytes()
    {
    	return mTotalBytes;
    }
    
// Thread: Entry point for downloading
	public void run()
	{
		try{
			// Counts attempts down, e.g. mRetryCount 2 gives i = 3, 2, 1; success stops the loop
			// at once.
			for (int i = mRetryCount+1; i > 0; i-- ){
				// attempt to process the request
				if ( Process(mDo_post) ){
					break;
				}else{
					
					// Only a 408 code with attempts left is retried, whether the server sent it or
					// Process() set it after a socket timeout; any other failure, or a timeout on
					// the last attempt, calls ProcessFailure() once and stops.
					if (mResponseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT && i > 1) {
						Diagnostics.i(TAG, "Trying request again...");
						continue;
					} else {
						ProcessFailure();
						break;
					}
				}
			}
		} catch (EOFException e) {
			Diagnostics.e(TAG, e);
		}
	}
	
	/**
	 * Overridden by each subclass with its own SuperCallConstants value; the base returns 0.
	 */
	public int getCallId()
	{
		return 0;
	}
	
	/**
	 * Process() calls this only when the reply had a body and ignores the returned value;
	 * subclasses parse data here.
	 */
	public boolean ProcessResponse() throws EOFException{
			
		return false;
		
	}
	
	/**
	 * run() calls this once, after the final failed attempt.
	 */
	public void ProcessFailure(){	
		//Failed server communication. Update UI
	}
	
	public static String getServerEndpoint(){
		String baseURL = Configuration.getProperty(SERVER);
		
		// The QA or SIT setting has no effect unless diagnostics are enabled.
		if (Diagnostics.getInstance().isEnabled()){	
			int environment = AppSettings.getInstance().getDiagnosticsEnvironment();
			// environment overrides the base url
				switch(environment)
				{
				case ENV_QA:
					baseURL = qa_baseurl;
					break;
				case ENV_SIT:
					baseURL = sit_baseurl;
					break;
				}
		}

		
		return baseURL;		
	}
	
	/**
	 * Without a preset mUrl, builds base, client and SERVLET joined by single slashes, then the &
	 * pairs, e.g. base "B", client "c", SERVLET "s?" give "B/c/s?&device=…&v=…"; no slash is
	 * doubled when the base already ends with one.
	 */
	protected String ConstructURL()
	{
		String urlString;
		if (mUrl != null && mUrl.length()>0){
			// use the url since it is preconstructed			
			urlString = mUrl;
		} 
		else {
			StringBuilder strBuilder = new StringBuilder();			
			strBuilder.append(getServerEndpoint());
			
			// attach the client
			if (mAppendClient){
				if (!strBuilder.toString().endsWith(SLASH)) {
					strBuilder.append(SLASH);
				}
				strBuilder.append(Configuration.getProperty(CLIENT));
			}
			
			// slash is required if url does not end in slash
			if (!strBuilder.toString().endsWith(SLASH)) {
				strBuilder.append(SLASH);
			}
			
			strBuilder.append(SERVLET);

			addParam(strBuilder, DEVICE, Build.MODEL);
			addParam(strBuilder, VER, Configuration.getProperty(VERSION));

			
			String br = Configuration.getProperty(BRANDING);
			// br is sent only when the branding property is non-empty.
			if (br.length() > 0)
				addParam(strBuilder, BR, br);
				
			addParam(strBuilder, PL, ANDROID);
			addParam(strBuilder, USER, AppSettings.getInstance().getUser());
			addParam(strBuilder, DIST, Configuration.getDistribution());
			addParam(strBuilder, PHN, Configuration.getPhoneNumber());
			
			urlString = strBuilder.toString();		
		}
		
		return urlString;
	}
	
	/**
	 * Built bodies hold pv, l and, when a registration subscribe URL is configured, wl; like every
	 * addParam result, they begin with '&'.
	 */
	protected String ConstructPOST()
	{
		String postString;

		if (mPostParams != null && mPostParams.length()>0){
			postString = mPostParams;

		}else{

			StringBuilder strBuilder = new StringBuilder();
			addParam(strBuilder, PV, Configuration.getPlatformVersion());
			addParam(strBuilder, LOCALE, Configuration.getEdition());
			if (Configuration.userRegistrationSubscribeURL().length() > 0){
				addParam(strBuilder, WL, AppSettings.getInstance().getAuthWL());
			}
			postString = strBuilder.toString();
		}
		return postString;
	}

	/**
	 * One attempt. Failure kinds map to response codes: socket timeout gives 408, a malformed URL
	 * gives 500, and other I/O gives 503 plus the localized network-unavailable text. It returns
	 * false for these and for a non-200 reply without a body, and onFinished() receives the final
	 * code in every case.
	 */
	public boolean Process(boolean do_post) throws EOFException {

		boolean bReturn = true;
		
		try {						
			onStart();
			
			String url = ConstructURL();
			String post = ConstructPOST(); 
			mTotalBytes = doRequest(url, do_post, post);
			// doRequest() reads a body only for HTTP 200, so mTotalBytes > 0 implies success; an
			// empty 200 reply counts as success without any parsing.
			if (mTotalBytes > 0)
			{
				Diagnostics.d(TAG, "returned " + mTotalBytes + " bytes");
				//Process the response
				ProcessResponse();
			}
			else if (mResponseCode != HttpURLConnection.HTTP_OK)
			{
				bReturn = false;
				isError = true;
			}
		} catch (SocketTimeoutException e) {
			mResponseCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
			Diagnostics.w(TAG, "mResponseCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT");
			bReturn = false;
			isError = true;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			mResponseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
			Diagnostics.w(TAG, "mResponseCode = HttpURLConnection.HTTP_INTERNAL_ERROR");
			bReturn = false;
			isError = true;
		} catch (IOException e) {
			mResponseCode = HttpURLConnection.HTTP_UNAVAILABLE;
			Diagnostics.w(TAG, "mResponseCode = HttpURLConnection.HTTP_UNAVAILABLE");
			Context ctx = Configuration.getApplicationContext();
			if (ctx != null){
				mResponse = ctx.getString(R.string.networkunavailable);
			}
			bReturn = false;
			isError = true;
		} catch (OutOfMemoryError e) {
			Diagnostics.e(TAG, e);
			bReturn = false;
			isError = true;
		} catch (Exception e) {
			Diagnostics.e(TAG, e);
			bReturn = false;
			isError = true;
		}
		onFinished(mResponseCode);
		return bReturn;
		
	}
	
	/**
	 * Sends one request and returns the body size, 0 for a non-200 or empty reply; it stores the
	 * URL and body in mUrl and mPostParams for ConstructURL/ConstructPOST to reuse.
	 */
	public int doRequest(String strURL, boolean do_post, String post_params)
	        throws MalformedURLException, IOException {

	    int totalSize = 0;
	    long requestDuration = 0;

	    Diagnostics.d(TAG, strURL);
	    mUrl = strURL;
	    if (post_params != null){
	    	mPostParams = post_params;
	    }
	    long requestStartTime = System.currentTimeMillis();
	    
	    URL url;	    
	    // For GET, the parameter string is appended to the URL as-is; since it starts with '&',
	    // the URL must already contain '?'.
	    if( !do_post && post_params != null)
	    	url = new URL(strURL + post_params);
	    else
	    	url = new URL(strURL);
	    
	    URLConnection connection = url.openConnection();
	    HttpURLConnection httpConnection = (HttpURLConnection) connection;
	    
	    // Set our timeouts
	    httpConnection.setConnectTimeout(mConnectTimeOut);
	    httpConnection.setReadTimeout(mReadTimeOut);
	    
	    // Set our request properties
	    connection.setDoInput(true);
	    connection.setDoOutput(true);
	    connection.setUseCaches(false);	    
	    // POST only when requested and a body exists; otherwise GET.
	    httpConnection.setRequestMethod((do_post && post_params != null) ? POST : GET);
	    httpConnection.setRequestProperty(CONTENT_TYPE, mContentType);
	    
	    // Send POST request if there's data to be sent
	    if (do_post && post_params != null)
	    	httpConnection.getOutputStream().write(post_params.getBytes());
	    
	    // Get the response code
	    mResponseCode = httpConnection.getResponseCode();
	    
	    // Process the data
	    if (mResponseCode == HttpURLConnection.HTTP_OK) {
	       	
	        InputStream in = httpConnection.getInputStream();
	        List<Buffer> buffers = new ArrayList<Buffer>();

	        // Reads 8 KB chunks into a fresh array each time, so stored chunks are never
	        // overwritten; len starts at 8192 only to enter the loop, which ends when read()
	        // returns -1.
	        int tmpBufSize = 8192;
	        int len = 8192;
	        int j = 0;
	          
	        byte[] buf;
	        
	        // Read in all the bytes
	        while( len != -1) {
	    
	        	buf = new byte[tmpBufSize];
	        	len = in.read(buf, 0, tmpBufSize);
	            
	            if (len > 0) {
	               Buffer buffer =  new Buffer();
	               buffer.buffer = buf;
	               buffer.bytes = len;
	               totalSize += len;
	               buffers.add(buffer);
	               }
	           }
	        
	       // Cleanup resources
	       in.close();	       
	       httpConnection.disconnect();
	   	   requestDuration = System.currentTimeMillis() - requestStartTime;

	       //Store the data to be used 
	       if (totalSize > 0){
	    	   // Copies the chunks into one array of exactly totalSize bytes, j being the running
	    	   // offset, e.g. chunks of 8192 and 100 bytes fill data[0..8191] and then
	    	   // data[8192..8291]; each chunk is dropped once copied.
	    	   data = new byte[totalSize];
	    	   for(int i = 0; i < buffers.size(); i++) {
	               
	        	   Buffer buffer =  buffers.get(i);
	               
	        	   for(int k = 0;( k < buffer.bytes && j < totalSize); k++, j++) {
	               
	        		   data[j] = buffer.buffer[k];
	               }
	               buffer.buffer = null;
	           }
	       }
	    }
	    
	    // trace level 6 records per-request usage
	    if (Diagnostics.getInstance().isEnabled(6)) {
	            // Get our total number of bytes
	            totalSessionBytes += totalSize;
	            
	            StringBuilder sb = new StringBuilder();
	            sb.append(System.currentTimeMillis()).append(",");
	            sb.append(totalSize).append(",");
	            sb.append(requestDuration).append(",");
	            sb.append(SERVLET);
	            requestList.add(sb.toString());
	            
	        }

	    
	    return totalSize;

	}
	
	/**
	 * Clears per-attempt results before each try (mResponse is kept) and notifies the listener;
	 * listener exceptions are printed and swallowed so the request still runs.
	 */
	protected void onStart()
	{
		try {
			mTotalBytes = 0;
			isError = false;
			if(mProgress != null)
				mProgress.onStartProgress(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Listener exceptions are swallowed here too, so Process() always returns its result.
	 */
	protected void onFinished(int completionCode)
	{
		try {
			if(mProgress != null) {
				mProgress.onFinishedProgress(this, completionCode);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
