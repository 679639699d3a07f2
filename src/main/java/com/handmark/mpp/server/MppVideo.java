/*
 * Turns a video page URL into a playable media location. ConstructURL() adds the bandwidth class,
 * screen size, user agent and API version to the caller's URL, and ProcessResponse() parses the
 * plain XML reply. The location attribute of a <media> element goes into mVideoUrl for
 * getVideoUrl(), while the text of an <error> element becomes mResponse and sets isError. The base
 * ConstructPOST() still supplies the form body.
 */
package com.handmark.mpp.server;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class MppVideo extends MppServerBase {

	private static final String EXPRESS_VERSION = "7.0";
	private static final String USERAGENT = "ua";
	private static final String APIVER = "api_ver";
	private static final String BW = "bw";
	private static final String WIFI = "wifi";
	private static final String EDGE = "edge";
	private static final String THREEG = "3g";
	private static final String WIDTH = "w";
	private static final String HEIGHT = "h";
	
	private String mVideoUrl = null;
	
	public MppVideo(ISupportProgress progress, String url) {
		super(progress);
		// strip the user-agent part; it is appended again in ConstructURL
		int pos = url.indexOf("ua=");
		// Everything from the first "ua=" onward is dropped, later parameters included, e.g.
		// "p?id=1&ua=x&k=2" becomes "p?id=1&"; a null url throws here.
		mUrl = (pos != -1) ? url.substring(0, pos) : url;
	}

	@Override
	public int getCallId() {
		return SuperCallConstants.MppVideo;
	}

	@Override
	protected void initialize_proxy() {
		// Do nothing.
		
	}
	
	public void setVideoUrl(String videoUrl)
	{
		mVideoUrl = videoUrl;
	}
	
	public String getVideoUrl()
	{
		return mVideoUrl;
	}
	
	/**
	 * Bandwidth defaults to edge, becomes 3g only for a UMTS network type, and wifi overrides both
	 * when Wi-Fi is enabled with a non-zero IP address; e.g. any other cellular type without Wi-Fi
	 * sends bw=edge.
	 */
	protected String ConstructURL()
	{
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(mUrl);
		
		String bandwidth = EDGE;
		// A null context makes getSystemService throw NullPointerException, which Process()
		// handles as a generic failure.
		Context context = Configuration.getApplicationContext();
		
		TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	    if (tMgr.getNetworkType() ==  TelephonyManager.NETWORK_TYPE_UMTS) 
	    	bandwidth = THREEG;
	     
	    
	    WifiManager wifi = (WifiManager) context.getSystemService( Context.WIFI_SERVICE);
		if (wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
			
	        WifiInfo info = wifi.getConnectionInfo ();

	        if (null != info && info.getIpAddress () != 0) {
				bandwidth = WIFI;
	        } 
		}
		
		// '?' is added only when absent, so the first '&' pair opens the query, e.g. "p" becomes
		// "p?&bw=wifi…".
		if( !mUrl.contains(QUESTION_MARK))
			strBuilder.append(QUESTION_MARK);
			
		addParam(strBuilder, BW, bandwidth);
		addParam(strBuilder, WIDTH, ""+Configuration.ScreenWidth);
		addParam(strBuilder, HEIGHT, ""+Configuration.ScreenHeight);
		addParam(strBuilder, USERAGENT, Configuration.getUserAgent());
		addParam(strBuilder, APIVER, EXPRESS_VERSION);

		return strBuilder.toString();

	}
	
	/**
	 * Parses data as it is, without decompression, after logging the whole body decoded with the
	 * default charset; failures only set isError and it always returns true.
	 */
	public boolean ProcessResponse() throws EOFException {

		try{

			ByteArrayInputStream stm = new ByteArrayInputStream(data);
			
			// DEBUG
			String str = new String(data);
			Diagnostics.d("MPP Video response : ", str);
			
		     /* Get a SAXParser from the SAXPArserFactory. */ 
		     SAXParserFactory spf = SAXParserFactory.newInstance(); 
		     SAXParser sp = spf.newSAXParser(); 

		     /* Get the XMLReader of the SAXParser we created. */ 
		     XMLReader xr = sp.getXMLReader(); 
		     /* Do not load external entities. */ 
		     xr.setEntityResolver(new EntityResolver() {
		         public InputSource resolveEntity(String publicId, String systemId) {
		             return new InputSource(new StringReader(""));
		         }
		     });
		     /* Create a new ContentHandler and apply it to the XML-Reader*/ 
		     myXmlHandler handler = new myXmlHandler(); 
		     xr.setContentHandler(handler); 

		     /* Parse the xml data. */ 
		     xr.parse(new InputSource(stm)); 

		} catch( IOException e) {
			isError = true;
			Diagnostics.e(TAG, e);
		} catch ( SAXException e ) {
			isError = true;
			Diagnostics.e(TAG, e);

		} catch ( ParserConfigurationException e ) {
			isError = true;
			Diagnostics.e(TAG, e);
		}
		catch (Exception e){
			isError = true;
			Diagnostics.e(TAG, e);		
		}
		return true;
	}
	
	/**
	 * Keeps text only inside <error>, because the media location comes from an attribute; with
	 * several <media> elements the last one wins, and one without a location attribute sets
	 * mVideoUrl to null.
	 */
	private class myXmlHandler extends DefaultHandler {

		private static final String tagMedia = "media";
		private static final String tagError = "error";
		private static final String attrLocation = "location";

		private boolean inError = false;
		StringBuilder error;

		public myXmlHandler() {
		}

		/**
		 * Start Element
		 */
		public void startElement(String uri, String name, String qName,
				Attributes atts) {

			if (name.equals(tagMedia)) {
				

				mVideoUrl = atts.getValue(attrLocation);
				Diagnostics.d("MppVideo URL : ", mVideoUrl);
									
			} else if (name.equals(tagError)) {

				inError = true;
				// Sets the outer request's isError, marking the call failed even though HTTP
				// returned 200.
				isError = true;
				error = new StringBuilder();

			}

		}

		/**
		 * End Element
		 */
		public void endElement(String uri, String name, String qName)
				throws SAXException {
			// ignore the message body
			if (name.equals(tagError) && (error != null)) {

				// The error text is logged at error level and also becomes the response string.
				Diagnostics.e(TAG, error.toString());
				mResponse = error.toString();
			}
		}

		/**
		 * Characters within the Element
		 */
		public void characters(char[] ch, int start, int length) {
		
			if (inError) {
				
				error.append(ch, start, length);
			}
		}
	}


}
