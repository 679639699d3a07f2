/*
 * Shows one story as title, timestamp, author, optional lead image and an HTML body in a WebView,
 * with a radio bar that switches the body between abstract and full story. initialize binds every
 * view from mStory and renders the abstract through onCheckedChangeListener. A finished MppContent
 * call later posts mFinishedProgressTask, and a late image arrives through onImageReady, which
 * posts mUpdateStoryImage, so both view updates run on the UI thread. setImage caches one scaled
 * copy in mFullImage, which initialize recycles for each new story.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.SuperCallConstants;
import com.handmark.mpp.util.Utils;

import java.net.HttpURLConnection;
import java.util.Date;

public class StoryView2 extends StoryView implements Enclosure.ImageReadyListener {

	
	/**
	 * Re-reads the first image enclosure and shows its bitmap if one is now loaded; a still-null
	 * bitmap leaves the image area hidden as initialize left it.
	 */
	final Runnable mUpdateStoryImage = new Runnable() {
		public void run() {
			Diagnostics.d(TAG, "mUpdateStoryImage:" + mStory.getTitle());
			Enclosure imgEnc = mStory.getFirstImage();
			if (imgEnc != null) {
				Bitmap bitmap = imgEnc.getBitmap();
				if (bitmap != null)
					setImage(bitmap);
			}
		}
	};

	/**
	 * Posted by onFinishedProgress once the MppContent call ends; the cast assumes the view's
	 * context is a BaseActivity.
	 */
	final Runnable mFinishedProgressTask = new Runnable() {
		public void run() {
			Diagnostics.d(TAG, "Finished Progress:" + mStory.Id);
			BaseActivity activity = (BaseActivity)getContext();
			if (activity != null)
				activity.hideProgress();
			// Any completion code other than 200 shows the connection-error layout and hides the
			// ad layout.
			if (mCompletionCode != HttpURLConnection.HTTP_OK) {
				connErrLayout.setVisibility(View.VISIBLE);
				adLayout.setVisibility(View.GONE);
			} else 
				connErrLayout.setVisibility(View.GONE);
        	// Full-story text may arrive only with this call, so the bar is shown and the
        	// full-story tab enabled here even if initialize left them hidden or disabled.
        	if (mStory.HtmlText.length() != 0) {
        		RadioGroup group = (RadioGroup)findViewById(R.id.abstract_fullstory_bar);
				group.setVisibility(View.VISIBLE);			
				RadioButton rButton = (RadioButton)findViewById(R.id.fullstory_tab);
				rButton.setEnabled(true);
        	}
		}
	};

    public StoryView2(Context context) {
        this(context, null);
    }

    public StoryView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }  
    
    
    /**
     * Rebuilds the whole page for the checked tab: the style header with theme colours filled in,
     * then the abstract or full-story HTML, then the closing tags. The scroll view is moved to the
     * top first so a tab switch starts at the story's head.
     */
    RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		public void onCheckedChanged(RadioGroup group, int checkedId) {
        	StringBuilder sbContent = new StringBuilder();
        	
			WebView webview = (WebView)findViewById(R.id.abstract_content);
        	webview.setBackgroundColor(0);
			ScrollView sv = (ScrollView)findViewById(R.id.abstract_scroll);
			sv.fullScroll(ScrollView.FOCUS_UP);

			String htmlBegin = HTMLBegin;
			String hColor;
			int color = getContext().getResources().getColor(R.color.color_window_text_article);
			hColor = Integer.toHexString(color);
			// toHexString of an opaque colour gives eight digits with alpha first, and
			// substring(2) keeps only RGB: 0xFF336699 becomes "ff336699", then "336699", which
			// fills the #@TEXT_COLOR@ slot.
			hColor = hColor.substring(2);
		    htmlBegin = htmlBegin.replace(TEXT_COLOR_PARAM, hColor);

			hColor = Integer.toHexString(getContext().getResources().getColor(R.color.color_selection_link));
			hColor = hColor.substring(2);
		    htmlBegin = htmlBegin.replace(LINK_COLOR_PARAM, hColor);      			
			hColor = Integer.toHexString(getContext().getResources().getColor(R.color.color_selection_link_active));
			hColor = hColor.substring(2);
		    htmlBegin = htmlBegin.replace(ACTIVE_COLOR_PARAM, hColor);					    
			hColor = Integer.toHexString(getContext().getResources().getColor(R.color.color_selection_link_hover));
			hColor = hColor.substring(2);
		    htmlBegin = htmlBegin.replace(HOVER_COLOR_PARAM, hColor);					    
			hColor = Integer.toHexString(getContext().getResources().getColor(R.color.color_selection_link_visited));
			hColor = hColor.substring(2);
		    htmlBegin = htmlBegin.replace(VISITED_COLOR_PARAM, hColor);					    
 
			switch (checkedId) {
			case R.id.abstract_tab:
				// Views are reported only once mViewInitialized is true, which initialize sets
				// after its own first render.
				if (mViewInitialized)
					mStory.reportAbstractView();
				sbContent.append(htmlBegin);
				sbContent.append(mStory.AbstractHtml);
				sbContent.append(HTMLEnd);
				webview.loadDataWithBaseURL(null, sbContent.toString(), CONTENTTYPE, ENCODING, null);
				break;
			case R.id.fullstory_tab:
				if (mViewInitialized)
					mStory.reportFullStoryView();
				sbContent.append(htmlBegin);
				sbContent.append(mStory.HtmlText);
				sbContent.append(HTMLEnd);
				webview.loadDataWithBaseURL(null, sbContent.toString(), CONTENTTYPE, ENCODING, null);
				break;
			}
		}
	};

	
	protected int getContentViewLayout() {
		return R.layout.story_content_2;
	}

	/**
	 * Reports the full story only when the tab bar is visible and its full-story tab is checked,
	 * and the abstract in every other case; nothing is reported without a story.
	 */
	public void onFinishedScroll() {
		if (mStory != null) {
			RadioGroup group = (RadioGroup)findViewById(R.id.abstract_fullstory_bar);
			if (group != null &&
				group.getVisibility() == View.VISIBLE) {
				RadioButton rButton = (RadioButton)findViewById(R.id.fullstory_tab);
				if (rButton != null && rButton.isChecked())
					mStory.reportFullStoryView();
				else
					mStory.reportAbstractView();	
			} else
				mStory.reportAbstractView();
		}
	}

	public void onFinishedProgress(MppServerBase ps, int completionCode) {
		super.onFinishedProgress(ps, completionCode);
		int id = ps.getCallId();
        Diagnostics.d(TAG, Integer.toString(id));
		switch (id) {
        	case SuperCallConstants.MppContent:
        		post(mFinishedProgressTask);
        		break;
		}		
	}    

	/**
	 * Unregisters first so one enclosure triggers one update, then posts the update to the view's
	 * UI thread.
	 */
	public void onImageReady(Enclosure item) {
		item.setImageReadyListener(null, null);
		post(mUpdateStoryImage);
	}
	public void onImageError(Enclosure item, int errorcode) {}
	
	public void handleZoomImage() {
		
	}

	public void initialize(String bookmarkId, String storyID, int selNdx, int totalcount) {
		Diagnostics.d(TAG, "init Story:" + (mStory != null ? mStory.Id : storyID));
	 	super.initialize(bookmarkId, storyID, selNdx, totalcount);

		// The scaled image belongs to the previous story; recycling and clearing it makes setImage
		// build a fresh one.
		if (mFullImage != null) {
			mFullImage.recycle();
			mFullImage = null;
		}	
		mStorySplitRequired = false;
		if (mStory != null) {
	        int visibility = View.GONE;
	        // The bar shows only when full stories are supported and full text exists; the
	        // full-story tab stays disabled while HtmlText is empty.
	        if (Configuration.isFullStorySupported() && mStory.HtmlText.length() > 0)
	        	visibility = View.VISIBLE; 
	        RadioGroup group = (RadioGroup)findViewById(R.id.abstract_fullstory_bar);
			group.setOnCheckedChangeListener(onCheckedChangeListener);
			group.setVisibility(visibility);
			RadioButton rButton = (RadioButton)findViewById(R.id.abstract_tab);
			rButton.setChecked(true);
			rButton = (RadioButton)findViewById(R.id.fullstory_tab);
			rButton.setEnabled(mStory.HtmlText.length() == 0 ? false : true);
			
			vZoom.setVisibility(View.GONE);
			vPartialText.setVisibility(View.GONE);
			vCredit.setVisibility(View.GONE);
			vFullView.setVisibility(View.GONE);
			
			TextView vTitle = (TextView)findViewById(R.id.story_title);
			vTitle.setText(mStory.getTitle());
			TextView vTimestamp = (TextView)findViewById(R.id.story_timestamp);
			if (mStory.isUndated()) {
				vTimestamp.setVisibility(View.GONE);				
			} else {
				Date dt = new Date(mStory.getTimestampLong());
				String strDate = Utils.formatDateLong(getContext(), dt) + " " + Utils.formatTime(getContext(), dt);
				vTimestamp.setText(strDate);  
				vTimestamp.setVisibility(View.VISIBLE);
			}
			TextView vAuthor = (TextView)findViewById(R.id.story_author);
			String author = mStory.getAuthor();
			if (author == null || author.length() == 0) {
				vAuthor.setVisibility(View.GONE);
			} else {
				String authorPrefix = getResources().getText(R.string.author) + " ";
				// The localized author prefix plus a space is added only when the name does not
				// already start with it, so it is never doubled.
				if (!author.startsWith(authorPrefix))
					author = authorPrefix + author; 
				vAuthor.setText(author);  
				vAuthor.setVisibility(View.VISIBLE);
			}
			
			// The image area is hidden when the story has no image or downloads are off; a
			// not-yet-loaded image also hides it and registers this view, so onImageReady can show
			// it later.
			if ( mStory.isNoImage() ||
					!AppSettings.getInstance().getDownloadImages() ) {
				storyImgLayout.setVisibility(View.GONE);
			} else {
				Enclosure imgEnc = mStory.getFirstImage();
				if (imgEnc != null) {
					Bitmap bitmap = imgEnc.getBitmap();
					if (bitmap != null)
						setImage(bitmap);
					else {
						storyImgLayout.setVisibility(View.GONE);
						imgEnc.setImageReadyListener(this, null);
					}
				} else
					storyImgLayout.setVisibility(View.GONE);
			}
			
			float size = mSettings.getTextSize();
			// Title is text size plus 6, capped at 24: size 16 gives 22, size 20 gives 24; the
			// timestamp uses size minus 2.
			float title_size = size + 6;
			if (title_size > 24f) title_size = 24f;
			float timestamp_size = size - 2;
			vTitle.setTextSize(title_size);
			vTimestamp.setTextSize(timestamp_size);
			
			View top = findViewById(R.id.subscription_up);
			View bottom = findViewById(R.id.subscription_down);
			// A paid story with getAuthWL equal to "0" shows the configured subscribe controls and
			// hides the tab bar, leaving only the abstract; any other story hides both controls.
			if (mStory.isPaid() &&
				 AppSettings.getInstance().getAuthWL().equals("0")) {
				if (Configuration.userRegistrationEnableItemSubscribeControlTop()) {
					top.setVisibility(View.VISIBLE);
					top.setOnClickListener(mOnSubscribeListener);
				}
				if (Configuration.userRegistrationEnableItemSubscribeControlBottom()) {
					bottom.setOnClickListener(mOnSubscribeListener);
					bottom.setVisibility(View.VISIBLE);
				}
				group.setVisibility(View.GONE);
			} else {
				top.setVisibility(View.GONE);
				bottom.setVisibility(View.GONE);
			}		 
			// Renders the abstract directly, since a RadioGroup listener fires only on a change of
			// checked state and the abstract tab may already have been checked.
			onCheckedChangeListener.onCheckedChanged(group, R.id.abstract_tab);
			mViewInitialized = true;
		}
	}
	
	private static final String CONTENTTYPE = "text/html";
	private static final String ENCODING = "utf-8";
	private static final String HTMLBegin = "<html><body><meta http-equiv=\"Content-Type\"content=\"text/html; charset=UTF-8\"/><style type=\"text/css\">body{color:#@TEXT_COLOR@;} img{max-width:300px; height:auto;} a:link{color:#@LINK_COLOR@;} a:visited{color:#@VISITED_COLOR@;} a:hover{color:#@HOVER_COLOR@;} a:active{color:#@ACTIVE_COLOR@;}</style>";
	private static final String HTMLEnd = "</body></html>";
	private static final String TEXT_COLOR_PARAM = "@TEXT_COLOR@";
	private static final String LINK_COLOR_PARAM = "@LINK_COLOR@";
	private static final String VISITED_COLOR_PARAM = "@VISITED_COLOR@";
	private static final String ACTIVE_COLOR_PARAM = "@ACTIVE_COLOR@";
	private static final String HOVER_COLOR_PARAM = "@HOVER_COLOR@";	

	void setImage(Bitmap image) {
		if (image != null) {
			Diagnostics.d(TAG, "setImage Story:" + mStory.Id);
			storyImgLayout.setVisibility(View.VISIBLE);
			storyImgLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			// Only the first bitmap after a reset is scaled and cached; later calls reuse
			// mFullImage and ignore the new bitmap until initialize recycles it.
			if (mFullImage == null || mFullImage.isRecycled()) {
				int h = image.getHeight();
				int w = image.getWidth();
				// Images wider than the screen width minus Utils.getPixels of 40 are scaled to
				// that width, keeping aspect ratio: with layout_w 420, a 600x400 bitmap gets ratio
				// 0.7 and becomes 420x280; narrower ones are used as given.
				int layout_w = Configuration.ScreenWidth - Utils.getPixels(Configuration.getApplicationContext(),40);
				if (w > layout_w) {
					double ratio = (double)layout_w / (double)w;
					w = layout_w;
					h = (int)((double)h * ratio);
					mFullImage = Bitmap.createScaledBitmap(image, w, h, true);				
				} else
					mFullImage = image;
			}
			vThumbImage.setOnClickListener(mOnClickFullImages);
			vThumbImage.setImageBitmap(mFullImage);
		}
	}
}
