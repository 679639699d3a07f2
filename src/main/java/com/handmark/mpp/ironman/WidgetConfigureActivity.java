package com.handmark.mpp.ironman;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.mpp.AccountSetup;
import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.DataChangedListener;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.GroupListItem;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.WidgetDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.widget.WidgetConfigureAdapter;

/**
 * Lets the user pick a news category for one widget. A pick is stored in WidgetDataCache and
 * starts an update. Leaving without a pick removes the widget's scheduled updates, unless the
 * widget was already configured.
 */
public class WidgetConfigureActivity extends BaseActivity{
	final private static String TAG = "mpp:WidgetConfigureActivity";
	
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private final LocalDataChangedListener mDataChangeListener = new LocalDataChangedListener();
	private boolean widgetConfigured = false;
	

	public WidgetConfigureActivity()
	{
		setActivityLayoutId(R.layout.widget_configure);
	}
	
	@Override
	public void onStop()
	{
		// widgetConfigured is true on a reconfigure or after a pick. In those cases the widget
		// keeps its updates when this screen stops.
		if (!widgetConfigured)
		{		
			// The setup was not completed, remove the incompletely initialized widget.
			Diagnostics.d(TAG, "Remove unconfigured widget");
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
			AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(mAppWidgetId);
			String className = NewsWidget.class.getName();
			// With no provider info, the widget is handled as the standard NewsWidget.
			if (info!=null)
			{
				className = info.provider.getClassName();			
			}

			if (className.equals(NewsWidget.class.getName()))
			{
				UpdateService.removeUpdate(new int[] {mAppWidgetId});
			}
			else if (className.equals(NewsWidgetLarge.class.getName()))
			{
				UpdateService.removeUpdate(new int[] {mAppWidgetId});
			}
		}
		ItemsDataCache cache = ItemsDataCache.getInstance();
		cache.unregisterDataSetObserver(mDataChangeListener);
		super.onStop();
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the result to CANCELED. This will cause the widget host to cancel out of the widget
		// placement if they press the back button.
		setResult(RESULT_CANCELED);

		if (Configuration.termsConditionsLaunchEnabled())
		{
			// Check whether the user has accepted the current terms and conditions.
			// If not, the user is shown the initialization prompts.
			AppSettings appsettings = AppSettings.getInstance();
			boolean termsConditionsAccepted = appsettings.getTermsConditionsAccepted();
		
			// If the Terms & Condition are not yet accepted, then setup the account
			if(!termsConditionsAccepted)
			{
				Toast.makeText(this, getResources().getText(R.string.widget_init_app), Toast.LENGTH_LONG).show();
				Intent actMain = new Intent(this, AccountSetup.class);
				startActivity(actMain);
				finish();
				return;
			}
		}		
		
		// Find the widget id from the intent.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// If they gave us an intent without the widget id, just bail.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}
		
		WidgetDataCache widgetCache = WidgetDataCache.getInstance();
		// A widget that already has a category counts as configured, so backing out of a
		// reconfigure keeps it.
		widgetConfigured = widgetCache.isConfigured(mAppWidgetId);
		ListView vList = (ListView)findViewById(R.id.category_list);
			
		
		WidgetConfigureAdapter adapter = new WidgetConfigureAdapter(this);
		vList.setAdapter(adapter);
		vList.setOnItemClickListener(myOnClickListener);
		
		// Register the datachanged listener object so the list will change with it.
		ItemsDataCache cache = ItemsDataCache.getInstance(); 
		cache.registerDataSetObserver(mDataChangeListener);

		// Set selection if provided
		if (widgetConfigured)
		{
			String catId = widgetCache.getCategoryId(mAppWidgetId); 
			int pos = adapter.getItemPosition(catId);
			vList.setSelection(pos);
			
			// A reconfigure reports OK at once, so the host keeps the widget even if no new
			// category is picked.
			setConfigureResult(RESULT_OK);
		}
	}
	
	/**
	 * Stores the clicked category for this widget, requests an update and closes the screen.
	 */
	AdapterView.OnItemClickListener myOnClickListener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, int position, long id) 
			{
				ListView vList = (ListView)findViewById(R.id.category_list);
				WidgetConfigureAdapter adapter = (WidgetConfigureAdapter)vList.getAdapter();
				Object item= adapter.getItem(position);

				if (item instanceof GroupListItem)
				{
					String groupId = ((GroupListItem)item).getId();
					
					// Clicking an item with an empty id does nothing.
					if (groupId.length()>0)
					{
						AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(WidgetConfigureActivity.this);
						AppWidgetProviderInfo  info = appWidgetManager.getAppWidgetInfo(mAppWidgetId);
						String className = NewsWidget.class.getName();
						
						if (info!=null)
						{
							className = info.provider.getClassName();
						}
						
						WidgetDataCache widgetCache = WidgetDataCache.getInstance();
						WidgetDataCache.WidgetData data = widgetCache.getWidgetData(mAppWidgetId);
						data.catId = groupId;
						data.position = 0; // Start from first item always
						data.count = 0; // Clear "read on device" count
						data.serverUpdating = false;
						data.isConfigured = true;
						data.className = className;
						
						// Only the large widget starts outside play mode; every other class name
						// starts in play mode.
						if (className.equals(NewsWidgetLarge.class.getName()))
						{
							data.isPlayMode = false;
						}
						else
						{
							data.isPlayMode = true;
						}
						
						widgetCache.setWidgetData(mAppWidgetId, data);
						
						setConfigureResult(RESULT_OK);
						
						// Push an update now
						UpdateService.requestUpdate(mAppWidgetId);
						startService(new Intent(getBaseContext(), UpdateService.class));
						
						if (widgetConfigured)
						{
							moveTaskToBack(true); // If this is reconfigure then back out to the desktop only. 
						}
						// Set before finish() so that onStop leaves this widget's updates in
						// place.
						widgetConfigured = true;
						finish();
					}
				}
			}
       	};

	/**
	 * Every result carries the widget id in EXTRA_APPWIDGET_ID, as the widget host expects.
	 */
	public void setConfigureResult(int resultCode)
	{
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(resultCode, resultValue);
	}

	
	class LocalDataChangedListener extends DataChangedListener
	{
		public void onChanged()
		{  
			// A fresh adapter replaces the old one, so the selection set in onCreate is not kept
			// after a data change.
			mHandler.post(new Runnable() {
			public void run() 
			{
				Diagnostics.d(TAG, "DATA CHANGED NOTIFICATION!");
				
				ListView vList = (ListView)findViewById(R.id.category_list);
				// Recreate the adapter so the list reflects the refreshed data.
				vList.setAdapter(new WidgetConfigureAdapter(WidgetConfigureActivity.this));
			}
			}); // post
		}
	}
	
	private static final long BACK_THRESHOLD = 500;
	private long mLastPress = -1;
	
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		switch (keyCode) 
		{
		case KeyEvent.KEYCODE_BACK:
			//Verify back wasn't pressed twice in a row.
			long currentPress = SystemClock.uptimeMillis();
			// A second back press within BACK_THRESHOLD (500 ms) gets the default handling. A
			// single press sends the task to the background and finishes. Since mLastPress starts
			// at -1, the first press counts as single once uptime is at least 499 ms.
			if (currentPress - mLastPress < BACK_THRESHOLD) 
			{
				return super.onKeyDown(keyCode, event);
			}
			mLastPress = currentPress;
			moveTaskToBack(true);
			finish();
			return true;

		}
		return super.onKeyDown(keyCode, event);
	}

}
