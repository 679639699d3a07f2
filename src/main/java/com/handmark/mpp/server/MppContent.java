/*
 * Downloads the full HTML for a story, or for any URL, from the "content?" servlet as a gzip
 * reply. The Story constructor takes the story's full-story link and title HTML. The other
 * constructor takes a raw URL and title. ProcessResponse gunzips and joins the body, and unless
 * the body starts with the error marker, it stores the HTML in the Story (marking its bookmark
 * item dirty) or in StoryHtml.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.debug.Diagnostics;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

public class MppContent extends MppServerBase {

	private static final String URL = "url";
	private static final String TITLE = "title";
	private static final String IM = "im";
	private static final String ERROR = "FULL_STORY_ERROR";
	public Story sItem = null;
	public String sUrl = "";
	public String sTitle = "";
	/**
	 * Chooses where ProcessResponse puts the downloaded HTML: into the Story, or into StoryHtml.
	 */
	private boolean isStory = false;

	public MppContent(ISupportProgress progress, Story item) {
		super(progress);
		SERVLET = "content?";
		// With a null item, sUrl and sTitle stay empty and isStory stays false, so any result goes
		// to StoryHtml.
		if (item != null) {
			sItem = item;
			isStory = true;
			sUrl = sItem.getFullStoryLink();
			sTitle = sItem.TitleHtml;
		}
	}

	public MppContent(ISupportProgress progress, String url, String title) {
		super(progress);
		SERVLET = "content?";
		isStory = false;
		sUrl = url;
		sTitle = title;
	}
	
	public String StoryHtml = "";	
	
	public String getStoryHtml(){
		return StoryHtml;
	}

	@Override
	public int getCallId() {
		return SuperCallConstants.MppContent;
	}

	@Override
	protected void initialize_proxy() {
	}

	@Override
	protected String ConstructPOST() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(super.ConstructPOST());
		addParam(strBuilder,FORMAT,"gzip");
		addParam(strBuilder,PW, AppSettings.getInstance().getPassword());
		// Sends im=none when the configuration does not support inline images.
		if (!Configuration.supportInlineImages())
			addParam(strBuilder,IM, "none");
		addParam(strBuilder,URL, sUrl);
		// The title is posted only for Story-based requests; the title given to the URL
		// constructor is never sent.
		if (sItem != null) {
			addParam(strBuilder,TITLE, sTitle);
		}
		return strBuilder.toString();
	}

	@Override
	public boolean ProcessResponse() throws EOFException {
		try {
			InputStream stm = new GZIPInputStream(new ByteArrayInputStream(data));			
			StringBuilder body = new StringBuilder();
			// The reader decodes with the platform default charset, and readLine drops line
			// terminators, so lines are joined with no separator.
			BufferedReader reader = new BufferedReader(new InputStreamReader(stm));
			String line;
			while ((line = reader.readLine()) != null) {
				body.append(line);
			}
			// The body is rejected only when it starts with the marker. A body without the marker
			// (-1) or with it further in is accepted.
			if(body.indexOf(ERROR) != 0) {
				if (isStory) {
					// The owning bookmark item is marked dirty, when found, before the story text
					// is set.
					BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(sItem.Bookmark);
					if (bItem != null) {
						bItem.SetDirty();
					}
					sItem.setHtmlText(body);
				} else {
					StoryHtml = body.toString();
				}
			} 
		} catch (IOException e) {
			Diagnostics.e(TAG, e); 
		}
		return true;
	}
}
