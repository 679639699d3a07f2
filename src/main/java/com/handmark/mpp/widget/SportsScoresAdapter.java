package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.data.sports.Participant;
import com.handmark.mpp.data.sports.SportsEvent;
import com.handmark.mpp.data.sports.SportsObject;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.util.Utils;

/**
 * Scores listing. Bucketing depends on the type passed in; a zero string id falls back to
 * no_scores.
 */
public class SportsScoresAdapter extends SportsAdapter {
	
	public SportsScoresAdapter(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId, int nBucketType)
	{
		super(ctx, bookmarkId, parent, (noItemsStringId == 0 ? R.string.no_scores : noItemsStringId), nBucketType);
	}
	
	@Override
	public int getItemViewType(int position) {
		// Every row reports this type, including the selector, ads and no-data rows.
		return SPORT_SCORE_VIEW;
	}
	
	@Override
	public boolean usesListItemDivider() {
		return false;
	}

	/**
	 * The item's event of this kind when it has its two teams, else null: rows and details are
	 * drawn only for those.
	 */
	public static <T extends SportsEvent> T twoTeamEvent(Object item, Class<T> kind) {
		if (item instanceof Story) {
			SportsObject content = ((Story) item).getSportsContent();
			if (kind.isInstance(content) && kind.cast(content).getParticipantCount() == 2)
				return kind.cast(content);
		}
		return null;
	}

	/**
	 * Shows a participant's logo at 30dp square. While it loads, the view shows the onebyone
	 * placeholder, tagged with the enclosure's item id, and the listener sets the bitmap later.
	 */
	static void setLogo(Context context, ImageView logo, Participant participant, Enclosure.ImageReadyListener listener) {
		if (participant != null && participant.hasParticipantLogo()) {
			Enclosure imageEnclosure = participant.getParticipantLogoEnclosure();
			int pixels = Utils.getPixels(context, 30);
			imageEnclosure.setImageSize(pixels, pixels);
			Bitmap image = imageEnclosure.getBitmap();
			if (image != null) {
				logo.setImageBitmap(image);
			}
			else {
				logo.setTag(imageEnclosure.getItemId());
				logo.setImageResource(R.drawable.onebyone);
				imageEnclosure.setImageReadyListener(listener, logo);
				imageEnclosure.setPersistEnclosureImage(true);
			}
		}
		else {
			logo.setImageResource(R.drawable.onebyone);
		}
	}

	static class ScoresViewHolder {
		TextView date;
		ImageView home_logo, away_logo;
		TextView home_team, away_team;
		TextView match_info, time, group;
	}

}
