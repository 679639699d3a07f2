/*
 * Performs one HTTP request and keeps a 200 response body in data; it is a Runnable so it can run
 * on its own thread. run calls Process, which builds the URL and body through ConstructURL and
 * ConstructPOST. doRequest then opens the connection and fills mResponseCode, mTotalBytes and
 * data. Subclasses can override the construct methods and ProcessResponse, which is called only
 * when a body arrives. Thrown failures become HTTP-like codes in mResponseCode, and that code also
 * decides whether run retries.
 */
package com.handmark.affiliates;

import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

class MppServerBase implements Runnable
{
	protected static final String TAG = "mpp:MppServerBase"; 
	
	// HTTP Timout
	private static final int HTTP_READ_TIMEOUT = 60000;
	private static final int HTTP_CONNECT_TIMEOUT = 60000;
	
	/**
	 * Both timeouts are in milliseconds, so the default of 60000 is one minute; the setters change
	 * them per instance.
	 */
	protected int mReadTimeOut = HTTP_READ_TIMEOUT;
	protected int mConnectTimeOut = HTTP_CONNECT_TIMEOUT;
	/**
	 * Extra attempts after the first; 0 means a single try.
	 */
	protected int mRetryCount = 0;
	public boolean mUseSecureConnection = false;
	
	/**
	 * Last HTTP status, or 408, 500 or 503 set by Process when the request throws.
	 */
	protected int	   mResponseCode = 0;
	
	protected int	   mTotalBytes = 0;
	
	public byte[]  data;
	
	protected boolean mDo_post = true;	
	protected boolean mAppendClient = true;
	protected String  mUrl = null;
	protected String  mPostParams = null;
	
	/**
	 * One read chunk; bytes counts the valid prefix, since the final read may fill less than the
	 * 8192-byte array.
	 */
	private class Buffer
	{
		public byte[] buffer = null;
		public int bytes = 0;
		
	};
	
	public void setRetryCount(int retry)
	{
		mRetryCount = retry;
	}
	public void setConnectTimeout(int timeout)
	{
		mConnectTimeOut = timeout;
	}
	public void setReadTimeout(int timeout)
	{
		mReadTimeOut = timeout;
	}
	public int getResponseCode()
	{
		return mResponseCode;
	}
	public int getTotalBytes()
	{
		return mTotalBytes;
	}
	
	public MppServerBase(String Url, String post)
	{		
		mUrl = Url;
		
		// A null or empty body selects GET; any other body selects POST.
		if (post != null && post.length() > 0)
		{								 
			mPostParams = post;
			mDo_post = true;			 
		}
		else
			mDo_post = false;
	}
	
	public void run()
	{
		try {
			// Example: mRetryCount 2 gives retry 3, so Process runs at most three times.
			int retry = mRetryCount + 1;
			do
			{
				retry--;
				
				// Process returns true whenever doRequest completes, even on a non-200 status, so
				// only a socket timeout, which sets 408, loops again.
				if(Process(mDo_post))
					break;		
				// retry only if there was a timeout
			}
			while(retry > 0 && (mResponseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT));
		} catch (EOFException e) {
			e.printStackTrace();
		}
	}
	public int getCallId()
	{
		return 0;
	}
	public boolean ProcessResponse() throws EOFException 
	{				
		return false;
	}
	protected String ConstructURL()
	{
		 
			if(mUrl != null && mUrl.length() > 0)
			{
				return mUrl;
			}
			return "";	
	};
	
	protected String ConstructPOST()
	{
		
			if(mPostParams != null && mPostParams.length() > 0)
			{
				return mPostParams;
			}
			return "";
	};
	
