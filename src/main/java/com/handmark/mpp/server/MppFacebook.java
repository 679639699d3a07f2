/*
 * Sends one of three requests to the "facebook?" servlet, chosen by the perms and key arguments: a
 * permissions call, a key call, or a share post. A share post carries the stored session with the
 * url, title, message and tn. ConstructURL builds the whole query string itself: the endpoint with
 * a trailing slash, the servlet, device model, branding if set, platform, user, distribution, and
 * at most one of the perms or key flags. ProcessResponse parses the uncompressed XML reply.
 * Message or error text goes to mResponse, the facebookauth url attribute goes to mFBUrl, and any
 * failure sets isError.
 */
package com.handmark.mpp.server;

import android.os.Build;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MppFacebook extends MppServerBase {
	
	private static final String URL = "url";
	private static final String PERMS = "perms";
	private static final String KEY = "key";
	private static final String TITLE = "title";
	private static final String MESSAGE = "msg";
	private static final String SESSION = "sess";
	private static final String TN = "tn";
	
	private String mTitle = "";
	private String mUrl = "";
	private String mMessage = "";
	private String mTn = "";
	private String mSession = "";
	private String mFBUrl = "";
	private int mKey = 0;
	private int mPerms = 0;

	public MppFacebook(ISupportProgress progress, int perms, int key, String msg,
			String url, String title, String tn) {
		super(progress);
		SERVLET="facebook?";
		mKey = key;
		mPerms = perms;
		// Share fields are captured only when perms plus key is zero, for example 0 and 0. For a
		// perms or key request they stay empty.
		if (mPerms + mKey == 0) {
			mTitle = title;
			mMessage = msg;
			mTn = tn;
			mUrl = url;
			mSession = AppSettings.getInstance().getFBSession();
		}
	}
	
	@Override
	public int getCallId() {
		// perms == 1 takes precedence over key == 1; any other pair maps to the plain share call
		// id.
		return (mPerms == 1) ? SuperCallConstants.MppFBPerms : 
			(mKey == 1) ? SuperCallConstants.MppFBKey : SuperCallConstants.MppFacebook;
	}

	@Override
	protected void initialize_proxy() {
	}
	
	@Override
	protected String ConstructURL() {
		StringBuilder strBuilder = new StringBuilder(); 
		strBuilder.append(getServerEndpoint());
		// A slash is added only when the endpoint does not already end with one.
		if(!strBuilder.toString().endsWith(SLASH))
			strBuilder.append(SLASH);
		strBuilder.append(SERVLET);
		addParam(strBuilder,DEVICE,Build.MODEL);
		String br = Configuration.getProperty(BRANDING);
		// Branding is added only when the configured value is non-empty.
		if (br.length() > 0)
			addParam(strBuilder,BR, br);

		addParam(strBuilder,PL, ANDROID);
		addParam(strBuilder,USER, AppSettings.getInstance().getUser());
		addParam(strBuilder,DIST, Configuration.getDistribution());

		// perms is checked before key, so at most one flag is sent.
		if(mPerms == 1)
			addParam(strBuilder,PERMS, "1");
		else if (mKey ==1)
			addParam(strBuilder,KEY, "1");
		
		return strBuilder.toString();  
	}
	
	@Override
	protected String ConstructPOST() {
		StringBuilder strBuilder = new StringBuilder(); 
		strBuilder.append(super.ConstructPOST());
		
		if (mPerms + mKey == 0) {
			// Without a stored session, nothing beyond the base parameters is posted. Each share
			// field is sent only when it is non-empty.
			if (mSession != null && mSession.length() > 0) {
				addParam(strBuilder,SESSION, mSession);
				if (mUrl != null && mUrl.length() > 0)
					addParam(strBuilder,URL, mUrl);
				if (mTitle != null && mTitle.length() > 0)
					addParam(strBuilder,TITLE, mTitle);
				if (mMessage != null && mMessage.length() > 0)
					addParam(strBuilder,MESSAGE, mMessage);
				if (mTn != null && mTn.length() > 0)
					addParam(strBuilder,TN, mTn);
			}
		}
		return strBuilder.toString();  
	}


	private class myXmlHandler extends DefaultHandler{

		private static final String tagMessage = "message";
		private static final String tagError = "error";
		private static final String tagFacebookauth = "facebookauth";
		
		private boolean inMessage = false;
		private boolean inError = false;
		
		StringBuilder message;
		StringBuilder error;
		
		
		public myXmlHandler() {
			super();
		}

		@Override 
		public void startElement(String uri, String name, String qName,
				org.xml.sax.Attributes atts) {
			if (name.equals(tagMessage)) {
				inMessage = true;
				message = new StringBuilder(); 
			} else if (name.equals(tagError)) { 
				inError = true;
				// The request is marked failed as soon as an error element opens, before its text
				// is read.
				isError = true;
				error = new StringBuilder();
			}else if (name.equals(tagFacebookauth)) {
				// The attribute name is "url", the same constant used for the url parameter.
				setFBUrl(atts.getValue(URL));
			}
		}
		@Override
		public void endElement(String uri, String name, String qName) 
		throws SAXException
		{
			// Text is stored when the element closes. If both a message and an error close, the
			// one that closes last is left in mResponse.
			if (name.equals(tagMessage)) {
				if(message != null)
					mResponse = message.toString();
			} else if (name.equals(tagError)) {
				if (error != null){
					Diagnostics.e(TAG, error.toString()); 
	        		mResponse =  error.toString();
				}
			} 
		}	
		
		@Override
		public void characters(char[] ch, int start, int length)
		{
			// The message flag is checked first, so message text wins while both flags are set.
			if (inMessage) {
				message.append(ch, start, length);
			} else if (inError) {
				error.append(ch, start, length);
			}
		}
	}

	@Override
	public boolean ProcessResponse() throws EOFException {
		try {
			// Unlike the other calls here, the reply is parsed as raw bytes with no gzip layer.
			ByteArrayInputStream stm = new ByteArrayInputStream(data);

			SAXParserFactory spf = SAXParserFactory.newInstance();
			javax.xml.parsers.SAXParser sp;
			sp = spf.newSAXParser();
			org.xml.sax.XMLReader xr = sp.getXMLReader();
			myXmlHandler handler = new myXmlHandler();
			xr.setContentHandler(handler);
			xr.parse(new InputSource(stm));

		} catch (IOException e) {
			// Every failure path sets isError, and the method still returns true.
			isError = true;
			Diagnostics.e(TAG, e); 
		} catch (SAXException e) {
			isError = true;
			Diagnostics.e(TAG, e); 
		} catch (ParserConfigurationException e) {
			isError = true;
			Diagnostics.e(TAG, e); 
		} catch (Exception e) {
			isError = true;
			Diagnostics.e(TAG, e); 
		}
		return true;
	}

	public void setFBUrl(String mFBUrl) {
		this.mFBUrl = mFBUrl;
	}

	public String getFBUrl() {
		return mFBUrl;
	}
}
