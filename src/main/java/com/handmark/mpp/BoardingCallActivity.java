/*
 * Screen that controls the ItemsDataCache boarding call, a background job that works through
 * categories and stories while this screen shows the current category, a percentage and a count.
 * Its handler is registered in onStart and removed in onStop, so updates arrive only while the
 * screen is visible. The action button starts disabled and is enabled only by a bc_ready,
 * bc_alreadyrunning or bc_unavailable message, which also set its label. Each message carries a
 * BoardingCallState in obj.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.ironman.R;

public class BoardingCallActivity extends Activity 
{
	private final MyHandler mHandler = new MyHandler();
	private ProgressBar bar = null;
	/**
	 * Tracks whether the job is running. The action button toggles it, and handler messages set it
	 * from the cache's reported state.
	 */
	private boolean bcRunning = false;
	
	Button actionButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.boardingcall);
		
		Button buttonHide = (Button)findViewById(R.id.hide_btn);
        buttonHide .setOnClickListener(mOnClickHide);	

        actionButton = (Button)findViewById(R.id.action_btn);
        actionButton.setText(R.string.start_action);
        actionButton .setOnClickListener(mOnClickAction);	  
        actionButton.setEnabled(false); // we disable the button until we get the notification on its current state
   
    	bar = (ProgressBar)findViewById(R.id.progress);
    	bar.setProgress(0);	

	}

	@Override
	protected void onStart() {
		// Registration happens on every start, so returning to the screen asks for the current
		// state again.
		ItemsDataCache.getInstance().requestBoardingCall(mHandler);
		super.onStart();		
	}

	@Override
	protected void onStop() {
		// Unregistering stops messages to a stopped screen. The hide button only finishes the
		// activity and never calls stopBoardingCall.
		ItemsDataCache.getInstance().removeBoardingCallListener(mHandler);
		super.onStop();
	}
	
	// Hide the dialog
    View.OnClickListener mOnClickHide = new View.OnClickListener() 
    {
    	@Override
        public void onClick(View v) 
    	{
    		finish();
    	}
    };  
    
    // Action button Click
    View.OnClickListener mOnClickAction = new View.OnClickListener() 
    {
    	@Override
        public void onClick(View v) 
    	{
    		// Each click sends the opposite command and swaps the label between start and stop.
    		if (bcRunning)
    		{
        		ItemsDataCache.getInstance().stopBoardingCall(mHandler);
    			actionButton.setText(R.string.start_action);
    			bcRunning = false;
    		}
    		else
    		{
    			bcRunning = true;
        		ItemsDataCache.getInstance().startBoardingCall(mHandler);
    			actionButton.setText(R.string.stop_action);
    		}

    	}
    };  
    
    /**
     * Created in a field initializer, so the handler is bound to the thread that builds the
     * activity, the main thread, and it may touch views directly.
     */
    private class MyHandler extends Handler 
    {
		@Override
		public void handleMessage(Message msg) {
			
			ItemsDataCache.BoardingCallState state = null;
	        int percent = 0; 

			// Messages without obj leave state null; the ready, already-running and unavailable
			// cases do not read it.
			if (msg.obj != null)
			{
				state = (ItemsDataCache.BoardingCallState)msg.obj;
			}
			switch (msg.what)
			{
			case ItemsDataCache.bc_initialize:
			{
            	TextView tv = (TextView)findViewById(R.id.current_cat);
            	if (state.bItem != null) 
            	{
            		tv.setText(state.bItem.Label);
            	}
            	else
            	{
            		tv.setText("");
            	}
            	
            	tv = (TextView)findViewById(R.id.progress_number);
            	// The percentage is computed only when progress is positive. For example, 3 of 12
            	// gives 300/12 = 25, shown as "25%" and "3/12". Integer division truncates, so 5
            	// of 12 shows 41%.
            	if (state.cur_progress > 0)
            	{
	            	percent = state.cur_progress * 100 / state.max_progress;
            	}
            	tv.setText(percent + "%");
            	tv = (TextView)findViewById(R.id.progress_number1);
            	tv.setText(state.cur_progress + "/" + state.max_progress);
            	// The maximum is set before the progress because ProgressBar clamps progress to
            	// the current maximum.
            	bar.setMax(state.max_progress);
            	bar.setProgress(state.cur_progress);
            	break;
			}

			case ItemsDataCache.bc_nextcategory:
			{
            	if (state.bItem != null) 
            	{
	            	TextView tv = (TextView)findViewById(R.id.current_cat);
	            	tv.setText(state.bItem.Label);
            	}
            	break;
			}
			case ItemsDataCache.bc_nextstory:
			{
            	TextView tv = (TextView)findViewById(R.id.progress_number);
            	percent = state.cur_progress * 100 / state.max_progress;
            	tv.setText(percent + "%");
            	tv = (TextView)findViewById(R.id.progress_number1);
            	tv.setText(state.cur_progress + "/" + state.max_progress);
            	bar.setProgress(state.cur_progress);
            	break;
			}
			// Normal completion and a job with no items both show the same toast and close the
			// screen.
			case ItemsDataCache.bc_complete:
			{
	            Toast.makeText(BoardingCallActivity.this, R.string.ready_offline_complete, Toast.LENGTH_LONG).show();
	            finish();
	            break;
			}
			case ItemsDataCache.bc_noitems:
			{
	            Toast.makeText(BoardingCallActivity.this, R.string.ready_offline_complete, Toast.LENGTH_LONG).show();
	            finish();
	            break;				
			}
			case ItemsDataCache.bc_alreadyrunning:
			{
				bcRunning = true;
				if (actionButton != null)
				{
					actionButton.setText(R.string.stop_action);
					actionButton.setEnabled(true);
					bcRunning = true;					
				}
				break;
			}			
			case ItemsDataCache.bc_ready:
			{
				if (actionButton != null)
				{
					actionButton.setText(R.string.start_action);
					actionButton.setEnabled(true);
					bcRunning = false;					
				}
				break;
			}
			// The network is unavailable, so the button resets to start and is enabled so the user
			// can retry.
			case ItemsDataCache.bc_unavailable:
			{
				Toast.makeText(BoardingCallActivity.this, R.string.networkunavailable, Toast.LENGTH_LONG).show();
				if (actionButton != null)
				{
					actionButton.setText(R.string.start_action);
					actionButton.setEnabled(true);
					bcRunning = false;					
				}
				break;
			}			
			}
		}
    }
}
