/*
 * Shows one bookmark's images in a swipeable ContentViewGroup fed by an ImageViewerAdapter, with a
 * position indicator, a caption toggle and a timed slide show. onStart reads the bookmark and
 * story ids and builds the adapter, and onResume picks the starting screen, resumes a running
 * slide show and refreshes the indicator through onFinishedScroll. The slide show is the
 * mNextSlide runnable on mHandler: each run shows mNextScreen and reposts itself after
 * PAGE_TURN_DELAY ms, while onSlideAvailable and onSlideError reschedule it as images load or
 * fail. mCurrentScreen, mSlideShowRunning and mSlideDisplayed survive recreation through the saved
 * instance state.
 */
package com.handmark.mpp;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.util.Utils;
import com.handmark.mpp.widget.ContentViewGroup;
import com.handmark.mpp.widget.ImageViewerAdapter;

import java.util.Date;

public class ImageViewerActivity extends BaseActivity implements ContentViewGroup.ViewChangeListener,
		ImageViewerAdapter.SlideAvailableListener {

	private static final String TAG = "mpp:ImageViewerActivity";
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String CURRENTSCREEN = "currentScreen";
	private static final String SLIDESHOWRUNNING = "slideShowRunning";
	private static final String SLIDEDISPLAYED = "slideDisplayed";

	/**
	 * An empty id means it has not been read yet; onStart reads the intent extras only while these
	 * are still empty.
	 */
	private String storyId = "";
	private String bookmarkId = "";
	private ImageViewerAdapter mAdapter = null;
	private ContentViewGroup mImageLayout = null;
	/**
	 * -1 means no position is known yet, so onResume takes the adapter position of storyId
	 * instead.
	 */
	private int mCurrentScreen = -1;
	private int mNextScreen = -1;
	private int mSize = 0;
	/**
	 * Wall-clock time in ms when the current slide appeared; it shortens the wait for the next
	 * turn, and 0 means no slide has been timed.
	 */
	private long mSlideDisplayed = 0;
	private TextView mImageCountView = null;

	public ImageViewerActivity() {

		setActivityLayoutId(R.layout.imageviewer);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mImageCountView = (TextView) findViewById(R.id.title_count);

		// A restored mCurrentScreen is no longer -1, so onResume keeps it rather than looking up
		// storyId.
		if (savedInstanceState != null) {
			mCurrentScreen = savedInstanceState.getInt(CURRENTSCREEN);
			mSlideShowRunning = savedInstanceState.getBoolean(SLIDESHOWRUNNING);
			mSlideDisplayed = savedInstanceState.getLong(SLIDEDISPLAYED);
		}
	}

	protected void onStart() {

		if (bookmarkId.equals("")) {
			bookmarkId = getIntent().getStringExtra("BOOKMARK_ID");
		}
		if (storyId.equals("")) {
			storyId = getIntent().getStringExtra("STORY_ID");
		}

		// The adapter is rebuilt on every start, so mSize is recounted each time.
		mAdapter = new ImageViewerAdapter(this, bookmarkId, storyId);
		mAdapter.setSlideAvailableListener(this);
		mSize = mAdapter.getCount();
		mImageLayout = (ContentViewGroup) findViewById(R.id.content_layout);
		mImageLayout.setAdapter(mAdapter);
		mImageLayout.setViewChangeListener(this);
		super.onStart();

	}

	protected void onResume() {

		if (mCurrentScreen == -1) {
			mCurrentScreen = mAdapter.getItemPosition(storyId);
		}
		mImageLayout.setCurrentScreen(mCurrentScreen);

		// For example, a slide shown 1000 ms ago turns after 2500 - 1000 = 1500 ms.
		if (mSlideShowRunning && mSlideDisplayed > 0) {
			long now = (new Date()).getTime();
			// wait only for the rest of the current slide's display time
			mHandler.postDelayed(mNextSlide, PAGE_TURN_DELAY - (now - mSlideDisplayed));
			mNextScreen = mCurrentScreen + 1;
		}

		// Refreshes the indicator and records a photo view before the activity is shown.
		onFinishedScroll(null);
		super.onResume();
	}

	protected void onPause() {
		// Only the pending turn is dropped; mSlideShowRunning stays set, so onResume schedules the
		// show again.
		mHandler.removeCallbacks(mNextSlide);
		super.onPause();
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(CURRENTSCREEN, mCurrentScreen);
		outState.putBoolean(SLIDESHOWRUNNING, mSlideShowRunning);
		outState.putLong(SLIDEDISPLAYED, mSlideDisplayed);
		// The flag is cleared only after it is written, so the bundle keeps the running state
		// while a turn that still fires posts no further turn.
		mSlideShowRunning = false;
	}

	protected void onHandleCheckStaleData() {

	}

	protected boolean onIsNavButtonEnabled(int navButtonId, View contentview) {

		// Only navigator layout 7 enables a button, and then only the home button.
		if (AppSettings.getInstance().navigator_layout() == 7) {
			switch (navButtonId) {

			case R.id.nav_home:
				return true;
			}
		}

		return false;
	}

	/**
	 * During a slide show the layout's screen is not read, because mNextSlide has already set
	 * mCurrentScreen.
	 */
	public void onFinishedScroll(View v) {
		if (!mSlideShowRunning) {
			mCurrentScreen = mImageLayout.getCurrentScreen();
		}
		ItemsDataCache.getInstance().addPhotoView(bookmarkId);
		View itemlayout = findViewById(R.id.image_position_container);
		// With a position container the progress bar is used; otherwise the text view shows, say,
		// mCurrentScreen 2 of mSize 5 as "3 of 5".
		if (itemlayout != null && itemlayout instanceof LinearLayout) {
			LinearLayout listLayout = (LinearLayout) itemlayout;
			if (mSize > 1) {
				Utils
						.setProgressBar(listLayout, mCurrentScreen, mSize,
								this);
			} else {
				// With one image or none the bar is hidden and given zero height so it takes no
				// space.
				listLayout.setVisibility(View.INVISIBLE);
				ViewGroup.LayoutParams params = listLayout
						.getLayoutParams();
				params.height = 0;
				listLayout.setLayoutParams(params);
			}
		} else {
			int position = mCurrentScreen + 1;
			String of = getResources().getString(R.string.of);
			mImageCountView.setText(position + " " + of + " " + mSize);
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.images_options_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		item = menu.findItem(R.id.caption);
		if (item != null) {
			// The caption item is disabled when the shown enclosure has empty content; otherwise
			// its title follows the adapter's caption state.
			Enclosure encl = (Enclosure) mAdapter.getItem(mImageLayout
					.getCurrentScreen());
			if (encl != null) {
				if (encl.getContent().equals("")) {
					item.setTitle(R.string.image_show_caption);
					item.setEnabled(false);
				} else {
					item.setEnabled(true);
					if (mAdapter.getCaption()) {
						item.setTitle(R.string.image_hide_caption);
					} else {
						item.setTitle(R.string.image_show_caption);
					}
				}
			}

		}

		item = menu.findItem(R.id.slide_show);
		if (item != null) {
			if (mSlideShowRunning) {
				item.setTitle(R.string.image_stop_slide);
			} else {
				item.setTitle(R.string.image_start_slide);
			}
		}
		// Share is always hidden here, though onOptionsItemSelected still handles it.
		item = menu.findItem(R.id.share);
		if (item != null) {
			item.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// storyId follows the image on screen, so sharing and a later restart use that image's
		// story.
		Enclosure encl = (Enclosure) mAdapter.getItem(mImageLayout
				.getCurrentScreen());
		if (encl != null) {
			storyId = encl.getItemId();
		}
		switch (item.getItemId()) {
		case R.id.share:
			Story story = null;
			BookmarkItem bItem = ItemsDataCache.getInstance()
					.getBookmarkItemById(bookmarkId);
			if (bItem != null) {
				story = bItem.getItem(storyId);
			}
			if (story != null) {
				Utils.ShareStory(this, story);
			}
			break;

		case R.id.caption:
			onToggleCaption();
			break;

		case R.id.slide_show:
			onToggleSlideShow();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onLayoutClicked() {
	}

	/**
	 * Flips the adapter's caption state first, then fades the caption of each child already laid
	 * out; a caption inside a ScrollView is toggled through the ScrollView so the scroll area goes
	 * with it.
	 */
	public void onToggleCaption() {
		mAdapter.toggleCaption();
		TextView tView;
		int childCount = mImageLayout.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View currentChild = mImageLayout.getChildAt(i);
			if (currentChild != null) {
				tView = (TextView) currentChild.findViewById(R.id.caption);
				ViewParent captionParent = tView.getParent();
				if (mAdapter.getCaption()) {
					View view = tView;
					if (captionParent instanceof ScrollView) {
						view = (View) captionParent;
					}
					view.setVisibility(View.VISIBLE);
					view.startAnimation(AnimationUtils.loadAnimation(this,
							R.anim.alpha_in_fast));

				} else {
					View view = tView;
					if (captionParent instanceof ScrollView) {
						view = (View) captionParent;
					}
					view.setVisibility(View.GONE);
					view.startAnimation(AnimationUtils.loadAnimation(this,
							R.anim.alpha_out_fast));
				}
			}
		}
	}

	private boolean mSlideShowRunning = false;
	private static final int PAGE_TURN_DELAY = 2500;

	public void onToggleSlideShow() {

		// If the current image is not loaded yet, only the flag and the next screen are set and
		// onSlideAvailable starts the timer.
		if (!mSlideShowRunning) {
			mSlideShowRunning = true;
			Enclosure enc = (Enclosure) mAdapter.getItem(mCurrentScreen);
			mNextScreen = mCurrentScreen + 1;
			if (enc != null && enc.isImageAvailable()) {
				mSlideDisplayed = (new Date()).getTime();
				mHandler.postDelayed(mNextSlide, PAGE_TURN_DELAY);
			}
		} else {
			// Stopping drops any pending turn as well as the flag.
			mHandler.removeCallbacks(mNextSlide);
			mSlideShowRunning = false;
		}
	}

	/**
	 * Each run shows mNextScreen and reposts itself; once mNextScreen reaches the item count it
	 * calls onToggleSlideShow, which stops the show. A slide whose image is neither loaded nor
	 * failed is left unposted until onSlideAvailable or onSlideError posts again; the lock on this
	 * object is shared with onSlideAvailable.
	 */
	private Runnable mNextSlide = new Runnable() {

		public void run() {
			synchronized (mNextSlide) {
				if (mNextScreen >= mAdapter.getCount()) {
					onToggleSlideShow();
				} else {
					Diagnostics.i(TAG, "mNextSlide.run() screen="
							+ mNextScreen);
					Enclosure enc = (Enclosure) mAdapter
							.getItem(mNextScreen);
					if (enc != null) {
						// bErrorEncountered lets a failed image be shown anyway, so the show goes
						// on; it is cleared after every run.
						if (enc.isImageAvailable() || bErrorEncountered) {
							int position = mNextScreen + 1;
							String of = getResources().getString(R.string.of);
							mImageLayout.setCurrentScreen(mNextScreen);
							mImageLayout.startAnimation(AnimationUtils
									.loadAnimation(getBaseContext(),
											R.anim.alpha_in_slow));
							mImageCountView.setText(position + " " + of + " "
									+ mSize);
							mSlideDisplayed = (new Date()).getTime();
							mCurrentScreen = mNextScreen;
							mNextScreen++;
							if (mSlideShowRunning) {
								mHandler.postDelayed(mNextSlide,
										PAGE_TURN_DELAY);
							}
							onFinishedScroll(null);
						}
					}
					bErrorEncountered = false;
				}
			}
		}
	};

	/**
	 * Any pending turn is replaced: the image on screen gets a full delay from now, while another
	 * image waits out the rest of the current slide, e.g. 700 ms when it appeared 1800 ms ago, or
	 * the full 2500 ms when it appeared 3000 ms ago.
	 */
	public void onSlideAvailable(Enclosure item) {
		Diagnostics.d(TAG, "onSlideAvailable() item=" + item + " caption=" 
					+ item.getContent());
		synchronized (mNextSlide) {
			if (mSlideShowRunning) {
				mHandler.removeCallbacks(mNextSlide);
				long now = (new Date()).getTime();
				int position = mAdapter.getItemPosition(item.getItemId());
				if (position == mCurrentScreen) {
					mSlideDisplayed = now;
					mHandler.postDelayed(mNextSlide, PAGE_TURN_DELAY);
				} else {
					if (now - mSlideDisplayed < PAGE_TURN_DELAY) {
						mHandler.postDelayed(mNextSlide, PAGE_TURN_DELAY - (now - mSlideDisplayed));
					} else {
						mHandler.postDelayed(mNextSlide, PAGE_TURN_DELAY);
					}
				}
			}
		}
	}

	/**
	 * Set by onSlideError and consumed by the next mNextSlide run.
	 */
	private boolean bErrorEncountered = false;

	/**
	 * While the show runs, a failed image triggers an immediate turn rather than waiting for
	 * PAGE_TURN_DELAY.
	 */
	public void onSlideError(Enclosure item) {
		Diagnostics.w(TAG, "onSlideError() item=" + item);
		if (mSlideShowRunning) {
			Diagnostics.w(TAG, "mHandler.post(mNextSlide);");
			bErrorEncountered = true;
			mHandler.post(mNextSlide);
		} else {
			Diagnostics.w(TAG, "mSlideShowRunning == false");
		}
	}
}
