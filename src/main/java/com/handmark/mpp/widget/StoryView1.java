/*
 * Displays one story: title, timestamp, author, an optional thumbnail with the opening text
 * wrapped beside it, link detection and subscription controls. initialize fills the views from
 * mStory, and when a thumbnail bitmap is ready it sets mStorySplitRequired. The next dispatchDraw
 * then runs storySplit, which uses wrapStory to count how many characters fit beside the image and
 * divides the text between vPartialText and vText. When a bitmap is not loaded yet, the view
 * registers as the enclosure's image listener, and onImageReady posts mUpdateStoryImage to repeat
 * the thumbnail setup. A finished content call posts mFinishedProgressTask, which hides progress,
 * lays out the image and text again, and shows or hides the connection error area.
 */
package com.handmark.mpp.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.ItemViewerActivity;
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

/**
 * Acts as the context menu listener for the thumbnail and as the image-ready listener for the
 * story's enclosures.
 */
public class StoryView1 extends StoryView implements View.OnCreateContextMenuListener, Enclosure.ImageReadyListener {

	public StoryView1(Context context) {
		this(context, null);
	}

	public StoryView1(Context context, AttributeSet attributes) {
		super(context, attributes);
	}

	@Override
	protected int getContentViewLayout() {
		return R.layout.story_content;
	}

