/*
 * Shows one stock or index quote. The constructor inflates stock_content and wires its share and
 * remove buttons; initialize then fills the direction image, price, change, date, daily and annual
 * figures, dividend and a list of related news rows from mStory. onClick dispatches by view id:
 * share sends the story, remove starts an MppRSSStocks removal on a new thread, and a related row
 * opens StoryWebActivity. Each related row's view id is its index in the story's related items,
 * which is how onClick finds the matching enclosure.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.StoryWebActivity;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.server.MppRSSStocks;
import com.handmark.mpp.util.Utils;

import java.util.Date;

public class StockView extends ItemView implements View.OnClickListener
{
	public StockView(Context context) {
		this(context, null);

	}

	/**
	 * Inflates stock_content into this view and wires share and remove when the layout has them;
	 * adLayout comes from the same layout.
	 */
	public StockView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.stock_content, this, true);

		View btn = findViewById(R.id.stock_share);
		if (btn != null)
			btn.setOnClickListener(this);
		
		
		btn = findViewById(R.id.stock_remove);
		if (btn != null)
			btn.setOnClickListener(this);

		adLayout = (AdView) findViewById(R.id.ad_layout);

		setClickable(true);
	}

	@Override
	public int getButtonBarContentId() {
		return R.layout.stock_buttons;
	}

	@Override
	public void updateButtonBarButtons(View actionBar) {

		// Remove is hidden for items that are not stocks or are read-only; otherwise it gets this
		// view's click handler.
		if (!mStory.isStock() || mStory.isReadonly())
		{
			View btn = actionBar.findViewById(R.id.stock_remove);
			if (btn != null)
				btn.setVisibility(View.GONE);
		} else {
			View btn = actionBar.findViewById(R.id.stock_remove);
			if (btn != null)
				btn.setOnClickListener(this);			
		}
		Button shareBtn = (Button) actionBar.findViewById(R.id.stock_share);
		if (shareBtn != null)
		{
			if (!mStory.isShareable()) {
				shareBtn.setVisibility(View.GONE);
			} else {
				// Indexes relabel share with the shareindex string.
				if (mStory.isIndex())
					shareBtn.setText(R.string.shareindex);
				shareBtn.setOnClickListener(this);
			}
		}
	}

	@Override
	public void initialize(String bookmarkId, String storyID, int selNdx, int totalcount) {
		super.initialize(bookmarkId, storyID, selNdx, totalcount);

		if (mStory != null)
		{
			ImageView imgView = (ImageView) findViewById(R.id.stock_image);
			// set the image
			int marketDir = mStory.getChangeDir();
			// Directions -1, 1 and 0 pick the down, up and no-change images; any other value
			// leaves the image as it was.
			switch (marketDir) {
			case -1:
				imgView.setImageResource(R.drawable.down);
				break;
			case 1:
				imgView.setImageResource(R.drawable.up);
				break;
			case 0:
				imgView.setImageResource(R.drawable.nochange);
				break;
			}

			TextView txt = (TextView) findViewById(R.id.stock_title);
			txt.setText(mStory.getCompanyName());

			txt = (TextView) findViewById(R.id.stock_price);
			txt.setText(mStory.getPrice());

			// Change "+1.25" and percent "0.8%" give "+1.25 (0.8%)".
			String change = String.format("%s (%s)", mStory.getChange(), mStory.getPercentChange());
			txt = (TextView) findViewById(R.id.stock_change);
			txt.setText(change);

			// The timestamp is taken as milliseconds since the epoch, as Date(long) expects.
			Date date = new Date(mStory.getTimestampLong());

			txt = (TextView) findViewById(R.id.stock_date);
			txt.setText(date.toLocaleString());

			// daily values
			txt = (TextView) findViewById(R.id.stock_open);
			txt.setText(mStory.getMarketOpen());

			// Low then high, e.g. "10.10 - 10.90".
			change = String.format("%s - %s", mStory.getMarketLow(), mStory.getMarketHigh());
			txt = (TextView) findViewById(R.id.stock_daysrange);
			txt.setText(change);

			// annual values
			txt = (TextView) findViewById(R.id.stock_52weekrange);
			txt.setText(mStory.getMarketWeekRange());

			String value = mStory.getMarketVolume();
			// Empty volume, average volume and dividend values show as "--".
			if (value.equals(""))
				value = "--";
			txt = (TextView) findViewById(R.id.stock_volume);
			txt.setText(value);

			value = mStory.getMarketAvgVolume();
			if (value.equals(""))
				value = "--";
			txt = (TextView) findViewById(R.id.stock_avgvolume);
			txt.setText(value);

			// dividend
			
			if (mStory.isIndex())
			{
				txt = (TextView) findViewById(R.id.stock_dividend);
				txt.setVisibility(View.GONE);
				txt = (TextView) findViewById(R.id.stock_dividend_label);
				txt.setVisibility(View.GONE);
	
			} else {
				value = mStory.getMarketDividend();
				if (value.equals(""))
					value = "--";
				txt = (TextView) findViewById(R.id.stock_dividend);
				txt.setText(value);
				txt.setVisibility(View.VISIBLE);
				findViewById(R.id.stock_dividend_label).setVisibility(View.VISIBLE);
			}

			// populate related news items

			LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			LinearLayout layout = (LinearLayout) findViewById(R.id.relatednews_layout);
			int count = mStory.getRelatedItemsCount();
			
			// Cleared first so a repeated initialize does not stack duplicate rows.
			layout.removeAllViews();// clear views from layout

			int j = 0;
			for (int i = 0; i < count; i++) {
				Enclosure encl = mStory.getRelatedNewsItem(i);

				LinearLayout lLayout = (LinearLayout) li.inflate(R.layout.relatednews_item, null);
				TextView relatedTitle = (TextView) lLayout.findViewById(R.id.related_title);
				lLayout.setBackgroundResource(R.drawable.selector_background); 
				
				lLayout.setOnClickListener(this);
				lLayout.setClickable(true);
				lLayout.setFocusableInTouchMode(false);
				// The row's id is its related-item index; onClick reads it back to fetch the
				// enclosure.
				lLayout.setId(i);
				relatedTitle.setText(encl.getContent());
				relatedTitle.setTextColor(getResources().getColor(R.color.color_window_text));
				relatedTitle.setPadding(10, 5, 10, 0);
				// j advances with i, so rows keep the related items' order.
				layout.addView(lLayout, j++);
			}
			// With no related items the whole list is hidden.
			if (count == 0)
			{
				layout.setVisibility(View.GONE);
			}
			else
			{
				layout.setVisibility(View.VISIBLE);
			}
			
			mViewInitialized = true;
		}
	}

	/**
	 * Stock quotes get no realtime refresh here.
	 */
	@Override
	public void onCheckRealtimeData() {
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.stock_share) {
			Utils.ShareStory(getContext(), mStory);
		} else if (v.getId() == R.id.stock_remove) {
			// The symbol is queued on the task for this bookmark before the task runs on its own
			// thread.
			MppRSSStocks task = new MppRSSStocks(this, mStory.Bookmark);
			task.removeStocksItem(mStory.getSymbol());
			Thread t = new Thread(task);
			t.start();
		} else {
			// Any other LinearLayout click is taken as a related-news row.
			if (v instanceof LinearLayout)
			{
				int index = v.getId();
				Enclosure encl = mStory.getRelatedNewsItem(index);
				if (encl != null)
				{
					BaseActivity activity = (BaseActivity) getContext();
					Intent intent = new Intent(activity, StoryWebActivity.class);
					// The item's URL and text travel as the "WebViewUrl" and "Label" extras.
					intent.putExtra("WebViewUrl", encl.getUrl());
					intent.putExtra("Label", encl.getContent());
					activity.startActivity(intent);
				}
			}
		}
	}
}
