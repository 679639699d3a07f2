/*
 * Shared base for sports game detail views; subclasses draw the game in refreshGameDetails, called
 * with true on first display and false after new data arrives. initialize scrolls to the top and
 * builds the details. requestItemDetails and onCheckRealtimeData start MppContent or MppRSS
 * downloads on new threads. onFinishedProgress hands each finished download to
 * mFinishedProgressTask on the UI thread, which saves the bookmark, reloads the story from it and
 * redraws. Team logos arrive later through onImageReady.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.sports.SportsEvent;
import com.handmark.mpp.data.sports.SportsObject;
import com.handmark.mpp.data.sports.Team;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.server.MppContent;
import com.handmark.mpp.server.MppRSS;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.SuperCallConstants;
import com.handmark.mpp.util.Utils;

public abstract class SportsView extends ItemView implements Enclosure.ImageReadyListener {
	protected static final String TAG = "mpp:SportsView";

	protected ScrollView storyScroll = null;	

	/**
	 * Runs through post after an MppRSS or MppContent call ends. The bookmark is marked dirty and
	 * saved, then mStory is swapped for the copy the bookmark now holds, so the redraw shows the
	 * downloaded data; if the bookmark is not found, the old story is redrawn.
	 */
	protected Runnable mFinishedProgressTask = new Runnable() {
		@Override
		public void run() {
			Diagnostics.d(TAG, "Finished Progress:" + mStory.Id);
			BaseActivity activity = (BaseActivity) getContext();
			// Cleared while the redraw runs and set again once it is done.
			mViewInitialized = false;
			if (activity != null)
				activity.hideProgress();
			BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(mBookmark);
			if (bItem != null) {
				bItem.SetDirty();
				bItem.SaveBookmarkItem();
				mStory = bItem.getItem(mStory.Id);
				if (mStory != null)
					mStory.setLastUpdatedNow();
			}
			refreshGameDetails(false);
			mViewInitialized = true;
		}
	};

	/**
	 * Subclasses fill their views from mStory; true comes from initialize, false from
	 * mFinishedProgressTask after a download.
	 */
	protected abstract void refreshGameDetails(boolean initialize);
	
	public SportsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SportsView(Context context) {
		this(context, null);
	}

	@Override
	public int getButtonBarContentId() {
		return R.layout.sports_game_buttons;
	}

	@Override
	public void updateButtonBarButtons(View actionBar) {
		Button shareBtn = (Button) actionBar.findViewById(R.id.story_share);
		shareBtn.setOnClickListener(mOnClickShare);
		Button saveBtn = (Button) actionBar.findViewById(R.id.story_save);
		saveBtn.setOnClickListener(mOnClickSave);
		if (mStory.isSaved())
			saveBtn.setText(R.string.save_story_remove);
		else
			saveBtn.setText(R.string.save_story);
		if (!mStory.isShareable()) {
			shareBtn.setVisibility(View.GONE);
		} else {
			shareBtn.setVisibility(View.VISIBLE);
		}

		// Reads back the visibility just set: with share hidden, save gets wrap-content width,
		// zero weight and side padding from Utils.getPixels for 50, instead of sharing the bar by
		// weight.
		if (shareBtn.getVisibility() == View.GONE) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.weight = 0;
			int pixels = Utils.getPixels(getContext(), 50);
			saveBtn.setPadding(pixels, 0, pixels, 0);
			saveBtn.setLayoutParams(params);
		}

	}

	@Override
	public void initialize(String bookmarkId, String storyID, int selNdx, int totalcount) {
		super.initialize(bookmarkId, storyID, selNdx, totalcount);

		// A newly shown game starts at the top of the scroll.
		if (storyScroll != null)
			storyScroll.fullScroll(ScrollView.FOCUS_UP);
		// mViewInitialized is set only when super.initialize left a story to draw.
		if (mStory != null) {
			refreshGameDetails(true);
			mViewInitialized = true;
		}
	}

	@Override
	public void onCheckRealtimeData() {
		// Only live events are refreshed; a null sports content does nothing.
		SportsEvent event = (SportsEvent) mStory.getSportsContent();
		if (event != null) {
			if (event.isLive())
			{
				Diagnostics.d(TAG, "onCheckRealtimeData() = FootballEvent.STATUS_MID_EVENT");
				// check to see if this game item has a link for current game data
				String link = mStory.getFullStoryLink();
				if (link != null)
				{
					// The timestamp is set before the thread starts, so checks made while the
					// download runs find the story fresh and start no second request.
					if (mStory.isStale(mTTL))// update stale full story items
					{
						mStory.setLastUpdatedNow();
						MppContent content = new MppContent(this, mStory);
						if (content != null)
						{
							Thread t = new Thread(content);
							t.start();
						}
					}
				} else {
					// update the bookmark that holds this game item
					BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(mBookmark);
					// Without a per-game link, the whole bookmark's feed is reloaded instead,
					// gated on the bookmark's own staleness and timestamp.
					if (bItem != null && bItem.isStale()) {
						bItem.setLastUpdatedNow();
						String feedId = null;
						// For the "GSAVED" bookmark feedId stays null; otherwise every "F" is
						// stripped from the group's feed ids, so "F12" would become "12".
						if (!mStory.Bookmark.equals("GSAVED"))
							feedId = GroupDataCache.getInstance().getFeedIds(mStory.Bookmark).replace("F", "");
						MppRSS rssTask = new MppRSS(this, feedId, false);
						Thread rssThread = new Thread(rssTask);
						rssThread.start();
					}
				}
			} else
				Diagnostics.d(TAG, "onCheckRealtimeData() event not LIVE");
		}
	}

	@Override
	public boolean requestItemDetails() {
		super.requestItemDetails();
		int actionsCount = 0;
		int playerCount = 0;

		// check to see if this game item has a link for full details

		if (mStory != null && mStory.getFullStoryLink() != null) {
			SportsObject sportsContent = mStory.getSportsContent();
			if (sportsContent instanceof SportsEvent) {
				SportsEvent event = (SportsEvent) sportsContent;
				Team team = (Team) event.getParticipantByPosition(0);
				actionsCount = event.getEventActionsCount();
				playerCount = team.getPlayersCount();
				// we do not have full details so send a request
				if (actionsCount <= 0 && playerCount <= 0) {
					MppContent content = new MppContent(this, mStory);
					if (content != null) {
						BaseActivity activity = (BaseActivity) getContext();
						if (activity != null)
							activity.showProgress();
						Thread t = new Thread(content);
						t.start();
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public void onFinishedProgress(MppServerBase server, int errCode) {
		super.onFinishedProgress(server, errCode);

		// Other call ids are ignored; post moves the redraw onto this view's UI thread.
		int id = server.getCallId();
		switch (id) {
		case SuperCallConstants.MppRSS:
		case SuperCallConstants.MppContent:
			this.post(mFinishedProgressTask);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Appends a text row to a section of the details.
	 */
	protected TextView addRow(LinearLayout layout, String text) {
		TextView row = new TextView(getContext());
		row.setText(text);
		row.setTextColor(getResources().getColor(R.color.color_sports_text));
		int padding = Utils.getPixels(getContext(), 4);
		row.setPadding(padding, padding, padding, padding);
		layout.addView(row);
		return row;
	}

	protected void addSectionHeader(LinearLayout layout, String label) {
		// Inflated with no parent, then appended after the rows already in the section.
		View header = LayoutInflater.from(getContext()).inflate(R.layout.group_separator, null);
		((TextView) header.findViewById(R.id.group_label)).setText(label);
		layout.addView(header);
	}

	/**
	 * A team logo finished loading: shown if its view still belongs to that team.
	 */
	@Override
	public void onImageReady(final Enclosure enclosure) {
		// Posted so the ImageView is touched on the UI thread.
		post(new Runnable() {
			public void run() {
				ImageView logo = (ImageView) enclosure.imageView;
				// Clears the enclosure's listener and view before the bitmap is used.
				enclosure.setImageReadyListener(null, null);
				Bitmap bitmap = enclosure.getBitmap();
				// The tag check skips a logo whose ImageView has since been tagged with another
				// item's id.
				if (logo != null && bitmap != null && enclosure.getItemId().equals(logo.getTag())) {
					logo.setImageBitmap(bitmap);
				}
			}
		});
	}

	@Override
	public void onImageError(Enclosure enclosure, int errorCode) {
	}

}
