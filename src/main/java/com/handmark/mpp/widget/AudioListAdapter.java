/*
 * List adapter for audio stories. Tapping an item or choosing play or pause from the menu drives
 * the shared player in ContentUtils, and the adapter passes itself to playAudio as the completion
 * listener. getView draws each row's title, age, thumbnail, saved marker, and a play or pause icon
 * that reflects whether that row's URL is currently playing.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.util.ContentUtils;
import com.handmark.mpp.util.Utils;

import java.util.Date;

public class AudioListAdapter  extends NewsItems1Adapter {
	
	public AudioListAdapter(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId) {
		super(ctx, bookmarkId, parent, noItemsStringId);
	}
	
	@Override
	public boolean onItemClicked(Object item) {
			// Toggles playback: if this URL is playing it is paused, keeping its position;
			// otherwise it plays (resuming or loading) and a full story view is reported. onChange
			// refreshes the icons. Items that are not Story objects return false.
			if (item instanceof Story) {
				String url = ((Story)item).getAudioUrl();
				if (ContentUtils.isPlayingAudio(url))
					ContentUtils.pauseAudio(mContext, url);
				else {
					ContentUtils.playAudio(mContext, url, this);
					((Story)item).reportFullStoryView();
				}
				onChange();
				return true;
			}
			return false;
	}
	
	@Override
	public boolean onMenuItemSelected(MenuItem menuItem, Object item)
	{
		// Uses the application context. A null audio URL does nothing, but the menu item is still
		// reported as handled.
		if (menuItem.getItemId() == R.id.playaudio && item instanceof Story) {
			String url = ((Story)item).getAudioUrl();
			if( url != null ){
				ContentUtils.playAudio( Configuration.getApplicationContext(),
                        url,
                        this);
				notifyDataSetInvalidated();
				((Story)item).reportFullStoryView();
			}		
			return true;
		} else if (menuItem.getItemId() == R.id.pauseaudio && item instanceof Story) {
			String url = ((Story)item).getAudioUrl();
			if( url != null ){
				ContentUtils.pauseAudio(Configuration.getApplicationContext(), url);
				notifyDataSetInvalidated();
			}
			return true;
	
		} else {
			return super.onMenuItemSelected(menuItem, item);
		}
	}
    
	/**
	 * Static, so it works with any BaseItemsAdapter. A recycled view is reused only when its id is
	 * audio_layout; otherwise a new row is inflated.
	 */
	public static View getView(Object item, BaseItemsAdapter adapter, View convertView, int position) {
		Story nItem = (Story)item;

		View view;
		if (convertView != null && convertView.getId() == R.id.audio_layout) {
			view = convertView;
		} else {
			view = adapter.mLayoutInflater.inflate(R.layout.audio_item, null);
		}
		
        // Unread stories are shown in bold
        TextView titletext = (TextView) view.findViewById(R.id.headline_title);
        if (nItem.isStoryRead())
        	titletext.setTypeface(Typeface.DEFAULT);
        else
        	titletext.setTypeface(Typeface.DEFAULT_BOLD);
        
        titletext.setText(nItem.getTitle());
		
        TextView timestamp = (TextView) view.findViewById(R.id.headline_timestamp);
		// Age text is shown only when the adapter shows ages and the story has a date. Schedule
		// stories show a date-separator format; other stories show the time since now.
		if (adapter.mShowHeadlineAge && !nItem.isUndated()) {
			String ageString;
			if (nItem.isSchedule()) {
				ageString = Utils.formatDateSeparator(adapter.mContext, new Date(nItem.getTimestampLong()));
			} else {
				ageString = Utils.formatTimeSince(adapter.mContext, new Date().getTime(), nItem.getTimestampLong());
			}
			timestamp.setText(ageString);
		} else {
			timestamp.setText("");
		}
		
        ThumbnailImageView iView = (ThumbnailImageView)view.findViewById(R.id.headline_image);
       iView.setThumbnail(adapter, nItem, 0);
       
		View saved = view.findViewById(R.id.story_saved);
		if (saved != null)
		{
			if (nItem.isSaved()) {
				saved.setVisibility(View.VISIBLE);
			}
			else {
				saved.setVisibility(View.GONE);
			}
		}

		ImageView indicator = (ImageView)view.findViewById(R.id.play_pause);		
		// Only the row whose URL is loaded and playing shows the pause icon; a paused track shows
		// play.
		if (ContentUtils.isPlayingAudio(nItem.getAudioUrl())) {
			indicator.setImageResource(R.drawable.pause);
		} else {
			indicator.setImageResource(R.drawable.play);
		}
		if( nItem.getAudioUrl() == null ){
		}
		return view;
	}
}
