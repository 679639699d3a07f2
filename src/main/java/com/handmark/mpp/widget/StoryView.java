/*
 * Abstract story screen that inflates a layout chosen by each subclass into itself and looks up
 * the story text, image, credit, zoom, ad and retry views from it. It also sets up the shared
 * button bar according to the kind of story in mStory: commodity, currency, schedule, video or
 * paid. handleZoomImage switches between a scaled full image with the whole text and a thumbnail
 * with the text shown from mStoryBreakIdx onward. requestItemDetails starts a background
 * MppContent fetch when the story still needs its full text.
 */
package com.handmark.mpp.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.mpp.AuthActivity;
import com.handmark.mpp.ItemViewerActivity;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.server.MppContent;
import com.handmark.mpp.util.ContentUtils;
import com.handmark.mpp.util.Utils;

public abstract class StoryView extends ItemView {

	protected static final String TAG = "mpp:StoryView";
	/**
	 * False means thumbnail mode. handleZoomImage flips this flag before it draws, so each call
	 * moves to the other mode.
	 */
	protected boolean mDisplayFullImage = false;
	/**
	 * Set by updateTextSize when the size changes while the partial text is visible.
	 */
	protected boolean mStorySplitRequired = false;
	/**
	 * Start index in the story text for what vText shows in thumbnail mode. It must lie between 0
	 * and the text length, or substring throws.
	 */
	protected int mStoryBreakIdx = 0;
	
	protected ImageView vZoom = null;
	protected TextView vText = null;
	protected TextView vPartialText = null;
	protected ImageView vThumbImage = null;
	protected TextView vCredit = null;
	protected ImageView vFullView = null;
	protected RelativeLayout imageLayout = null;
	protected LinearLayout storyImgLayout = null;
	protected LinearLayout connErrLayout = null;
	protected ScrollView storyScroll = null;
	
	/**
	 * Scaled copy of the first image enclosure, built once and reused on later zooms unless its
	 * bitmap has been recycled.
	 */
	protected Bitmap mFullImage = null;
	
    public StoryView(Context context) {
        this(context, null);
    }

    /**
     * The layout is inflated with attachToRoot true, so its children become children of this view;
     * every findViewById below depends on this happening first.
     */
    public StoryView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(getContentViewLayout(), this, true);
        
		vText = (TextView)findViewById(R.id.story_text);
		// Link colouring and auto-linking of web, email and map addresses are turned on only when
		// the configuration enables article links.
		if(vText != null && Configuration.articleLinksEnabled())
		{
			int color = getContext().getResources().getColor(R.color.color_selection_link);
			vText.setLinkTextColor(color);
			vText.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
		}
		
		vPartialText = (TextView)findViewById(R.id.story_text_partial);
		imageLayout = (RelativeLayout)findViewById(R.id.story_image_bg);
		vZoom = (ImageView)findViewById(R.id.story_zoom);
		vThumbImage = (ImageView)findViewById(R.id.story_image);
		vCredit = (TextView)findViewById(R.id.story_credit);
		vFullView = (ImageView)findViewById(R.id.full_images);
		storyImgLayout = (LinearLayout)findViewById(R.id.story_image_layout);
		connErrLayout = (LinearLayout)findViewById(R.id.noconnection_layout);
		adLayout = (AdView)findViewById(R.id.ad_layout);
		
