/*
 * Lets the user pick the article text size from a radio list built from two parallel string
 * arrays, starting on the size stored in AppSettings. SingleChoiceAdapter keeps the selection as
 * an mSelected flag on each SingleChoiceItem, so exactly one is checked after a click. OK saves
 * the chosen size and returns its position. Cancel returns without saving. Both report RESULT_OK
 * and tell the buttons apart by the SELECTEDBUTTON extra.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.widget.BaseCustomListAdapter;

public class TextSizeActivity extends Activity {
	
	/**
	 * Optional string resource ids that relabel the OK and Cancel buttons; 0 or absent keeps the
	 * layout text.
	 */
	private static final String POSITIVEBUTTONTEXT = "PositiveButtonText";
	private static final String NEGATIVEBUTTONTEXT = "NegativeButtonText";
	/**
	 * The result carries 0 for OK and 1 for Cancel here; SELECTEDITEMPOSITION is sent only on OK.
	 */
	private static final String SELECTEDBUTTON = "SelectedButton";
	private static final String SELECTEDITEMPOSITION = "SelectedItemPosition";
	private SingleChoiceAdapter mAdapter;
    /** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.singlechoice_activity);

		TextView tView = (TextView)findViewById(R.id.dialog_title);
		tView.setText(R.string.article_text_size);

		
		ListView vList = (ListView)findViewById(R.id.content);
		mAdapter = new SingleChoiceAdapter(this);
		float fontsize = AppSettings.getInstance().getTextSize();
		// Preselects the entry whose value equals the stored size exactly; if none matches, no
		// radio is checked.
		mAdapter.setSelectedFontSize(fontsize);
		int btnTextId = getIntent().getIntExtra(POSITIVEBUTTONTEXT, 0);
		Button okButton = (Button) findViewById(R.id.ok_btn);
		if(btnTextId != 0) {
			okButton.setText(btnTextId);
		}
		okButton.setOnClickListener(mOnClickOK);
		
		btnTextId = getIntent().getIntExtra(NEGATIVEBUTTONTEXT, 0);
		Button cancelButton = (Button) findViewById(R.id.cancel_btn);
		if(btnTextId != 0) {
			cancelButton.setText(btnTextId);
		}
		cancelButton.setOnClickListener(mOnClickCancel);

		vList.setOnItemClickListener(mOnItemClick);
		vList.setAdapter(mAdapter);

	}

	View.OnClickListener mOnClickOK = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The position comes from the items' mSelected flags, not from the ListView's own
			// selection.
			int selPosition = mAdapter.getSelectedItemPosition();
			SingleChoiceItem item = (SingleChoiceItem) mAdapter.getItem(selPosition);
			AppSettings.getInstance().setTextSize(item.mFontSize);
			Intent intent = new Intent();
			intent.putExtra(SELECTEDITEMPOSITION, selPosition);
			intent.putExtra(SELECTEDBUTTON, 0);
			setResult(RESULT_OK, intent);
			finish();
		}
	};

	View.OnClickListener mOnClickCancel = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra(SELECTEDBUTTON, 1);
			setResult(RESULT_OK, intent);
			finish();
		}
	};

	AdapterView.OnItemClickListener mOnItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent,
				View view, int index, long id) {
			SingleChoiceItem item = (SingleChoiceItem) mAdapter.getItem(index);
			// Clicking the already-selected row does nothing, which avoids a needless list
			// refresh.
			if(!item.mSelected)
			  mAdapter.setSelectedItem(item);
		}
	};

    class SingleChoiceAdapter extends BaseCustomListAdapter {

        private final Context mContext;
		public SingleChoiceAdapter(Context context) {
			mContext = context;
            // The arrays are paired by index and the loop length comes from values, so names needs
            // at least as many entries. For example, names[1] is shown at size values[1] parsed as
            // a float.
            String[] names = mContext.getResources().getStringArray(R.array.select_text_size);
            String[] values = mContext.getResources().getStringArray(R.array.select_text_size_values);
            if(values != null) {
            	for(int i = 0; i < values.length; i++) {
            		addItem(names[i], Float.parseFloat(values[i]));
            	}
            }
		}

		public void addItem(String value, float fsize) {
			mItems.add(new SingleChoiceItem(value, false, fsize));
		}

		public void setSelectedFontSize(float fsize)  {
			int count = mItems.size();
			for(int i = 0; i < count; i++) {
				SingleChoiceItem item = (SingleChoiceItem) mItems.get(i);
				// This is exact float equality, so the stored size must parse to the same float as
				// one entry in the values array.
				if(item.mFontSize == fsize) {
					item.mSelected = true;
				} else {
					item.mSelected = false;
				}
			}
			onChanged();
		}
		
		public int getSelectedItemPosition() {
			int count = mItems.size();
			for(int i = 0; i < count; i++) {
				SingleChoiceItem item = (SingleChoiceItem) mItems.get(i);
				if(item.mSelected)
					return i;
			}
			return -1;
		}
		/**
		 * Clears every flag and then sets the given one, so exactly one row is checked; the item
		 * must be one of mItems for its row to show as checked.
		 */
		public void setSelectedItem(SingleChoiceItem item) {
			int count = mItems.size();
			for(int i = 0; i < count; i++) {
				SingleChoiceItem nitem = (SingleChoiceItem) mItems.get(i);
				nitem.mSelected = false;
			}
			// now set the one that is selected
			item.mSelected = true;
			onChanged();
		}

		/**
		 * A single view type means any recycled row can be reused for any position.
		 */
		@Override
        public int getItemViewType(int position) {
                return 0;
        }

		@Override
        public int getViewTypeCount() {
                return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SingleChoiceItem item = (SingleChoiceItem)getItem(position);
            View newView = convertView != null ? convertView :
                LayoutInflater.from(mContext).inflate(R.layout.singlechoice_item, null);
            
            TextView tv = (TextView)newView.findViewById(R.id.singlechoice_item_text);
            tv.setText(item.mValue);
            // TextView.setTextSize(float) takes scaled pixels, so each row previews its own size.
            tv.setTextSize(item.mFontSize);
            RadioButton bv = (RadioButton) newView.findViewById(R.id.singlechoice_item_btn);
       		bv.setChecked(item.mSelected);
            return newView;
        }
    }

	/**
	 * One row: the label, the font size it stands for, and whether it is the current choice.
	 */
	class SingleChoiceItem {

		public float mFontSize = 0;
		public String mValue;
		public boolean mSelected;

		public SingleChoiceItem(String value, boolean selected, float fsize) {
			mValue = value;
			mSelected = selected;
			mFontSize = fsize;
		}

	}
	
}
