/*
 * Builds and parses requests to the adserver/ads servlet on top of the MppServerBase request
 * cycle. The constructor used decides the request. The single-argument one asks for a new ad,
 * sending screen size, user agent, device id and any product id. The other reports a view or click
 * on an ad already shown, tagged with a minute-precision local timestamp. ProcessResponse parses
 * the XML reply with SAX and leaves the results in the public m* fields.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class MppAdvertisement extends MppServerBase 
{	
	private static final String HEIGHT = "h";
	private static final String WIDTH = "w";
	private static final String PRODUCTID = "productid";
	private static final String REPORT = "report";
	private static final String NOAD = "noad";
	private static final String ADTYPE = "type";
	private static final String ADTAB = "tab";
	private static final String USERAGENT = "ua";
	private static final String UDID = "udid";


	/**
	 * Filled from the ads element's ttl attribute times 1000, so ttl="30" gives 30000; it stays 0
	 * when the attribute is absent.
	 */
	public long mTTL = 0;
	/**
	 * Taken from the ad element's end attribute, so it becomes null rather than empty when that
	 * attribute is missing.
	 */
	public String mTimeStamp = ""; 
	/**
	 * Taken from the img element's src attribute; it is null when src is absent.
	 */
	public String mImage = ""; 
	public String mLink = ""; 
	public String mText = ""; 
	public String mAltText = ""; 
	public String mAudit = "";
	public String mReport = "";
	   
	/**
	 * Text of the report being sent back; it is used only when AdReportType is not -1.
	 */
	public String AdReport = "";
	/**
	 * -1 requests a new ad, 0 reports a view, and any other value reports a click.
	 */
	public int AdReportType = -1;

	/**
	 * Sent as the tab parameter, and only when it is non-empty.
	 */
	public String AdTab = "";
	
	/**
	 * Leaves AdReportType at -1, so ConstructPOST builds a request for a new ad.
	 */
	public MppAdvertisement(String adTab)
	{
		AdTab = adTab;
		SERVLET = "adserver/ads?";
		mAppendClient = false;
	}
	/**
	 * Any reportType other than -1 turns this into a view or click report instead of an ad
	 * request.
	 */
	public MppAdvertisement(String report, int reportType, String adTab)
	{
		AdReport = report;
		AdReportType = reportType;
		AdTab = adTab;
		SERVLET = "adserver/ads?";
		mAppendClient = false;
	}
	
	@Override
	public int getCallId() 
	{
		return SuperCallConstants.MppAdvertisement;
	}

	@Override
	protected void initialize_proxy() 
	{
	}
	
	/**
	 * Starts from the base POST body and adds locale and the optional tab, then branches on
	 * AdReportType. The report form sends noad=1, the report text and a typed timestamp; the
	 * request form sends device and screen details.
	 */
	protected String ConstructPOST()
	{
		StringBuilder strBuilder = new StringBuilder();
		
        strBuilder.append(super.ConstructPOST());
	    
		addParam(strBuilder, LOCALE, Configuration.getEdition());
		
		if (AdTab.length()>0)
		{
			addParam(strBuilder, ADTAB, AdTab);
		}
		
		if (AdReportType!=-1)
		{
			// If reporting view/click data on an existing ad them generate this form
			addParam(strBuilder, NOAD, "1");

			addParam(strBuilder, REPORT, AdReport);
			
			Date dt = new Date();
			// Date.getYear counts from 1900 and getMonth from 0, hence the +1900 and +1. Values
			// are in the default time zone, and seconds are always written as 00, so an event at
			// 14:07 ends in T14:07:00.
			String dtFmt = String.format("%d-%02d-%02dT%02d:%02d:00", dt.getYear() + 1900, dt.getMonth() + 1, dt.getDate(), dt.getHours(), dt.getMinutes() );
			
			// Only 0 is a view; every other non -1 type, not just 1, is sent as a click.
			if (AdReportType==0)
			{
				addParam(strBuilder, ADTYPE, "view," + dtFmt);
			}
			else
			{
				addParam(strBuilder, ADTYPE, "click," + dtFmt);
			}
			
				
		}
		else
		{
			// Request the data for a new ad, send up the pro key
	        
			String productid = AppSettings.getInstance().getProductid();
			
	        // An empty product id is left off the request entirely.
	        if (productid.length()>0)
	        {
	        	addParam(strBuilder, PRODUCTID, productid);
	        }
	       
	        // Prefixing the empty string turns the int screen size into its decimal text.
	        addParam(strBuilder, WIDTH, "" + Configuration.ScreenWidth);			
			addParam(strBuilder, HEIGHT, "" + Configuration.ScreenHeight);

		    addParam(strBuilder, USERAGENT, Configuration.getUserAgent());
		    
		    addParam(strBuilder, UDID, Configuration.getDeviceID());
		}
				
		
		return strBuilder.toString();
	}


	
	
	/**
	 * Parses the reply bytes held in data. Every I/O, parser or other failure is only logged, and
	 * the method returns true regardless, so after a failure the m* fields keep whatever the parse
	 * had reached.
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
				// Turns off external entity resolution; a reader that rejects either feature is
				// still used as it is.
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
		} 
		catch (IOException e) 
		{ 
			Diagnostics.e(TAG, e); 
		} 
		catch (SAXException e) 
		{
			Diagnostics.e(TAG, e); 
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
	 * Keeps one in* flag per text-bearing element. characters appends to the builder of the first
	 * flag that is set, and endElement copies that builder into the matching outer field. Builders
	 * are never cleared, so a repeated element's text is appended to the earlier text instead of
	 * replacing it.
	 */
	private class myXmlHandler extends DefaultHandler 
	{
		private static final String tagAds = "ads";
		private static final String tagError = "error";
		private static final String tagAd = "ad";
		private static final String tagImage = "img";
		private static final String tagLink = "link";
		private static final String tagText = "text";
		private static final String tagAltText = "alttext";
		private static final String tagAudit = "audit";
		private static final String attrTTL = "ttl";
		private static final String attrSrc = "src";
		private static final String attrEnd = "end";
		private static final String tagReport = "report";
		
		

		private boolean inLink = false;
		private boolean inText = false;
		private boolean inAltText = false;
		private boolean inAudit = false;
		private boolean inReport = false;
		private boolean inError = false;
		
		StringBuilder currentError = new StringBuilder();

		@Override			
		public void startElement(String uri, String name,  String qName, Attributes atts) 
		{	
			if (name.equals(tagAds))
			{
				String str = atts.getValue(attrTTL); 
				
				if (str!=null)
				{
					// Seconds become milliseconds, so ttl="60" sets mTTL to 60000.
					mTTL = Utils.ParseInteger(str) * 1000;
				}
			}
			else if (name.equals(tagAd))
			{
				mTimeStamp = atts.getValue(attrEnd); 				
			}
			else if (name.equals(tagImage))
			{
				mImage = atts.getValue(attrSrc);				
			}
			else if (name.equals(tagLink))
			{
				inLink = true;
			}
			else if (name.equals(tagText))
			{
				inText = true;
			}
			else if (name.equals(tagAltText))
			{
				inAltText = true;
			}
			else if (name.equals(tagAudit))
			{
				inAudit = true;
			}
			else if (name.equals(tagReport))
			{
				inReport = true;
			}
			else if (name.equals(tagError))
			{
				inError = true;
			}
			
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException 
		{	
			if (localName.equals(tagLink))
			{
				// The whole text seen since the link element opened becomes mLink, even when the
				// parser split it across several characters calls.
				mLink = mLinkBuilder.toString();
				inLink = false;
			}
			else if (localName.equals(tagText))
			{			
				mText = mTextBuilder.toString();
				inText = false;
			}
			else if (localName.equals(tagAltText))
			{			
				mAltText = mAltTextBuilder.toString();
				inAltText = false;
			}
			else if (localName.equals(tagAudit))
			{			
				mAudit = mAuditBuilder.toString();
				inAudit = false;
			}
			else if (localName.equals(tagReport))
			{			
				mReport = mReportBuilder.toString();
				inReport = false;
			}
			else if (localName.equals(tagError))
			{			
				// Error text is only logged; no field or flag records it for the caller.
				Diagnostics.e(TAG, currentError.toString());
				inError = false;
			}
		}
		
		@Override
		public void characters(char[] ch, int start, int length) 
		{	
			// The chain stops at the first set flag, so if two elements were open at once the one
			// earlier in this order would receive the text.
			if (inLink)
			{
				mLinkBuilder.append(ch, start, length);
			}
			else if (inText)
			{			
				mTextBuilder.append(ch, start, length);
			}
			else if (inAltText)
			{			
				mAltTextBuilder.append(ch, start, length);
			}
			else if (inAudit)
			{			
				mAuditBuilder.append(ch, start, length);
			}
			else if (inReport)
			{			
				mReportBuilder.append(ch, start, length);
			}
			else if (inError)
			{			
				currentError.append(ch, start, length);
			}
		}
		
		
		/**
		 * A new handler is made for each ProcessResponse call, so these builders start empty on
		 * every parse.
		 */
		public StringBuilder mLinkBuilder = new StringBuilder();
		public StringBuilder mTextBuilder = new StringBuilder();
		public StringBuilder mAltTextBuilder = new StringBuilder();
		public StringBuilder mAuditBuilder = new StringBuilder();
		public StringBuilder mReportBuilder = new StringBuilder();
	}

}