	/**
	 * Only the story_image view gets a menu; menus opened on any other view are left empty.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
	                                ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.story_image) {
			Activity activity = (Activity) getContext();

			MenuInflater inflater = activity.getMenuInflater();
			inflater.inflate(R.menu.story_context_menu, menu);
			Enclosure imgEnclosure = mStory.getFirstImage();

			String caption = "";

			// Zoom and slide show stay only when the first image is available, and the zoom title
			// follows mDisplayFullImage.
			if (imgEnclosure != null && imgEnclosure.isImageAvailable()) {
				MenuItem zoom = menu.findItem(R.id.zoom_image);

				if (zoom != null)
					zoom.setTitle(mDisplayFullImage ? R.string.zoom_out : R.string.zoom_in);

				menu.setHeaderIcon(R.drawable.zoom_in);
			} else {
				menu.removeItem(R.id.zoom_image);
				menu.removeItem(R.id.slide_show);
			}

			if (imgEnclosure != null)
				caption = imgEnclosure.getContent();

			// The caption starts as an empty string, so a story with no image enclosure also loses
			// the view_caption item.
			if (caption.length() == 0)
				menu.removeItem(R.id.view_caption);
		}
	}

	public void onFinishedProgress(MppServerBase ps, int completionCode) {
		super.onFinishedProgress(ps, completionCode);

		int id = ps.getCallId();

		Diagnostics.d(TAG, Integer.toString(id));

		// Only the MppContent call is handled; every other call id ends after the base class call.
		switch (id) {
			case SuperCallConstants.MppContent:
				if (getContext() instanceof ItemViewerActivity) {
					ItemViewerActivity activity = (ItemViewerActivity) getContext();
					// Views are reported only when this view is the activity's current page;
					// outside ItemViewerActivity, a full-story view is reported.
					if (activity.getCurrentView().equals(this)) {
						mStory.reportViews();
					}
				} else {
					mStory.reportFullStoryView();
				}
				// The layout work runs later through the view's message queue instead of inside
				// this callback.
				post(mFinishedProgressTask);
				break;
		}
	}

	public void onImageReady(Enclosure item) {
		// Clears the listener first so the enclosure does not notify this view again, then posts
		// the thumbnail update.
		item.setImageReadyListener(null, null);
		post(mUpdateStoryImage);
	}

	public void onImageError(Enclosure item, int errorcode) {
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The split waits until after a draw because wrapStory reads storyImgLayout.getWidth(),
		// which is 0 before layout. The flag is cleared before splitting, so a redraw caused by
		// the new text does not split again.
		super.dispatchDraw(canvas);

		if (mStorySplitRequired) {
			mStorySplitRequired = false;
			storySplit();
		}
	}

	public void initialize(String bookmarkId, String storyID, int selNdx, int totalcount) {

		Diagnostics.d(TAG, "init Story:" + (mStory != null ? mStory.Id : storyID));

		super.initialize(bookmarkId, storyID, selNdx, totalcount);

		// Resets the scroll position, frees any full-size bitmap and clears the split state, so a
		// reused view does not keep anything from the previous story.
		storyScroll.fullScroll(View.FOCUS_UP);

		if (mFullImage != null) {
			mFullImage.recycle();
			mFullImage = null;
		}

		mStorySplitRequired = false;
		mStoryBreakIdx = 0;
		mDisplayFullImage = false;

		if (mStory != null) {
			TextView vTitle = (TextView) findViewById(R.id.story_title);
			vTitle.setText(mStory.getTitle());

			TextView vTimestamp = (TextView) findViewById(R.id.story_timestamp);
			if (mStory.isUndated()) {
				vTimestamp.setVisibility(View.GONE);
			} else {
				Date dt = new Date(mStory.getTimestampLong());
				String strDate = Utils.formatDateLong(getContext(), dt) + " " + Utils.formatTime(getContext(), dt);
				vTimestamp.setText(strDate);
				vTimestamp.setVisibility(View.VISIBLE);
			}

			TextView vAuthor = (TextView) findViewById(R.id.story_author);
			String author = mStory.getAuthor();

			if ((author == null) || (author.length() == 0)) {
				vAuthor.setVisibility(View.GONE);
			} else {
				String authorPrefix = getResources().getText(R.string.author) + " ";

				if (!author.startsWith(authorPrefix))
					author = authorPrefix + author;

				vAuthor.setText(author);
				vAuthor.setVisibility(View.VISIBLE);
			}

			// There are three outcomes. A loaded thumbnail triggers the deferred split. A
			// thumbnail still loading shows the full text and waits for onImageReady. No
			// thumbnail, a Twitter story or disabled image downloads hide the image area.
			if (!mStory.isNoImage() && AppSettings.getInstance().getDownloadImages()) {
				Enclosure thumb = null;

				// Twitter stories get no thumbnail
				if (mStory.isTwitter() == false) {
					thumb = mStory.getThumbnail();
				}

				if (thumb != null) {
					Bitmap bitmap = thumb.getBitmap();

					if (bitmap != null) {
						setThumbnail(bitmap);
						mStorySplitRequired = true;
					} else {
						storyImgLayout.setVisibility(View.GONE);
						vText.setText(mStory.getStoryText());

						thumb.setImageReadyListener(this, null);
						thumb.setPersistEnclosureImage(true);
					}

				} else {
					if (storyImgLayout != null)
						storyImgLayout.setVisibility(View.GONE);

					if (vPartialText != null)
						vPartialText.setVisibility(View.GONE);
					vText.setText(mStory.getStoryText());
				}
			} else {
				if (storyImgLayout != null) {
					storyImgLayout.setVisibility(View.GONE);
				}
				vText.setText(mStory.getStoryText());
			}

			float size = mSettings.getTextSize();

			// The title is 6 larger than the body text, with a cap of 24; a body size of 16 gives
			// 22, and 20 gives 24 instead of 26.
			float title_size = size + 6;
			if (title_size > 24.0f)
				title_size = 24.0f;
			float timestamp_size = size - 2;

			vTitle.setTextSize(title_size);
			vTimestamp.setTextSize(timestamp_size);
			updateTextSize(size);

			// make links clickable
			if (Configuration.articleLinksEnabled()) {
				// Link detection is set only on the partial text shown beside the thumbnail, not
				// on vText.
				TextView vTextShort = (TextView) findViewById(R.id.story_text_partial);
				int color = getContext().getResources().getColor(R.color.color_selection_link);
				vTextShort.setLinkTextColor(color);

				if (vTextShort != null)
					vTextShort.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
			}

			/**
			 * subscription button control
			 */