	public boolean Process(boolean do_post) throws EOFException
	{
		boolean bReturn = false;
		
		// The do-while(false) runs once; each break leaves it with bReturn still false.
		do
		{		
			String	url = ConstructURL();  
		   
			String  post = ConstructPOST();
						 
			// SocketTimeoutException and MalformedURLException are IOException subclasses, so they
			// must be caught before the IOException branch.
			try 
			{				                			   
				// mTotalBytes is only updated here, so after an exception it keeps the previous
				// request's count.
				mTotalBytes = doRequest(url, do_post, post);	
				
				if(mTotalBytes > 0)
				{
					Log.d(TAG, "returned " + mTotalBytes +  " bytes");
					// Runs only when at least one byte was read, and its boolean result is
					// ignored.
					ProcessResponse();
					
				}				
				bReturn = true;				
			} 
			catch (SocketTimeoutException e) 
			{
				mResponseCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
				Log.w(TAG, "mResponseCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT");
				break;			
			} 
			catch (MalformedURLException e) 
			{
				e.printStackTrace();
				mResponseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
				Log.w(TAG, "mResponseCode = HttpURLConnection.HTTP_INTERNAL_ERROR");
				break;
			} 
			catch (IOException e) 
			{
				mResponseCode = HttpURLConnection.HTTP_UNAVAILABLE;
				Log.w(TAG, "mResponseCode = HttpURLConnection.HTTP_UNAVAILABLE");
				break;
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				break;
			} 
		}
		while(false);
		
		return bReturn;
	} 
	public int doRequest(String strURL, boolean do_post, String post_params) throws MalformedURLException, IOException
	{
		int totalSize = 0;
		InputStream in = null;	
		URLConnection urlc  = null;
		
		Log.d(TAG, strURL);
		// Stores the URL and body actually sent, replacing the constructor's values.
		mUrl = strURL;
		if(post_params != null)
		{
			Log.d(TAG, post_params);
			mPostParams = post_params;
		}
		URL url;
		// For GET the parameters are appended to the URL as they are, with no separator added, so
		// they must carry their own '?' or '&'.
		if(!do_post && post_params != null)
			url = new URL(strURL + post_params);
		else
			url = new URL(strURL);
		
		urlc = url.openConnection();
		HttpURLConnection httpConnection = (HttpURLConnection)urlc; 
		
		
		
		httpConnection.setConnectTimeout(mConnectTimeOut);
		
		httpConnection.setReadTimeout(mReadTimeOut);
		
		httpConnection.setDoInput(true);
		httpConnection.setDoOutput(true);
		httpConnection.setUseCaches(false);
		
		// From Process the body is never null, because ConstructPOST returns an empty string, so
		// do_post alone picks the method there.
		httpConnection.setRequestMethod( ((do_post && post_params != null) ? "POST" : "GET" ));
		
		httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		
		if(do_post && post_params != null)
		{
	        httpConnection.getOutputStream().write(post_params.getBytes());
		}
		

		mResponseCode = httpConnection.getResponseCode();
		
		// A non-200 status returns 0 without reading the body, leaving data as it was.
		if (mResponseCode != HttpURLConnection.HTTP_OK)
		{
			return totalSize;
		}
		in = httpConnection.getInputStream();	
	
		int length = 8192;
		
		List<Buffer> bufs = new ArrayList<Buffer>();	
				
		// Reads until read returns -1; a read of 0 bytes adds no chunk.
		while(length != -1)
		{
			byte[] b = new byte[8192];
			
			length = in.read(b,0,8192);
			
			if(length > 0)
			{
				Buffer buf = new Buffer();
				
				buf.buffer = b;
				buf.bytes = length;
				totalSize += length;
				bufs.add(buf);
			}
		}
		in.close();
		httpConnection.disconnect();
		if(totalSize > 0)
		{	  
			// Copies the chunks into one array of exactly totalSize bytes; for example, reads of
			// 8192 and 1808 bytes give a 10000-byte array.
			data = new byte[totalSize];
			int i,n;
			Buffer buf;
			int offset = 0;
			// copy the local buffers into data
			for(i = 0; i < bufs.size(); i++)
			{    		  
				buf = bufs.get(i);
				for(n = 0; n < buf.bytes && offset < totalSize; n++, offset++)
					data[offset] = buf.buffer[n];
			}    	 
		}
		return totalSize;
	}
}
