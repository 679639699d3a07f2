/*
 * Groups a bookmark's stories into buckets by day, month or soccer round, or lists them flat, and
 * shows one bucket at a time under a date-selector row. updateAvailableItems builds mBuckets,
 * picks mDatePosition and a selector style in mDateSelector, then fills mItems with the selector
 * row and the chosen bucket's stories. getView draws that row as radio tabs, arrows, a spinner or
 * a plain header. Every selector listener goes through updateItemsFromBucket, which swaps the
 * story rows in place and tells the parent adapter. getView and the listeners read mBuckets and
 * mDatePosition, so they expect updateAvailableItems to have run first.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.data.sports.SportsObject;
import com.handmark.mpp.data.sports.soccer.SoccerEvent;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class SportsAdapter extends BaseItemsAdapter {
	private static final String TAG = "mpp:SportsScoresAdapter";
	
	/**
	 * One of the BUCKET_BY_ constants; BUCKET_BY_OUTCOME matches no branch in
	 * updateAvailableItems, so no story is listed and the no-data row shows.
	 */
	protected int mBucketType = BUCKET_BY_DAY;
	/**
	 * Buckets in the order stories were visited; null until updateAvailableItems first runs.
	 */
	protected ArrayList<DateBucket> mBuckets;
	/**
	 * Index into mBuckets of the bucket on screen; reset to -1 while rebuilding and forced to 0 if
	 * nothing was picked.
	 */
	protected int mDatePosition;
	/**
	 * Selector style chosen from the bucket count: 0 radio tabs, 1 arrows around one label, 2
	 * spinner, 3 plain header.
	 */
	protected int mDateSelector;
	
	/**
	 * Ids of ListActionItem rows that getView draws itself instead of passing them to the base
	 * adapter.
	 */
	protected static final String ACTION_DATE_SELECTOR = "ActionDateSelector";
	protected static final String ACTION_GROUP_HDR = "ActionGroupHeader";
	
	public static final int BUCKET_BY_NONE = 0;
	public static final int BUCKET_BY_DAY = 1;
	public static final int BUCKET_BY_MONTH = 2;
	public static final int BUCKET_BY_ROUND = 3;
	public static final int BUCKET_BY_OUTCOME = 4;

	public SportsAdapter(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId, int nBucketType)
	{
		super(ctx, bookmarkId, parent, (noItemsStringId == 0 ? R.string.no_scores : noItemsStringId));
		mBucketType = nBucketType;
	}
	
	@Override
	public String getItemsOrder() {
		// Builds a comma-separated list of story ids, e.g. "a,b,c", from the shown bucket; if
		// mDatePosition is out of range it reads mItems instead, skipping ads and action rows.
		StringBuilder sbOrder = new StringBuilder();
		ArrayList<Object> items;
		if (mDatePosition >= 0 && mDatePosition < mBuckets.size()) {
			items = mBuckets.get(mDatePosition).Items;
		}
		else {
			items = (ArrayList<Object>) mItems;
		}
		for (Object item : items) {
			if (item instanceof Story) {
				if (sbOrder.length() > 0) {
					sbOrder.append(",");
				}
				sbOrder.append(((Story)item).Id);
			}
		}
		return sbOrder.toString();
	}
	
	@Override
	public boolean usesCustomSort() {
		return true;
	}
	
	protected void onSortItems(List<Story> items) {
		// Bucketing needs stories in time order so that stories of one day, month or round are
		// next to each other and form a single bucket; other modes keep the bookmark's own order.
		if (mBucketType == BUCKET_BY_DAY ||
			mBucketType == BUCKET_BY_MONTH ||
			mBucketType == BUCKET_BY_ROUND) {
			// sort the bookmark items chronologically
			Collections.sort(items, new SortChron());
		}
	}

	@Override
	public void updateAvailableItems(boolean bRefreshData, boolean bInsertAds)
	{
		int saveDatePosition = -1;
		mAds.clear();
		// Only a refresh remembers the shown bucket and the ads now in the list, so the rebuild
		// can keep the user's place and reuse the same ads.
		if (bRefreshData) {
			saveDatePosition = mDatePosition;
			for (Object item : mItems) {
				if (item instanceof AdvertisingCache.AdvertisingItem) {
					mAds.add((AdvertisingCache.AdvertisingItem)item);
				}
			}
		}

		if (mBuckets != null) mBuckets.clear();
		mBuckets = new ArrayList<DateBucket>();
		mContentItemCount = 0;
		mItems.clear();
		Diagnostics.d(TAG, "update Available items:" + mBookmarkId);
		BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(mBookmarkId);
		if (bItem != null) {
			List<Story> stories = bItem.getItems();
			// Starts at the maximum date so the first story opens a new day or month bucket.
			Date curDate = Utils.MaximumDate;
			DateBucket bucket = null;
			// Starting round is empty, so the first soccer event opens a bucket unless its round
			// is also empty.
			String curRound = "";
			boolean bDaySelected = false;
			mDatePosition = -1;
			int count = stories.size();
			// Sorts the bookmark's own story list in place before it is walked.
			onSortItems(stories);
			for (int i = 0; i < count; i++)
			{
				Object item = stories.get(i);
				if (item instanceof Story) {
					Story sItem = (Story) item;
					Date dt = new Date(sItem.getTimestampLong());
					if (mBucketType == BUCKET_BY_DAY)
					{
						// For day buckets the selection ends as today's bucket if one exists, else
						// the first bucket neither today nor past, else the last past bucket: past
						// days keep moving mDatePosition forward without setting bDaySelected, and
						// later days are ignored once it is set.
						if (!Utils.isSameDay(curDate, dt)) {
							// new date separator
							bucket = new DateBucket();
							if (Utils.isToday(dt)) {
								bucket.Label = mContext.getString(R.string.today);
								mDatePosition = mBuckets.size();
								bDaySelected = true;
							}
							else {
								if (Utils.isDayPast(dt)) {
									mDatePosition = mBuckets.size();
								}
								else if (!bDaySelected) {
									mDatePosition = mBuckets.size();
									bDaySelected = true;
								}
								bucket.Label = Utils.formatDateSeparator(mContext, dt);
							}
							Diagnostics.i(TAG, "New BUCKET = " + bucket);
							mBuckets.add(bucket);
							curDate = dt;
						}
					}
					else if (mBucketType == BUCKET_BY_MONTH) {
						// A month bucket is selected when it is this month or past, so the last
						// such bucket in time order wins and later months never move the
						// selection.
						if (!Utils.isSameMonth(curDate, dt)) {
							// new date separator
							bucket = new DateBucket();
							if (Utils.isThisMonth(dt)) {
								mDatePosition = mBuckets.size();
							}
							else if (Utils.isDayPast(dt)) {
								mDatePosition = mBuckets.size();
							}
							bucket.Label = Utils.formatDateSeparatorByMonth(mContext, dt);
							Diagnostics.i(TAG, "New BUCKET = " + bucket);
							mBuckets.add(bucket);
							curDate = dt;
						}
					}
					else if (mBucketType == BUCKET_BY_ROUND) {
						// Only soccer events open round buckets; other stories join the current
						// bucket, and those before the first soccer event find bucket null and are
						// dropped.
						SportsObject so = sItem.getSportsContent();
						if (so instanceof SoccerEvent) {
							SoccerEvent event = (SoccerEvent) so; 
							if (event != null) {
								String round = event.getRound();
								if (!curRound.equals(round)) {
									// new round separator
									bucket = new DateBucket();
									bucket.Label = round;
									Diagnostics.i(TAG, "New BUCKET = " + bucket);
									mBuckets.add(bucket);
									curRound = round;
								}
							}
						}
					}
					else if (mBucketType == BUCKET_BY_NONE) {
						// Flat mode puts stories straight into mItems and leaves mBuckets empty,
						// so no selector row is added.
						mItems.add(sItem);
					}
					
					// A story whose day, month or round matches the previous one opens no bucket
					// and joins the latest one here.
					if (bucket != null) {
						Diagnostics.i(TAG, dt.toLocaleString() + " " + sItem);
						bucket.Items.add(sItem);
					}
				}
			}
			
			// Style follows the bucket count: one bucket gives arrows (or a plain header when by
			// month), 2–3 give tabs, 4–7 arrows, more a spinner; e.g. 5 day buckets give style 1.
			if (mBuckets.size() > 0) {
				if (mBuckets.size() == 1) {
					if (mBucketType == BUCKET_BY_MONTH) {
						mDateSelector = 3;
					}
					else {
						mDateSelector = 1;
					}
				}
				else if (mBuckets.size() <= 3) {
					mDateSelector = 0;
				}
				else if (mBuckets.size() <= 7) {
					mDateSelector = 1;
				}
				else {
					mDateSelector = 2;
				}
				
				// A position saved on refresh wins over the computed one only if it still indexes
				// a bucket, e.g. 4 is dropped when only 3 buckets remain.
				if (saveDatePosition != -1 && saveDatePosition < mBuckets.size()) {
					mDatePosition = saveDatePosition;
				}
				if (mDatePosition == -1) {
					mDatePosition = 0;
				}
				// The selector row always comes first, which updateItemsFromBucket relies on when
				// it keeps leading rows.
				mItems.add(new ListActionItem(mBookmarkId, ACTION_DATE_SELECTOR, "", -1));
				mItems.addAll(mBuckets.get(mDatePosition).Items);
			}
			
			// The content count includes the selector row and is taken before the no-data row and
			// ads are added.
			mContentItemCount = mItems.size();
			if (mItems.size() == 0) {
				// no items available
		    	ListActionItem actionNoData = new ListActionItem(mBookmarkId, ACTION_NO_DATA, mContext.getResources().getString(mNoItemsStringId), -1);
	            mItems.add(actionNoData);
			}
			// Ads go in when the list held ads before the refresh or the caller asks for them.
			if (mAds.size() > 0 || bInsertAds) {
				insertAds();
			}
		}
		else {
			Diagnostics.e(TAG, "folder unavailable:" + mBookmarkId);
		}
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View newView = null;
		Object item = getItem(position);
		if (item instanceof ListActionItem) {
			ListActionItem lItem = (ListActionItem) item;
			if (lItem.Id.equals(ACTION_DATE_SELECTOR)) {
				// Only style 1 reads this bucket; the other styles read mBuckets directly.
				DateBucket bucket = mBuckets.get(mDatePosition);
				
				// Tabs are used for 2 or 3 buckets; a bucket with a label shows its icon left of
				// the text, one without a label shows the icon above.
				if (mDateSelector == 0) {
					// A recycled view is reused only when its id shows it was built for the same
					// selector style.
					if (convertView != null && convertView.getId() == R.id.date_selector_0) {
						newView = convertView;
					}
					else {
						newView = mLayoutInflater.inflate(R.layout.date_selector_0, null);
					}
					RadioGroup group = (RadioGroup) newView;
					group.setOnCheckedChangeListener(onCheckedChangeListener);
		            final RadioButton firstTab = (RadioButton) newView.findViewById(R.id.tab0);
		            final RadioButton secondTab = (RadioButton) newView.findViewById(R.id.tab1);
		            final RadioButton thirdTab = (RadioButton) newView.findViewById(R.id.tab2);
		            if (mBuckets.size() == 2) {
		            	DateBucket firstBucket = mBuckets.get(0);
		            	DateBucket secondBucket = mBuckets.get(1);
		            	if (firstBucket.Label.length() > 0) {
		            		if (firstBucket.IconResId > 0) {
		            			firstTab.setCompoundDrawablesWithIntrinsicBounds(firstBucket.IconResId, 0, 0, 0);
		            		}
		            		firstTab.setText(firstBucket.Label);
		            	}
		            	else if (firstBucket.IconResId > 0) {
			            	firstTab.setCompoundDrawablesWithIntrinsicBounds(0, firstBucket.IconResId, 0, 0);
		            	}
		            	
		            	if (secondBucket.Label.length() > 0) {
		            		if (secondBucket.IconResId > 0) {
		            			secondTab.setCompoundDrawablesWithIntrinsicBounds(secondBucket.IconResId, 0, 0, 0);
		            		}
		            		secondTab.setText(secondBucket.Label);
		            	}
		            	else if (secondBucket.IconResId > 0) {
			            	secondTab.setCompoundDrawablesWithIntrinsicBounds(0, secondBucket.IconResId, 0, 0);
		            	}
		            	
		            	// With two buckets the third tab is hidden; it is made visible again for
		            	// three so a reused group shows all tabs.
		            	thirdTab.setVisibility(View.GONE);
		            }
		            else if (mBuckets.size() == 3) {
		            	DateBucket firstBucket = mBuckets.get(0);
		            	DateBucket secondBucket = mBuckets.get(1);
		            	DateBucket thirdBucket = mBuckets.get(2);
		            	if (firstBucket.Label.length() > 0) {
		            		if (firstBucket.IconResId > 0) {
		            			firstTab.setCompoundDrawablesWithIntrinsicBounds(firstBucket.IconResId, 0, 0, 0);
		            		}
		            		firstTab.setText(firstBucket.Label);
		            	}
		            	else if (firstBucket.IconResId > 0) {
			            	firstTab.setCompoundDrawablesWithIntrinsicBounds(0, firstBucket.IconResId, 0, 0);
		            	}
		            	
		            	if (secondBucket.Label.length() > 0) {
		            		if (secondBucket.IconResId > 0) {
		            			secondTab.setCompoundDrawablesWithIntrinsicBounds(secondBucket.IconResId, 0, 0, 0);
		            		}
		            		secondTab.setText(secondBucket.Label);
		            	}
		            	else if (secondBucket.IconResId > 0) {
			            	secondTab.setCompoundDrawablesWithIntrinsicBounds(0, secondBucket.IconResId, 0, 0);
		            	}
		            	
		            	if (thirdBucket.Label.length() > 0) {
		            		if (thirdBucket.IconResId > 0) {
		            			thirdTab.setCompoundDrawablesWithIntrinsicBounds(thirdBucket.IconResId, 0, 0, 0);
		            		}
		            		thirdTab.setText(thirdBucket.Label);
		            	}
		            	else if (thirdBucket.IconResId > 0) {
			            	thirdTab.setCompoundDrawablesWithIntrinsicBounds(0, thirdBucket.IconResId, 0, 0);
		            	}
		            	thirdTab.setVisibility(View.VISIBLE);
		            }
		            // Checking the tab can fire onCheckedChangeListener, which does nothing
		            // because updateItemsFromBucket ignores the position already shown.
		            switch (mDatePosition) {
		            case 0:
		                firstTab.setChecked(true);
		            	break;
		            case 1:
		                secondTab.setChecked(true);
		            	break;
		            case 2:
		                thirdTab.setChecked(true);
		            	break;
		            }
				}
				else if (mDateSelector == 1) {
					if (convertView != null && convertView.getId() == R.id.date_selector_1) {
						newView = convertView;
					}
					else {
						newView = mLayoutInflater.inflate(R.layout.date_selector_1, null);
					}
		            final ImageView arrLeft = (ImageView) newView.findViewById(R.id.left_icon);
		            final ImageView arrRight = (ImageView) newView.findViewById(R.id.right_icon);
		            if (bucket.IconResId > 0) {
		            	ImageView iv = (ImageView) newView.findViewById(R.id.icon);
		            	if (iv != null) {
		            		iv.setImageResource(bucket.IconResId);
		            	}
		            }
		            if (bucket.Label.length() > 0) {
		            	TextView tv = (TextView) newView.findViewById(R.id.label);
		            	tv.setText(bucket.Label);
		            }
		            // With one bucket there is nowhere to move, so the arrows and their separators
		            // are hidden.
		            if (mBuckets.size() == 1) {
		            	arrLeft.setVisibility(View.GONE);
		            	arrRight.setVisibility(View.GONE);
		            	newView.findViewById(R.id.left_separator).setVisibility(View.GONE);
		            	newView.findViewById(R.id.right_separator).setVisibility(View.GONE);
		            }
		            else {
		            	arrLeft.setVisibility(View.VISIBLE);
		            	arrRight.setVisibility(View.VISIBLE);
		            	newView.findViewById(R.id.left_separator).setVisibility(View.VISIBLE);
		            	newView.findViewById(R.id.right_separator).setVisibility(View.VISIBLE);
		            	arrLeft.setOnClickListener(onClickLeftArrow);
		            	// Each arrow is enabled only when a neighbouring bucket exists, e.g. at
		            	// position 0 of 5 the left arrow is disabled.
		            	arrLeft.setEnabled(mDatePosition != 0);
		            	arrRight.setOnClickListener(onClickRightArrow);
			            arrRight.setEnabled(mDatePosition < (mBuckets.size() - 1));
		            }
				}
				else if (mDateSelector == 2) {
					Spinner spinner;
					// The listener is attached only on fresh inflation. A reused spinner gets a new label
					// adapter, so it shows the current buckets.
					if (convertView != null && convertView.getId() == R.id.date_selector_2) {
						newView = convertView;
						spinner = (Spinner) newView.findViewById(R.id.date_spinner);
						spinner.setAdapter(new DateAdapter(mContext));
					}
					else {
						newView = mLayoutInflater.inflate(R.layout.date_selector_2, null);
			            spinner = (Spinner) newView.findViewById(R.id.date_spinner);
			            spinner.setOnItemSelectedListener(onItemSelectedListener);
			            spinner.setAdapter(new DateAdapter(mContext));
					}
		            // setSelection may call onItemSelected with the current position, which
		            // updateItemsFromBucket ignores.
		            spinner.setSelection(mDatePosition);
				}
				else if (mDateSelector == 3) {
					// Style 3 is a single month bucket, drawn as a plain group header with that
					// bucket's icon and label.
					if (convertView != null && convertView.getId() == R.id.group_separator) {
						newView = convertView;
					}
					else {
						LayoutInflater layout = LayoutInflater.from(mContext);
						newView = layout.inflate(R.layout.group_separator, null);
					}
					DateBucket bkt = mBuckets.get(0);
	            	if (bkt.IconResId > 0)
	            	{
	            		ImageView iv = (ImageView) newView.findViewById(R.id.group_icon);
	            		iv.setImageResource(mBuckets.get(0).IconResId); 
	            	}
	            	if (bkt.Label.length() > 0)
	            	{
			            TextView tv = (TextView) newView.findViewById(R.id.group_label);
	                	tv.setText(mBuckets.get(0).Label);
	            	}
				}
			}
			else if (lItem.Id.equals(ACTION_GROUP_HDR)) {
				if (convertView != null && convertView.getId() == R.id.group_separator) {
					newView = convertView;
				}
				else {
					LayoutInflater layout = LayoutInflater.from(mContext);
					newView = layout.inflate(R.layout.group_separator, null);
				}
				TextView tv = (TextView) newView.findViewById(R.id.group_label);
				tv.setText(lItem.Label);
			}
		}
		// Stories, ads, the no-data row and any other row fall through to the base adapter.
		if (newView == null) {
			newView = super.getView(position, convertView, parent);
		}
		return newView;
	}
	
	private void updateItemsFromBucket(int position) {
		if (position != mDatePosition) {
			// An out-of-range request falls back to bucket 0 rather than failing.
			if (position >= mBuckets.size()) {
				Diagnostics.w(TAG, "Invalid Date Position selected, setting to 0.");
				position = 0;
			}
			// The bookmark is registered with the shared items cache before the rows change.
			ItemsDataCache.getInstance().addListView(mBookmarkId);
			mDatePosition = position;
			ArrayList<Object> kept = new ArrayList<Object>();
			// Keeps the ads and the selector row that lead the list; the loop stops at the first
			// other row, so ads placed after the first story are dropped.
			for (Object item : mItems) {
				if (item instanceof AdvertisingCache.AdvertisingItem) {
					kept.add(item);
				}
				else if (item instanceof ListActionItem) {
					ListActionItem lai = (ListActionItem) item;
					if (lai.Id.equals(ACTION_DATE_SELECTOR)) {
						kept.add(item);
					}
				}
				else {
					break;
				}
			}
			mItems.clear();
			mItems.addAll(kept);				
			mItems.addAll(mBuckets.get(mDatePosition).Items);
			// The parent must be a ContentLayoutAdapter; its offsets are refreshed because this
			// adapter's row count has just changed.
			mContentItemCount = mItems.size();
			((ContentLayoutAdapter) mParentAdapter).refreshAdapterOffsets();
			onChange();
		}
	}
	
	AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
        	updateItemsFromBucket(pos);
        }
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    
    RadioGroup.OnCheckedChangeListener  onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
    	@Override
    	public void onCheckedChanged(RadioGroup group, int checkedId) { 
    		
    		// Tab ids map to bucket indexes 0, 1 and 2, matching the order the tabs were filled in
    		// getView.
    		switch (checkedId) {
    		case R.id.tab0:
    			updateItemsFromBucket(0);
    			break;
    		case R.id.tab1:
    			updateItemsFromBucket(1);
    			break;
    		case R.id.tab2:
    			updateItemsFromBucket(2);
    			break;
    		}
    	}
    };
    
    View.OnClickListener onClickLeftArrow = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		// Bounds checks here match the enabled state getView gives the arrows.
    		if (mDatePosition > 0) {
    			updateItemsFromBucket(mDatePosition - 1);
    		}
    	}
    };
    
    View.OnClickListener onClickRightArrow = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		if (mDatePosition < (mBuckets.size() - 1)) {
    			updateItemsFromBucket(mDatePosition + 1);
    		}
    	}
    };
	
	class SortChron implements Comparator<Story> 
    {
		@Override
		public int compare(Story lhs, Story rhs) {
			// Orders by ascending timestamp; equal times compare as 0, so Collections.sort, which
			// is stable, keeps their input order.
			return (lhs.getTimestampLong() > rhs.getTimestampLong() ? 1 : (lhs.getTimestampLong() < rhs.getTimestampLong() ? -1 : 0));
		}
    }
	
	/**
	 * Labels are added in bucket order so a spinner position equals a bucket index, which
	 * onItemSelected passes straight to updateItemsFromBucket.
	 */
	class DateAdapter extends ArrayAdapter<String> {

        public DateAdapter(Context context) {

            super(context, android.R.layout.simple_spinner_item);

            for (int i = 0; i < mBuckets.size(); i++) {
                add(mBuckets.get(i).Label);
            }

            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }
    }
	
	class DateBucket {
		/**
		 * Defaults to empty so getView's length checks never meet null; an IconResId of 0 means no
		 * icon.
		 */
		public String Label = "";
		public int IconResId = 0;
		public Object Tag = null;
		public DateBucket() {
			
		}
		public DateBucket(String label, String tag) {
			Label = label;
			Tag = tag;
		}
		public DateBucket(String label, String tag, int iconres) {
			Label = label;
			IconResId = iconres;
			Tag = tag;
		}
		public ArrayList<Object> Items = new ArrayList<Object>();
		
		/**
		 * Returns the label so log lines show the bucket by name.
		 */
		public String toString() {
			return Label;
		}
	}

}
