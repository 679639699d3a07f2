/*
 * Shows one player as a detail page. setItem stores the player, and initialize then fills the
 * fields from its property values. The view has no button bar content.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.handmark.mpp.data.sports.Player;
import com.handmark.mpp.data.sports.football.FootballPlayer;
import com.handmark.mpp.ironman.R;

/**
 * One roster player in detail: number and name, position, height, weight and date of birth.
 */
public class FootballRosterView extends ItemView {

	private FootballPlayer mPlayer = null;

	public FootballRosterView(Context context) {
		super(context);
		LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.football_roster_detail, this, true);
	}

	/**
	 * Must be called before initialize, or the fields stay empty. An item that is not a
	 * FootballPlayer fails the cast.
	 */
	public void setItem(Object item) {
		mPlayer = (FootballPlayer) item;
	}

	/**
	 * Returning 0, together with the empty updateButtonBarButtons, leaves the button bar without
	 * content.
	 */
	@Override
	public int getButtonBarContentId() {
		return 0;
	}

	@Override
	public void updateButtonBarButtons(View buttonBar) {
	}

	@Override
	public void initialize(String bookmarkId, String storyID, int selNdx, int totalcount) {
		super.initialize(bookmarkId, storyID, selNdx, totalcount);
		if (mPlayer != null) {
			// The "#" prefix and its trailing space appear only when the uniform number is not
			// empty.
			String number = mPlayer.getPropertyValue(Player.uniform_number);
			((TextView) findViewById(R.id.player_name)).setText((number.length() > 0 ? "#" + number + " " : "") + mPlayer.getFullName());
			((TextView) findViewById(R.id.position)).setText(mPlayer.getPositionDesc(getContext(), mPlayer.getPlayerPosition()));
			((TextView) findViewById(R.id.height)).setText(mPlayer.getPropertyValue(Player.height));
			((TextView) findViewById(R.id.weight)).setText(mPlayer.getPropertyValue(Player.weight));
			((TextView) findViewById(R.id.dob)).setText(mPlayer.getPropertyValue(Player.dob));
			// Set only when a player was shown.
			mViewInitialized = true;
		}
	}
}
