/*
 * Registers a new account for this device with the newUser servlet and stores the credentials the
 * server sends back. ConstructPOST sends an empty username, password and email, the device ID with
 * its hash, the parent catalog, the phone number, and the branding and recreate flags when they
 * apply. ProcessResponse un-gzips the raw response bytes in data and runs them through a SAX
 * parse. The inner handler writes the username and password into AppSettings as each element
 * closes, and it marks the account as existing when the server flags a duplicate. After a parse
 * that throws nothing, it can start a feed refresh on a new thread.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class MppNewUser extends MppServerBase {
	
	// Tags
	private static final String USER = "username";
	private static final String HASH = "hash";
	private static final String PW = "password";
	private static final String PARENT = "parent";
	private static final String EMAIL = "email";
	private static final String UNIQUE = "unique";
	private static final String CELL = "cell";
	private static final String POPULATE = "populate";
	private static final String RECREATE = "recreate";
	private static final String CLIENT = "client";
	
	/**
	 * When true, a parse that completes starts a background MppRSS refresh; it is fixed at
	 * construction.
	 */
	boolean mUpdateContent = false;

	public MppNewUser(ISupportProgress iProgress, boolean bUpdateContent) {
		super(iProgress);
		// Assigned after super(iProgress) returns, so this servlet path replaces whatever the base
		// constructor left in SERVLET.
		SERVLET = "newUser?";
		mUpdateContent = bUpdateContent;
	}

	@Override
	public int getCallId() {
		return SuperCallConstants.MppNewUser;
	}

	@Override
	protected void initialize_proxy() {
	}
	
	@Override
	protected String ConstructPOST() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(super.ConstructPOST());
		// The response is requested gzipped because ProcessResponse always wraps data in a
		// GZIPInputStream; a plain response would throw an IOException that only gets logged.
		addParam(strBuilder, FORMAT, MppRSSBase.GZIP);	
		// Username and password go out empty; the server's reply supplies both, and the handler
		// stores them.
		addParam(strBuilder, USER, "");			
		addParam(strBuilder, PW, "");
		{
		    // Only a non-empty branding value adds the client parameter; br must not be null,
		    // since length() is called on it.
		    final String br = Configuration.getProperty(BRANDING);
			if ( br.length() > 0 )	{
		        addParam(strBuilder, CLIENT, br);
			}			
		}
	    addParam(strBuilder, PARENT, Configuration.getParentCatalog());	    
		addParam(strBuilder, EMAIL, "");
		addParam(strBuilder, UNIQUE, Configuration.getDeviceID());
		// The same device ID is sent a second time in hashed form alongside the plain value.
		addParam(strBuilder, HASH, Utils.hashUnique(Configuration.getDeviceID()));
		addParam(strBuilder, POPULATE, "1");
		addParam(strBuilder, CELL, Configuration.getPhoneNumber());
		// The recreate parameter is present only when the configuration asks for it; otherwise it
		// is omitted rather than sent as 0.
		if (Configuration.accountRecreate())
		    addParam(strBuilder, RECREATE, "1");
		return strBuilder.toString();
	}
	
	@Override
	public boolean ProcessResponse() throws EOFException {
		myXmlHandler handler;
		
        try { 
        	ByteArrayInputStream stm = new ByteArrayInputStream(data);
        	GZIPInputStream gs = new GZIPInputStream(stm);
        	SAXParserFactory spf = SAXParserFactory.newInstance();
        	SAXParser sp;
    		
        	sp = spf.newSAXParser();

        	XMLReader xr = sp.getXMLReader();
        	// Do not resolve external entities from the response
        	xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	
        	handler = new myXmlHandler();
        	xr.setContentHandler (handler);
        	
        	// The parse calls the handler for each element, and each credential lands in
        	// AppSettings as soon as its end tag is read, so an error later in the stream leaves
        	// the earlier values stored.
        	xr.parse( new InputSource(gs) );
        	
    		// Any exception above jumps to the catch blocks, so the refresh starts only after a
    		// parse without errors. With remain null and sendTokens true, the MppRSS constructor
    		// leaves noitems off and sends the cached tokens.
    		if ( mUpdateContent ) {
                MppRSS ps = new MppRSS(mProgress, null, true);
    			new Thread(ps).start();
    		}    		
        } catch (IOException e) {
        	Diagnostics.e(TAG, e);
        } catch (SAXException e) {
        	Diagnostics.e(TAG, e);
        } catch (ParserConfigurationException e) {
        	Diagnostics.e(TAG, e);
		} catch (Exception e) {
        	Diagnostics.e(TAG, e);
		}		
		// Returns true on every path, including after a logged IOException or SAXException, so a
		// caller cannot detect failure from the return value.
		return true;
	}
	
    /**
     * Tracks whether the parser is inside a username or password element with two flags and
     * collects their text into separate buffers.
     */
    private class myXmlHandler extends DefaultHandler 
    {
        private static final String tagUserName = "username";
        private static final String tagPassword = "password";
        private static final String tagDup = "dup";
        
        private boolean inUserName = false;
    	private boolean inPassword = false;
        
        StringBuilder username, password;
       
        
        public myXmlHandler() 
        {

        }
        
        @Override
        public void startElement(String uri, String name, String qName,
        		Attributes atts)
        {
        	if (name.equals(tagUserName)) 
        	{
        		inUserName = true;
        		// A new buffer on each start tag keeps text from an earlier username element out
        		// of this one.
        		username = new StringBuilder();
        		String value = atts.getValue(tagDup);
        		
            	// Only a dup attribute of exactly "1" sets the flag; a missing or different value
            	// leaves the existing setting unchanged rather than clearing it.
            	if (value != null && value.equals("1")) {
            		AppSettings.getInstance().setAccountExists(true);
            	}
        	}
        	else if (name.equals(tagPassword)) 
        	{
        		password = new StringBuilder();
        		inPassword = true;
        	}
        }
        
        @Override
		public void endElement(String uri, String name, String qName) throws SAXException 
		{
			if (name.equals(tagUserName)) 
			{
				// The null check covers an end tag arriving with no matching start tag, when no
				// buffer was ever created.
				if (username != null)
					AppSettings.getInstance().setUser(username.toString());
				inUserName = false;
				Diagnostics.d(TAG, "User");
			}
			else if (name.equals(tagPassword))
			{
				if (password != null)
					AppSettings.getInstance().setPassword(password.toString());
				Diagnostics.d(TAG, "End Password");
				inPassword = false;
			}
		}
        
		@Override
		public void characters(char[] ch, int start, int length)
		{
            // SAX may deliver an element's text in several chunks, so each chunk is appended; text
            // outside both elements is ignored.
            if(inUserName)
                username.append(ch, start, length);
            else if(inPassword)
                password.append(ch, start, length);
		}
		
	}
}
