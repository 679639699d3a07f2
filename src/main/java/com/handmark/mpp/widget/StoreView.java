/*
 * Shows one store item as a scrollable detail page and lets the user buy it. The constructor
 * inflates the layout and wires the retry and full-image clicks. initialize then fills the title,
 * price, text, thumbnail and up to two screenshots for the current story. Each image view is
 * tagged with the story id, so images that finish downloading later are applied through
 * UpdateScreen on the UI thread only while the view still shows that story. onFinishedProgress
 * posts a task that hides the activity's progress and shows or hides the retry panel according to
 * the server completion code.
 */
package com.handmark.mpp.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.affiliates.hmlib;
import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.util.ContentUtils;
import com.handmark.mpp.util.Utils;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class StoreView extends ItemView implements View.OnCreateContextMenuListener, Enclosure.ImageReadyListener{
    static private final String TAG = "mpp:StoryView";

    /**
     * Removed from every title before the price is split off, so it never appears in the shown
     * title.
     */
    private static final String FORANDROID = "for Android";

    private final LinearLayout connErrLayout;

    private final TextView vText;
    private final ImageView vThumbImage;
    private final ScrollView storyScroll;
    private final ImageView mFull1;
    private final ImageView mFull2;
    /**
     * Hold the two halves of the last title split in initialize.
     */
    private String mPrice;
    private String mTitle;

    View.OnClickListener mOnClickFullImages = new OnClickListener() {
        public void onClick(View v) {
            ContentUtils.viewFullImages(getContext(), mStory.Bookmark, mStory.Id);
        }
    };
    View.OnClickListener mOnClickRetry = new OnClickListener() {
        public void onClick(View v) {
            requestItemDetails();
        }
    };
    OnClickListener mOnClickBuy = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// An empty link builds no URL and starts nothing.
			if (mStory.Link.length() == 0) {
				return;
			}

			StringBuilder url = new StringBuilder();

			String link = mStory.Link;
			// The wap scheme is rewritten to http so the link can be opened as a normal web URL by
			// the view intent below.
			if (link.startsWith("wap://"))
				link = link.replace("wap://", "http://");

			url.append(link);
			// Tracking parameters are appended in order: user id, device model, edition and the
			// configured r_id property.
			Utils.addParam(url, "mpp_id", AppSettings.getInstance().getUser());
			Utils.addParam(url, "mppDN", Build.MODEL);
			Utils.addParam(url, "l", Configuration.getEdition());
			Utils.addParam(url, "r_id", Configuration.getProperty("wapStoreMenuLink.param-r_id"));
			String phone = Configuration.getPhoneNumber();
			// The phone number and its hashed form are added only when a number is configured.
			if (phone.length() > 0) {
				Utils.addParam(url, "phn", phone);
				Utils.addParam(url, "enc_phn", Utils.hashUnique(phone));
			}

			Diagnostics.d(TAG, "Story Buy link="+url.toString());

			// A non-empty GUID sends the click through the affiliate tracker, with a null product
			// id passed as an empty string. Without a GUID the URL is opened directly with
			// ACTION_VIEW.
			String guid = mStory.getGUID();
			if (guid == null) guid ="";
			if (guid.length()>0) {
				String prodId = AppSettings.getInstance().getProductid();
				if (prodId == null) prodId ="";
				hmlib.trackClick(getContext(), guid, prodId, url.toString());
			}
			else {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url.toString()));
				getContext().startActivity(i);				
			}
		}
	};
	
	/**
	 * Runs on the UI thread because onFinishedProgress queues it with post, so it may touch the
	 * views.
	 */
	private final Runnable mFinishedProgressTask = new Runnable() {
	    public void run() {
	    	Diagnostics.d(TAG, "Finished Progress:"+mStory.Id);
	        final BaseActivity activity = (BaseActivity)getContext();
	        if (activity != null)
	            activity.hideProgress();
	        // The thumbnail is set again here because its bitmap may have arrived during the
	        // request.
	        Enclosure thumb = mStory.getThumbnail();
	        if (thumb != null) {
	        	Bitmap bitmap = thumb.getBitmap();
	        	if (bitmap != null) {
	        		vThumbImage.setImageBitmap(bitmap);
	        	}
	        }
	        
	        // Any code other than 200 shows the error panel, whose retry button requests the item
	        // details again.
	        if (mCompletionCode != HttpURLConnection.HTTP_OK){                
	        	connErrLayout.setVisibility(View.VISIBLE);
	        	}
	        else{                        	
	        	connErrLayout.setVisibility(View.GONE);	
	        } 
	    }
	};

    @Override
    public void onFinishedProgress(final MppServerBase server, final int completionCode) {
        super.onFinishedProgress(server, completionCode);
        // Posting defers the view updates to the UI thread's message queue instead of running them
        // in this callback.
        post(mFinishedProgressTask);
    }

	public StoreView(Context context) {
		this(context, null);
	}

	public StoreView(Context context, AttributeSet attrs) {
		// The attribute set is not passed to the superclass and is not otherwise used.
		super(context);

		setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams paramsFill = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		setLayoutParams(paramsFill);
		
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		inflater.inflate(R.layout.store_content, this, true);

		vText = (TextView) findViewById(R.id.text);
		vThumbImage = (ImageView)findViewById(R.id.thumbnail);
		connErrLayout = (LinearLayout) findViewById(R.id.noconnection_layout);
		adLayout = (AdView)findViewById(R.id.ad_layout);
		storyScroll = (ScrollView) findViewById(R.id.store_scroll);

		mFull1 = (ImageView)findViewById(R.id.full1);
		mFull2 = (ImageView)findViewById(R.id.full2);
		mFull1.setOnClickListener(mOnClickFullImages);
		mFull2.setOnClickListener(mOnClickFullImages);

		// The error panel starts hidden and is shown only after a request finishes with a non-OK
		// code.
		if (connErrLayout != null){
			connErrLayout.setVisibility(View.GONE);
			Button btnRetry = (Button) connErrLayout.findViewById(R.id.retry);		
			btnRetry.setOnClickListener(mOnClickRetry);
		}
		setClickable(true);
	}
	
	@Override
	public int getButtonBarContentId() {
		return R.layout.store_buttons;
	}
	
	@Override
	public void updateButtonBarButtons(View actionBar) {
		View buyBtn = actionBar.findViewById(R.id.store_buy);
		buyBtn.setOnClickListener(mOnClickBuy);
	}

	@Override
	public void initialize(String bookmarkID, String storyID, int selNdx, int totalCount) {
		Diagnostics.d(TAG, "init Story:"+(mStory != null ? mStory.Id : storyID));
		super.initialize(bookmarkID, storyID, selNdx, totalCount);
		// The view may be reused for another story, so it is scrolled back to the top on each
		// initialize.
		storyScroll.fullScroll(ScrollView.FOCUS_UP);

		if (mStory != null){
			// Old bitmaps are cleared so a reused view does not show the previous story's images.
			// Tagging each image view with the new story id lets UpdateScreen ignore late images
			// meant for an earlier story.
			mFull1.setImageBitmap(null);
			mFull2.setImageBitmap(null);			
			vThumbImage.setImageBitmap(null);
			mFull1.setTag(mStory.Id);
			mFull2.setTag(mStory.Id);
			vThumbImage.setTag(mStory.Id);
			
			TextView vTitle = (TextView) findViewById(R.id.title);
			TextView vPrice = (TextView) findViewById(R.id.price);
			String title = mStory.getTitle().replace(FORANDROID, "");
			// The last space separates title from price. For example, "Chess 1.99" gives
			// priceStart 5, the title "Chess" and the price " 1.99", with its leading space kept.
			int priceStart = title.lastIndexOf(" ");
			// with no space the whole title is the title and there is no price
			if (priceStart == -1)
				priceStart = title.length();
			mPrice = title.substring(priceStart);
			mTitle = title.substring(0, priceStart);
			vTitle.setText(mTitle);
			vPrice.setText(mPrice);

			// Keep only the text before the first line break
			String item_text = mStory.getStoryText();
			// The match is case-sensitive, so "<br>" and "<br/>" both cut the text, but "<BR>"
			// does not.
			int idx = item_text.indexOf("<br");
			if (idx != -1)
				item_text = item_text.substring(0, idx);
			vText.setText(item_text);

			Enclosure thumb = mStory.getThumbnail();
			if (thumb != null) {
				Bitmap bitmap = thumb.getBitmap();
				if (bitmap != null) {
					vThumbImage.setImageBitmap(bitmap);
				}
				else{
					// Until the thumbnail bitmap is loaded, a placeholder drawable is shown. The
					// listener and the persist flag let the downloaded thumbnail be delivered to
					// this view and kept.
					vThumbImage.setImageResource(R.drawable.thumb);
				    thumb.setImageReadyListener(this, vThumbImage);
				    thumb.setPersistEnclosureImage(true);
				}
			}

			// At most the first two images are shown, in mFull1 and mFull2. A third or later image
			// is ignored.
			int count = mStory.getImageCount();
			if (count > 0) {
				ArrayList<Enclosure> aImages = mStory.getImages();				
				Enclosure enclosureImage = aImages.get(0);
				setScreenShot(enclosureImage, mFull1);
				if (count > 1){
					enclosureImage =aImages.get(1);
					setScreenShot(enclosureImage, mFull2);
				}
			}
			mViewInitialized = true;
		}
	}
	
    /**
     * A loaded image is shown fitted and its listener dropped; otherwise a centred spinner shows
     * and the view receives the image later. It listens before getBitmap queues the request, so
     * an image that comes at once is still shown.
     */
    private void setScreenShot(Enclosure enclosure, ImageView iView) {
    	enclosure.setImageReadyListener(this, iView);
    	Bitmap image =enclosure.getBitmap();
    	if (image != null) {
    		iView.setImageBitmap(image);
    		iView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            enclosure.setImageReadyListener(null, null);//Remove the listener
    	}
    	else {
    		iView.setImageResource(R.drawable.spinner_black);
    		iView.setScaleType(ImageView.ScaleType.CENTER);
    	}
    }

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The context menu is built only for the view with the story_image id. The caption entry
		// is removed when the caption text is empty.
		if (v.getId() == R.id.story_image) {
			Activity activity = (Activity)getContext();
		    MenuInflater inflater = activity.getMenuInflater();
		    inflater.inflate(R.menu.story_context_menu, menu);

	    	String caption = "";

			if (caption.length() == 0)
				menu.removeItem(R.id.view_caption);
		}
	}		
	
    @Override
    public void onImageReady(Enclosure item) {
    	// runOnUiThread needs an Activity, so if the context is not an Activity the ready image is
    	// not applied here.
    	if(getContext() instanceof Activity) {
            Activity activity = (Activity) getContext();
            activity.runOnUiThread(new UpdateScreen(item));
    	}
    }

    @Override
    public void onImageError(Enclosure item, int errorcode) {
    	
    }

    /**
     * Applies a downloaded image on the UI thread. It does so only if the target view's tag still
     * equals the current story id, then detaches the listener.
     */
    class UpdateScreen implements Runnable{
    	Enclosure enclosureItem;
    	UpdateScreen(Enclosure item){
    		enclosureItem = item;
    	}
        public void run(){
        	if (enclosureItem != null){
            	// This is the image view that was registered with setImageReadyListener for this
            	// enclosure.
            	ImageView iView = (ImageView)enclosureItem.imageView;
        		if (iView.getTag().equals(mStory.Id)){
        	        Bitmap image = enclosureItem.getBitmap();
        	        if (image != null ){
						iView.setImageBitmap(image);
						iView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            	        enclosureItem.setImageReadyListener(null, null);
        	        }
        		}
        	}
        }        
    }
}
