/*
 * Server call that asks for a gzip reply by adding fmt=gzip to the base form body.
 * ProcessResponse() decompresses data and runs it through a SAX handler, which copies the text of
 * a <message> or <error> element into mResponse. An <error> element also sets isError. The caller
 * chooses the servlet path through the constructor.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.debug.Diagnostics;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.StringReader;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class MppShare extends MppServerBase {
	
	public MppShare(ISupportProgress progress, String servlet) {
		super( progress );
		// Assigns the inherited SERVLET field that ConstructURL() appends and usage rows record.
		SERVLET = servlet;
	}

	public int getCallId(){
		return SuperCallConstants.MppShare;
	}
	
	@Override
	protected void  initialize_proxy(){
	}
	
	protected String ConstructPOST()
	{
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(super.ConstructPOST());
		// Appended after the base pairs, so the body still starts with '&'.
		addParam(strBuilder, FORMAT, "gzip");
		
		return strBuilder.toString();
	}
	
	/**
	 * Failures only set isError and the method still returns true. GZIPInputStream reads the gzip
	 * header while it is being constructed, so a body that is not gzip fails there with an
	 * IOException.
	 */
	public boolean ProcessResponse() throws EOFException {

		try {
			
			ByteArrayInputStream stm = new ByteArrayInputStream(data);
			GZIPInputStream gs = new GZIPInputStream(stm);
		
			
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
		    xr.parse(new InputSource(gs)); 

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
		
		return true;
	}
	
	
	/**
	 * Per-parse state: each <message> or <error> start tag opens a fresh builder, and text is
	 * appended while the matching flag is set.
	 */
	private class myXmlHandler extends DefaultHandler{
		
		private static final String tagMessage = "message";	
		private static final String tagError = "error";
			
		private boolean inMessage = false;
		private boolean inError = false;
		StringBuilder message;
		StringBuilder error;
		
	    public myXmlHandler(){ 
	    }
		
	    /**
	     * Start Element
	     */
	    public void startElement( String uri, String name, String qName, Attributes atts ) {
	        // If we're still at the beginning of certain element, then create a
	        // new StringBuilder object for later use
	        if ( name.equals( tagMessage ) ) {
	            inMessage = true;
	            message = new StringBuilder();
	        } else if ( name.equals( tagError ) ) {
	            inError = true;
	            // Sets the outer request's isError, so an <error> element marks the call failed
	            // even though HTTP returned 200.
	            isError = true;
	            error = new StringBuilder();
	        } else {
	            // Other tags are ignored
	        }
	       
	    }
	    
	    /**
	     * End Element
	     */
	    public void endElement( String uri, String name, String qName ) throws SAXException {
	        // When both elements are present, whichever ends last decides mResponse.
	        if ( name.equals( tagMessage ) && (message != null) ) {
	            // We finished the element <message>, so use its text as the response
	            mResponse = message.toString();
	        }
	        if ( name.equals( tagError ) && (error != null) ) {
	            // We finished the element <error>, so use its text as the response
	            mResponse = error.toString();
	            Diagnostics.d(TAG, error.toString());
	        }
	    }
	    
	    /**
	     * Characters within the Element
	     */
	    public void characters( char[] ch, int start, int length ) {
	        // Append text to the open element
	        if ( inMessage ) {
	             // SAX can deliver one element's text in several calls, so each chunk is appended
	             // rather than assigned.
	             message.append( ch, start, length );
	        }
	        if ( inError ) {
	            error.append( ch, start, length );
	       }
	    }
	}
}
