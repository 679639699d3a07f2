/*
 * Fills a single-choice list from Configuration's edition entries and marks the current one unless
 * the InitialSetup extra is set. A click stores that edition's locale through
 * Configuration.setEdition and closes with RESULT_OK.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Edition;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.ironman.R;

/**
 * Lists the editions of res/xml/editions. Picking one sets it and returns RESULT_OK; Back returns
 * RESULT_CANCELED. During the initial setup no edition is chosen yet, so none is marked.
 */
public class SelectEditionActivity extends Activity {

	private static final String TAG = "mpp:SelectEditionActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_edition);

		// ArrayAdapter shows each item's toString, which for Edition is its Label.
		ArrayAdapter<Edition> adapter = new ArrayAdapter<Edition>(this, android.R.layout.simple_list_item_single_choice);
		int count = Configuration.getEditionSelectionCount();
		for (int i = 0; i < count; i++) {
			adapter.add(Configuration.getEditionSelection(i));
		}

		ListView list = (ListView) findViewById(R.id.edition_list);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(adapter);
		list.setOnItemClickListener(mOnEditionClick);

		// getCurrentEdition makes up an edition from the locale when none is set, so it is asked
		// only once the user has one.
		if (!getIntent().getBooleanExtra("InitialSetup", false)) {
			Edition current = Configuration.getCurrentEdition();
			if (current != null) {
				// getPosition matches with Edition.equals, which Edition leaves as object
				// identity. The row is marked only when getCurrentEdition returns the very object
				// getEditionSelection listed.
				list.setItemChecked(adapter.getPosition(current), true);
			}
		}
	}

	private final AdapterView.OnItemClickListener mOnEditionClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The item comes from the adapter, so it is the Edition shown on the clicked row.
			Edition edition = (Edition) parent.getItemAtPosition(position);
			Diagnostics.i(TAG, "edition " + edition.locale);
			Configuration.setEdition(edition.locale);
			setResult(RESULT_OK);
			finish();
		}
	};
}