			View top = findViewById(R.id.subscription_up);
			View bottom = findViewById(R.id.subscription_down);


			// show/hide control
			if (mStory.isPaid() && AppSettings.getInstance().getAuthWL().equals("0")) {


				// top
				if (Configuration.userRegistrationEnableItemSubscribeControlTop()) {
					top.setVisibility(View.VISIBLE);
					top.setOnClickListener(mOnSubscribeListener);
				}

				// bottom
				if (Configuration.userRegistrationEnableItemSubscribeControlBottom()) {
					bottom.setOnClickListener(mOnSubscribeListener);
					bottom.setVisibility(View.VISIBLE);
				}

			} else {
				top.setVisibility(View.GONE);
				bottom.setVisibility(View.GONE);
			}


			// mViewInitialized is set only when a story was found.
			mViewInitialized = true;
		}
	}

	/**
	 * Does nothing for a null bitmap. Otherwise it shows the image area with an image counter, and
	 * enables zoom only if the first image's bitmap already exists.
	 */
	void setThumbnail(Bitmap thumbnail) {
		if (thumbnail != null) {
			Diagnostics.d(TAG, "SetThumbnail Story:" + mStory.Id);
			storyImgLayout.setVisibility(View.VISIBLE);
			vThumbImage.setImageBitmap(thumbnail);
			vThumbImage.setOnCreateContextMenuListener(this);
			vZoom.setImageResource(R.drawable.zoom_in);

			int imgCount = mStory.getImageCount();
			if (imgCount > 0) {
				String string = getResources().getString(R.string.of);
				// With 5 images the counter reads "1", the R.string.of text, then "5".
				vCredit.setText("1 " + string + " " + imgCount);
				vCredit.setVisibility(View.VISIBLE);
				vCredit.setOnClickListener(mOnClickFullImages);

				vFullView.setVisibility(View.VISIBLE);
				vFullView.setOnClickListener(mOnClickFullImages);
			} else {
				vCredit.setVisibility(View.GONE);
				vFullView.setVisibility(View.GONE);
			}

			vPartialText.setVisibility(View.VISIBLE);

			Enclosure imgEnclosure = mStory.getFirstImage();
			if (null != imgEnclosure) {
				Bitmap bitmap = imgEnclosure.getBitmap();
				if (bitmap != null) {
					vZoom.setVisibility(View.VISIBLE);
					vThumbImage.setOnClickListener(mOnClickZoom);
					// The first image's bitmap is fetched only to check that it exists, and is
					// recycled right away.
					bitmap.recycle();
				} else {
					imgEnclosure.setImageReadyListener(this, null);
					vThumbImage.setOnClickListener(null);
					vZoom.setVisibility(View.GONE);
				}
			} else {
				vThumbImage.setOnClickListener(null);
				vZoom.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Characters before mStoryBreakIdx go beside the thumbnail, and the rest go below it.
	 */
	void storySplit() {
		wrapStory();
		String origText = mStory.getStoryText();
		vPartialText.setText(origText.substring(0, mStoryBreakIdx));
		vText.setText(origText.substring(mStoryBreakIdx, origText.length()));
	}

	/**
	 * Leaves mStoryBreakIdx at 0 when there is no thumbnail bitmap, which puts the whole text
	 * below the image.
	 */
	void wrapStory() {
		mStoryBreakIdx = 0;
		Bitmap bitmap = null;
		Enclosure thumb = mStory.getThumbnail();
		if (thumb != null) {
			bitmap = thumb.getBitmap();
		}

		if (bitmap != null) {
			int lineHeight = vPartialText.getLineHeight();
			// The space beside the image is the layout width minus the bitmap width. The number of
			// lines is the bitmap height divided by the line height, rounded; 100px over 18px
			// lines gives 5.56, so 6.
			int measuredWidth = storyImgLayout.getWidth() - bitmap.getWidth();
			int measuredHeight = bitmap.getHeight();
			int lineCount = Math.round((float) measuredHeight / lineHeight);

			Paint paint = vPartialText.getPaint();
			String fullTextStr = mStory.getStoryText();

			for (int i = 0; i < lineCount; i++) {
				// breakText counts the characters that fit in the width. Cutting back to the last
				// space in the trimmed prefix keeps words whole: with "hello world again" and room
				// for 12, the trimmed "hello world" has a space at 5, so 6 characters ("hello ")
				// are taken.
				int breakText = paint.breakText(fullTextStr.toCharArray(), 0, fullTextStr.length(), measuredWidth, null);
				String shortTextLine = fullTextStr.substring(0, breakText).trim();
				int idx = shortTextLine.lastIndexOf(" ");
				if (idx > 0)
					breakText = idx + 1;

				fullTextStr = fullTextStr.substring(breakText);

				// Each line adds its consumed length to the break index, measured against the full
				// text.
				mStoryBreakIdx += breakText;
			}
		}
	}

	/**
	 * Runs after the thumbnail arrives and, when its bitmap is present, shows it and asks the next
	 * draw to split the text.
	 */
	final Runnable mUpdateStoryImage = new Runnable() {
		public void run() {
			Diagnostics.d(TAG, "mUpdateStoryImage:" + mStory.getTitle());

			Enclosure thumb = mStory.getThumbnail();
			if (thumb != null) {
				Bitmap bitmap = thumb.getBitmap();
				if (bitmap != null) {
					setThumbnail(bitmap);
					mStorySplitRequired = true;
				}
			}
		}
	};

	final Runnable mFinishedProgressTask = new Runnable() {
		public void run() {
			Diagnostics.d(TAG, "Finished Progress:" + mStory.Id);
			// The context is assumed to be a BaseActivity.
			BaseActivity activity = (BaseActivity) getContext();
			if (activity != null) {
				activity.hideProgress();
			}

			if (mStory.isNoImage() || !AppSettings.getInstance().getDownloadImages()) {
				storyImgLayout.setVisibility(View.GONE);
				vText.setText(mStory.getStoryText());
			} else {
				Enclosure thumb = mStory.getThumbnail();
				Bitmap bitmap = null;

				if (thumb != null) {
					bitmap = thumb.getBitmap();
					if (bitmap != null) {
						setThumbnail(bitmap);
					} else {
						if (activity instanceof ItemViewerActivity) {
							// The listener is the activity's current page, cast to StoryView1,
							// which may be a different view from this one.
							thumb.setImageReadyListener((StoryView1) ((ItemViewerActivity) activity).getCurrentView(), null);
						}
						thumb.setPersistEnclosureImage(true);

						storyImgLayout.setVisibility(View.GONE);
						vText.setText(mStory.getStoryText());
					}
				}

				Enclosure imgEnclosure = mStory.getFirstImage();
				if (imgEnclosure != null && imgEnclosure.isImageAvailable()) {
					vZoom.setVisibility(View.VISIBLE);
					vThumbImage.setOnClickListener(mOnClickZoom);
				}

				String text = mStory.getStoryText();

				// Uses mStoryBreakIdx as it stands now, which is 0 if no split has happened yet,
				// so vText then gets the whole text.
				vText.setText(text.substring(mStoryBreakIdx, text.length()));

				if (bitmap != null) {
					Diagnostics.d(TAG, "Finished Progress Thumbnail > 0:" + mStory.Id);
					mStorySplitRequired = true;
					vPartialText.setText(text.substring(0, mStoryBreakIdx));
				}
			}
			// Any completion code other than HTTP 200 shows the connection error area.
			if (mCompletionCode != HttpURLConnection.HTTP_OK) {
				connErrLayout.setVisibility(View.VISIBLE);
			} else {
				connErrLayout.setVisibility(View.GONE);
			}
		}
	};

}