		storyScroll = (ScrollView)findViewById(R.id.story_scroll);
		// The no-connection panel starts hidden. When the panel exists, its layout must also
		// contain the retry button, which is used without a null check.
		if(connErrLayout != null)
		{
			connErrLayout.setVisibility(View.GONE);
			Button btnRetry = (Button) connErrLayout.findViewById(R.id.retry);
			btnRetry.setOnClickListener(mOnClickRetry);
		}
    }
    
    /**
     * Called from the constructor, before a subclass's own field initializers run, so an
     * implementation should return a constant resource id.
     */
    protected abstract int getContentViewLayout();

    @Override
    public int getButtonBarContentId()
    {
    	return R.layout.story_buttons;
    }
    
	@Override
	public void updateButtonBarButtons(View actionBar) {
		
		Button fullBtn = (Button)actionBar.findViewById(R.id.story_full);
    	if(fullBtn != null)
    	{
    		fullBtn.setOnClickListener(mOnClickFullStory);
    	}
    	
    	Button shareBtn = (Button)actionBar.findViewById(R.id.story_share);
    	if(shareBtn != null)
    	{
    		shareBtn.setOnClickListener(mOnClickShare);
    	}    	  

		Button schedBtn = (Button)actionBar.findViewById(R.id.story_schedule);
		if(schedBtn != null)
		{
			schedBtn.setOnClickListener(mOnClickSched);
		}
    	
		Button saveBtn = (Button)actionBar.findViewById(R.id.story_save);
    	if(saveBtn != null)
    	{
    		saveBtn.setOnClickListener(mOnClickSave);
    	}
    	
    	// The full-story button stays visible only when the configuration supports it or the story
    	// comes from Twitter.
    	if(!Configuration.isFullStoryButtonSupported() && !mStory.isTwitter())
    	{
			if (fullBtn != null) 
			{
				fullBtn.setVisibility(View.GONE);
			}
    	}
    	
    	if (mStory.isSaved()) 
		{
			if(saveBtn != null)
				saveBtn.setText(R.string.save_story_remove);
		}
		else 
		{
			if(saveBtn != null)
				saveBtn.setText(R.string.save_story);
		}
    	
    	if(shareBtn != null)
    	{
	    	if(!isSharable())
	    	{
	    		shareBtn.setVisibility(View.GONE); 
	    	}	    	
	    	else
	    	{
	    		shareBtn.setVisibility(View.VISIBLE);
	    	}
    	}
    	
    	// These two branches use shareBtn and saveBtn without null checks, so the bar must contain
    	// both buttons for commodity and currency stories.
    	if(mStory.isCommodity())
    	{
    		shareBtn.setText(R.string.sharecommodity);
    		saveBtn.setVisibility(View.GONE);
    	}
    	else if(mStory.isCurrency())
    	{
    		shareBtn.setText(R.string.sharecurrency);
    		saveBtn.setVisibility(View.GONE);
    	}
    	
		// A schedule story shows its button only when Link is non-empty, and always hides the save
		// button.
		if(schedBtn != null)
		{
			if(mStory.isSchedule())
			{
		    	if(mStory.Link.length()>0)
		    	{
		    		schedBtn.setVisibility(View.VISIBLE);
		    	}
		    	else
		    	{
		    		schedBtn.setVisibility(View.GONE);
		    	}
		    	
		    	if(saveBtn != null)
		    		saveBtn.setVisibility(View.GONE);
			}
			else
			{
				schedBtn.setVisibility(View.GONE);
			}
		}
	    	
    	Button videoBtn = (Button)actionBar.findViewById(R.id.story_video);
    	if(videoBtn != null)
    	{
    		if (!mStory.isVideo()) {
    			videoBtn.setVisibility(View.GONE);
    		}
    		else {
    			// A paid video is playable only when AuthWL equals "1", the same authorization
    			// test used in requestItemDetails.
    			if (mStory.isPaid()) {
    				videoBtn.setEnabled(AppSettings.getInstance().getAuthWL().equals("1"));
    			}
    			else {
    				videoBtn.setEnabled(true);
    			}
    			
    			videoBtn.setOnClickListener(mPlayVideo);
    		}
    	}
    	
        // When save is hidden and only share remains, share gets weight 0 and 50 dp of side
        // padding, so it keeps its own width instead of filling the row.
        if(saveBtn != null && saveBtn.getVisibility() == View.GONE && !mStory.isVideo() && shareBtn != null)
        {
        	LinearLayout.LayoutParams myParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        			LinearLayout.LayoutParams.WRAP_CONTENT);
        	myParams.weight = 0;    	

        	int intPadding = Utils.getPixels(getContext(), 50);  //in dips  	
        	shareBtn.setPadding(intPadding, 0, intPadding, 0);
        	
        	shareBtn.setLayoutParams(myParams);
        }
        
        // This is the mirror case: share is hidden, so the save button gets the fixed padding
        // instead.
        if(shareBtn != null && shareBtn.getVisibility() == View.GONE && !mStory.isVideo() && saveBtn != null)
        {
        	LinearLayout.LayoutParams myParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        			LinearLayout.LayoutParams.WRAP_CONTENT);
        	myParams.weight = 0;
        	
        	int intPadding = Utils.getPixels(getContext(), 50);  //in dips     	
        	saveBtn.setPadding(intPadding, 0, intPadding, 0);
        	
        	saveBtn.setLayoutParams(myParams);
        }    	
        
		if (schedBtn != null && schedBtn.getVisibility() == View.VISIBLE) {
			if (shareBtn.getVisibility() == View.GONE) {
				LinearLayout.LayoutParams myParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				myParams.weight = 0;
				
				int intPadding = Utils.getPixels(getContext(), 50); // in dips
				schedBtn.setPadding(intPadding, 0, intPadding, 0);
				
				schedBtn.setLayoutParams(myParams);
			} 
			else {
				LinearLayout.LayoutParams myParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				myParams.weight = 0.5f;
				schedBtn.setLayoutParams(myParams);
				if (shareBtn != null) {
					shareBtn.setLayoutParams(myParams);
				}
			}
		}
	}

	protected View.OnClickListener mOnClickSched = new View.OnClickListener() {

		public void onClick(View v) {
			try {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				String link = mStory.Link;
				
				if(link.contains("tel:"))
					link = link.replace("-", "");
				Uri u = Uri.parse(link.replace("wap://", "http://"));
				intent.setData(u);

				
				getContext().startActivity(intent);
			}
			catch (Exception ex) {
				Diagnostics.w(TAG, ex);
			}			
		}

	};    
	
	/**
	 * In full mode the image is scaled to the layout width minus 20 dp, keeping its aspect ratio.
	 * Example: a 400x300 bitmap in a 640 px layout at 2x density gives 640-40=600 px, a ratio of
	 * 1.5 and a height of 450. The layout must already be measured, or the target width can be
	 * zero or negative.
	 */
	public void handleZoomImage() {
		String text = mStory.getStoryText();
		mDisplayFullImage = !mDisplayFullImage;

		Enclosure imgEnclosure = mStory.getFirstImage();
		// With no image enclosure, the else branch runs and shows the thumbnail even though the
		// flag was just set to true.
		if (mDisplayFullImage && imgEnclosure != null) {
			if(mFullImage == null || mFullImage.isRecycled())
			{
				Bitmap bmp = imgEnclosure.getBitmap();
				if(bmp != null)
				{
					int h = bmp.getHeight();
			        int w = bmp.getWidth();
			        int layout_w = storyImgLayout.getWidth() - Utils.getPixels(Configuration.getApplicationContext(), 20);
			    
			        double ratio = (double) layout_w / w;
			        w = layout_w;
			        h = (int) (h*ratio);
					mFullImage = Bitmap.createScaledBitmap(bmp, w, h, true);
				}
			}
			
			// If the enclosure had no bitmap, mFullImage can still be null here, which leaves the
			// image view empty.
			vThumbImage.setImageBitmap(mFullImage);
			vZoom.setImageResource(R.drawable.zoom_out);

			// Set text to be full story text instead of partial.
			vPartialText.setVisibility(View.GONE);
			vText.setText(text);
			imageLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.zoom_in));

		} 
		else 
		{
			Enclosure thumb = mStory.getThumbnail();
			if (thumb != null) 
			{
				Bitmap bitmap = thumb.getBitmap();
				if (bitmap != null) 
				{
					// The thumbnail bitmap and zoom-in icon are restored only when a thumbnail
					// bitmap exists. The partial text is re-shown either way.
					imageLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.zoom_out));
					vThumbImage.setImageBitmap(bitmap);
					vZoom.setImageResource(R.drawable.zoom_in);
				}
			}
			
			vPartialText.setVisibility(View.VISIBLE);
			vPartialText.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_in_slow));
			// In thumbnail mode vText shows only the text from mStoryBreakIdx onward, while
			// vPartialText is made visible again.
			vText.setText(text.substring(mStoryBreakIdx, text.length()));
		}
	}
	
	/**
	 * vText must exist. The partial text is resized only while it is shown, and only then is a new
	 * split flagged.
	 */
	public void updateTextSize(float size) {
	
		vText.setTextSize(size);
		
		if (vPartialText != null && vPartialText.getVisibility() != View.GONE) {
			Diagnostics.d(TAG, "UpdateTextSize :"+mStory.Id);
			vPartialText.setTextSize(size);
			mStorySplitRequired = true;
		}
	}	
	
	protected View.OnClickListener mOnClickZoom = new View.OnClickListener() {
		public void onClick(View v) 
		{
			handleZoomImage();
		}
	};	
	
	/**
	 * The request code lets the hosting activity recognise the result coming back from
	 * AuthActivity. The cast requires the view's context to be an Activity.
	 */
	protected View.OnClickListener mOnSubscribeListener = new View.OnClickListener() {
		public void onClick(View v) 
		{
			Intent intent = new Intent(getContext(), AuthActivity.class);
			Activity act = (Activity) getContext();
			if(act != null)
				act.startActivityForResult(intent, ItemViewerActivity.ITEM_RC_SUBSCRIPTION);
			else //don't expect to get here
				getContext().startActivity(intent);
		}
	};	
	
	/**
	 * The view is reported as a full-story view before playback of the story's video URL starts.
	 */
	protected OnClickListener mPlayVideo = new OnClickListener() 
	{
		public void onClick(View v) {
			
			mStory.reportFullStoryView();
			ContentUtils.playVideo(getContext(), mStory.getVideoUrl());
			
		}
	};
	
	protected OnClickListener mOnClickFullImages = new OnClickListener() 
	{
		public void onClick(View v) {
			ContentUtils.viewFullImages(getContext(), mStory.Bookmark, mStory.Id);
		}
	};	
	
	/**
	 * Returns true only when a background fetch was started. It returns false when no full story
	 * is needed, full stories are unsupported, there is no full-story link, or the story is paid
	 * and AuthWL is not "1".
	 */
	@Override
	public boolean requestItemDetails() {
		//don't forget to update the parent
		super.requestItemDetails();
		
		if(mStory != null && mStory.needsFullStory())
		{
			if (Configuration.isFullStorySupported() && mStory.getFullStoryLink() != null)
			{
				if (mStory.isPaid() && !AppSettings.getInstance().getAuthWL().equals("1")) 
				{	//requires paid and no user is authorized yet
					return false;
				}
				
				// MppContent receives this view and the story and runs on a new plain thread, so
				// the caller does not block while it fetches.
				MppContent ps = new MppContent(this, mStory);
				
				if(ps != null)
				{
					new Thread(ps).start();
					return true;
				}
			}
		}
		return false;
	}
}
