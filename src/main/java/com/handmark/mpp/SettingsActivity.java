/*
 * Shows the image download checkbox and one radio button per entry of the stories_per_feed array,
 * each preset from AppSettings. Listeners are attached only after the presets, so filling the
 * screen writes nothing back. Every later change goes straight to AppSettings.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.util.Utils;

/**
 * The user's own settings: whether images are downloaded and how many stories each feed brings.
 * Each change is stored at once.
 */
public class SettingsActivity extends Activity {
	private static final String TAG = "mpp:SettingsActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings);

		CheckBox images = (CheckBox) findViewById(R.id.download_images);
		images.setChecked(AppSettings.getInstance().getDownloadImages());
		images.setOnCheckedChangeListener(mOnImagesChanged);

		// one radio button per choice; the stored count is checked before the listener is set
		RadioGroup group = (RadioGroup) findViewById(R.id.num_stories);
		// The stored count is matched as text against the array entries; if none is equal, no
		// button starts checked.
		String current = Integer.toString(AppSettings.getInstance().getNumStories());
		String[] values = getResources().getStringArray(R.array.stories_per_feed);
		for (String value : values) {
			// Buttons created in code get a generated id when added to the RadioGroup, so check
			// reads the id only after addView.
			RadioButton button = new RadioButton(this);
			button.setText(value);
			group.addView(button);
			if (value.equals(current))
				group.check(button.getId());
		}
		group.setOnCheckedChangeListener(mOnNumStoriesChanged);
	}

	CompoundButton.OnCheckedChangeListener mOnImagesChanged = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			Diagnostics.d(TAG, "download images " + isChecked);
			AppSettings.getInstance().setDownloadImages(isChecked);
		}
	};

	RadioGroup.OnCheckedChangeListener mOnNumStoriesChanged = new RadioGroup.OnCheckedChangeListener() {
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			RadioButton button = (RadioButton) group.findViewById(checkedId);
			if (button != null) {
				// Each button's label is the number itself, for example the label "10" stores 10.
				int value = Utils.ParseInteger(button.getText().toString());
				Diagnostics.d(TAG, "stories per feed " + value);
				AppSettings.getInstance().setNumStories(value);
			}
		}
	};
}
