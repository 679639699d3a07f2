/*
 * Sends a user name and password to the auth servlet and reads back a token or an error message.
 * ConstructURL builds the URL from the secure base URL and client properties, and ConstructPOST
 * adds the credentials to the base POST body. ProcessResponse parses the XML reply with SAX and
 * stores the token or error text in mResponse. It sets isError when an error element arrives or
 * the reply comes back empty, and in the empty case it puts the auth_error string in mResponse.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.ironman.R;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class MppAuth extends MppServerBase 
{
	/**
	 * The progress object goes to the base class; the credentials are kept until ConstructPOST
	 * adds them.
	 */
	public MppAuth(ISupportProgress progress, String user, String password)
	{
		super(progress);
		
		mUser= user;
		mPassword = password;
		SERVLET = "auth?";
	}

	String mUser;
	String mPassword;
	
	@Override
	public int getCallId() 
	{
		return SuperCallConstants.MppAuth;
	}

	@Override
	protected void initialize_proxy() 
	{
	}
	
	/**
	 * Builds the URL from mpp-baseurlSecure instead of the base class default. A slash is added
	 * after the server and after the client segment only when missing, so server "host" or "host/"
	 * with client "c" both give "host/c/auth?" followed by the version and branding parameters.
	 */
	protected String ConstructURL()
	{
		StringBuilder strBuilder = new StringBuilder();
		String server = Configuration.getProperty("mpp-baseurlSecure");
		
		strBuilder.append(server);

		if (!strBuilder.toString().endsWith(SLASH))
		{
			strBuilder.append(SLASH);
		}
		
		strBuilder.append( Configuration.getProperty(CLIENT));
		
		if (!strBuilder.toString().endsWith(SLASH))
		{
			strBuilder.append(SLASH);
		}
		strBuilder.append(SERVLET);
		
		
        addParam(strBuilder, VER, Configuration.getProperty(VERSION));
        
        String br = Configuration.getProperty(BRANDING);
        // Branding is sent only when the property is non-empty.
        if (br.length()>0)
        {
        	addParam(strBuilder, BR, br);
        }
		
		return strBuilder.toString();
	}
	

	/**
	 * Credentials go in the POST body, not in the URL built above.
	 */
	protected String ConstructPOST()
	{
		StringBuilder strBuilder = new StringBuilder();
		
        strBuilder.append(super.ConstructPOST());
	    
		addParam(strBuilder, USER, mUser);
        addParam(strBuilder, PW, mPassword);
		
		return strBuilder.toString();
	}
	
	
	/**
	 * Returns true in every case; callers find out about failure only through isError and
	 * mResponse.
	 */
	public boolean ProcessResponse() throws EOFException
	{
		try
		{
			// Get a SAXParser from the SAXPArserFactory 
			ByteArrayInputStream stm = new ByteArrayInputStream(data);
			SAXParserFactory spf = SAXParserFactory.newInstance(); 
			SAXParser sp = spf.newSAXParser(); 

			// Get the XMLReader of the SAXParser we created 
			XMLReader xr = sp.getXMLReader(); 
			try
			{
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (SAXException e)
			{
				// The reader does not support these features
			}
			
			// Create a new ContentHandler and apply it to the XML-Reader 			
			myXmlHandler handler = new myXmlHandler();
			xr.setContentHandler(handler);
			xr.parse(new InputSource(stm));
			
			
			// Check for blank response or an error returned from the server.
			if ( (isError==false && mResponse==null) || (mResponse.length()==0))
			{
				mResponse = Configuration.getApplicationContext().getString(R.string.auth_error);
				isError=true;
			}
		} catch (IOException e) { 
			Diagnostics.e(TAG, e); 
			// I/O and SAX failures set an error response. The parser-configuration and generic
			// catches below only log, leaving mResponse and isError as they were.
			setErrorResponse(Configuration.getApplicationContext().getString(R.string.auth_error));
		} catch (SAXException e) {
			Diagnostics.e(TAG, e); 
			setErrorResponse(Configuration.getApplicationContext().getString(R.string.auth_error));
		}
		catch(ParserConfigurationException e)
		{
			Diagnostics.e(TAG, e); 
		}
		catch(Exception e)
		{
			Diagnostics.e(TAG, e); 
		}
		
		
		return true;
	}
	
	/**
	 * sbValue is non-null only between the start and end of an error or token element, so text
	 * anywhere else is dropped.
	 */
	private class myXmlHandler extends DefaultHandler 
	{
		private static final String tagError = "error";
		private static final String tagToken = "token";
		private boolean inError = false;
		private boolean inToken = false;
		StringBuilder sbValue = null;
		
		@Override			
		public void startElement(String uri, String name,  String qName, Attributes atts) 
		{	if (name.equals(tagError))
			{
				sbValue = new StringBuilder();
				inError = true;
				// isError is set as soon as the element opens, so even an empty error element
				// marks the call as failed.
				isError = true;
			}
			else if (name.equals(tagToken))
			{
				sbValue = new StringBuilder();
				inToken = true;
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException 
		{	
			if (localName.equals(tagError))
			{
				if (sbValue!=null)
				{
					// Error and token both write mResponse, so a later element's text replaces an
					// earlier one's, while isError stays true once set.
					mResponse = sbValue.toString();
				}
				Diagnostics.e(TAG, "Auth Error:" + mResponse);
				inError = false;
				sbValue = null;
			}
			else if (localName.equals(tagToken))
			{
				if (sbValue!=null)
				{
					mResponse = sbValue.toString();
				}
				Diagnostics.d(TAG, "Auth token received");
				inToken = false;
				sbValue = null;
			}
		}
		
		@Override
		public void characters(char[] ch, int start, int length) 
		{	
			if (sbValue!=null)
			{
				if (inError)
				{
					sbValue.append(ch, start, length);
				}
				else if (inToken)
				{
					sbValue.append(ch, start, length);
				}
			}
		}
	}
}
