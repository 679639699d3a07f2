/*
 * Lists store items with ads. updateAvailableItems asks the base class to refresh without forcing
 * ads, then inserts ads itself when some exist or forceAdInsert is set. The static getView builds
 * one store row, splitting each title into name and price and showing the thumbnail, or a
 * placeholder while it loads.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.ironman.R;

public class StoreListAdapter extends BaseItemsAdapter {

	private static final String FORANDROID = "for Android";
	
	public StoreListAdapter(Context context, String bookmarkSite, BaseAdapter adapter, int noItemsStringId) {
		super(context, bookmarkSite, adapter, noItemsStringId);
	}
	
	@Override
	public void updateAvailableItems(boolean clear, boolean forceAdInsert) {
		super.updateAvailableItems(clear, false);
		if (mAds.size() > 0 || forceAdInsert)
			insertAds();				
	}	
	
	public static View getView(Object item, BaseItemsAdapter adapter, View convertView, int position)
	{
		Story nItem = (Story) item;
		View row;
		// convertView is reused only when it is already a store_item row; other rows are inflated
		// afresh.
		if (convertView == null || (convertView.getId() != R.id.store_item)) {
			row = adapter.mLayoutInflater.inflate(R.layout.store_item, null);
		} else {
			row = convertView;
		}
		TextView txt;
		txt = (TextView) row.findViewById(R.id.title);
		TextView price = (TextView) row.findViewById(R.id.price);
		String title = nItem.getTitle();		
		title = title.replace(FORANDROID, "");
		// the price is the last word of the title
		int index = title.lastIndexOf(" ");
		if (index != -1)
		{
			price.setText(title.substring(index));
			txt.setText(title.substring(0, index));
		} else {
			price.setText("");
			txt.setText(title);
		}
	
		ImageView image = (ImageView) row.findViewById(R.id.image);
		// tag the ImageView with the id of the item it represents
		image.setTag(nItem.Id);
	
		Enclosure nEnc = nItem.getThumbnail();
		if (nEnc != null) {
			Bitmap bm = nEnc.getBitmap();
			if (bm != null) {
				image.setImageBitmap(bm);
			} else {
				image.setImageResource(R.drawable.thumb);
				// if the image isn't ready yet, we want to know when it is
				nEnc.setImageReadyListener(adapter, image);
				nEnc.setPersistEnclosureImage(true);
				nEnc.setItemId(nItem.Id);
			}
		} else {
			image.setImageResource(R.drawable.thumb);
		}
		return row;
	}

}
