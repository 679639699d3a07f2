/*
 * Lets the user type a comma-separated list of stock symbols and sends them to the server for the
 * bookmark id passed in the launching intent. The add button starts an MppRSSStocks request on a
 * new thread, with MyHandler as its progress listener. MyHandler's callbacks come from the worker,
 * so they only record state and post runnables that change the views. When the request ends,
 * either every symbol was accepted and the screen closes with a count toast, or the rejected
 * symbols go back into the text box and the running count is reduced.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.server.MppRSSStocks;
import com.handmark.mpp.server.MppServerBase;

public class AddSymbolsActivity extends Activity {
	/**
	 * Created with the activity, so runnables posted to it from the worker thread run on the UI
	 * thread.
	 */
	private final MyHandler myHandler = new MyHandler();
	/**
	 * Running total kept across attempts. For example, "AAPL,XX" adds 2; if XX is rejected the
	 * total drops to 1; a later "MSFT" that is fully accepted brings it to 2, which the toast
	 * shows.
	 */
	private int nSymbolsAdded = 0;
	private String mBookmarkId = "";
	/**
	 * Comma list of symbols the last finished request rejected; empty means every symbol was
	 * accepted.
	 */
	private String mInvalidSymbols = "";
	private static final String WEBVIEWURL = "WebViewUrl";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_symbols);
		// Null when the intent carries no BOOKMARKID extra.
		mBookmarkId = getIntent().getStringExtra("BOOKMARKID");

		Button button = (Button)findViewById(R.id.stock_add);
		if (button != null) {
			button.setOnClickListener(mOnClickAdd);
		}
		if(Configuration.getProperty("add_symbol_help_url").equals("")) {
			// no help page: let the add button take its natural width and hide help
			LinearLayout.LayoutParams nowrapParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Zero weight keeps the layout from stretching the add button across the row, so the
			// horizontal padding sets its width instead.
			nowrapParams.weight = 0;
			button.setPadding(50, 0, 50, 0);
			button.setLayoutParams(nowrapParams);

			button = (Button)findViewById(R.id.stock_help);
			button.setVisibility(View.GONE);
		}else {
			button = (Button)findViewById(R.id.stock_help);
			if (button != null) {
				button.setOnClickListener(mOnClickHelp);
			}
		}

		// The spinner stays hidden until the request reports that it has started.
		ProgressBar progressBar = (ProgressBar)findViewById(R.id.stock_progress);
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}

	View.OnClickListener mOnClickAdd = new View.OnClickListener() {
		
		public void onClick(View v) {
			EditText editText = (EditText)findViewById(R.id.stock_symbols);
			// Uppercased, trimmed and stripped of every space, so " aapl, msft " becomes
			// "AAPL,MSFT" before it is counted and sent.
			String addsymbols = editText.getText().toString().toUpperCase().trim().replace(" ", "");
			if (addsymbols.length() > 0) {
				String[] sym_array = addsymbols.split(",");
				// Counted before the server answers. split drops trailing empty pieces but keeps
				// inner ones, so "A,B," counts 2 and "A,,B" counts 3.
				nSymbolsAdded += sym_array.length;
				MppRSSStocks ps = new MppRSSStocks(myHandler, mBookmarkId);
				ps.addStocksItem(addsymbols);
				// The request runs on its own thread so the UI thread is not blocked, and progress
				// comes back through myHandler.
				Thread t = new Thread(ps);
				t.start();
			}
		}
	};

	View.OnClickListener mOnClickHelp = new View.OnClickListener() {
		
		public void onClick(View v) {
			String helpURL = Configuration.getProperty("add_symbol_help_url");
			
			Intent intent = new Intent(AddSymbolsActivity.this, SimpleWebActivity.class);
			intent.putExtra(WEBVIEWURL, helpURL);
			startActivity(intent);				
		}
	};
		

	private final Runnable mStartProgressTask = new Runnable() {
		public void run() {
			ProgressBar progressBar = (ProgressBar)findViewById(R.id.stock_progress);
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
			TextView textView = (TextView)findViewById(R.id.stock_message);
			if (textView != null) {
				textView.setText(R.string.retrievingquotes);
				textView.setTextColor(Color.WHITE);
			}
		}
	};
	
	private final Runnable mFinishedProgressTask = new Runnable() {
		public void run() {
			// An empty rejection list means every submitted symbol was added.
			if (mInvalidSymbols.length() == 0) {
				String message = String.format(getResources().getText(R.string.symbolsadded).toString(), nSymbolsAdded);
				Toast.makeText(AddSymbolsActivity.this, message, Toast.LENGTH_SHORT).show();
				finish();

			} else {
				ProgressBar progressBar = (ProgressBar)findViewById(R.id.stock_progress);
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
				TextView textView = (TextView)findViewById(R.id.stock_message);
				if (textView != null) {
					textView.setText(R.string.symbolnotfound);
					textView.setTextColor(Color.RED);
				}					
				EditText editText = (EditText)findViewById(R.id.stock_symbols);
				// Only the rejected symbols are put back, so the user can correct them and press
				// add again.
				editText.setText(mInvalidSymbols);
				String[] sym_array = mInvalidSymbols.split(",");
				// Takes the rejected symbols out of the total; a total of 3 with "XX,YY" rejected
				// leaves 1.
				nSymbolsAdded -= sym_array.length;
			}
		}
	};
	
	/**
	 * Receives the stock request's callbacks on the worker thread and hands the UI work to the
	 * activity's runnables by posting them to itself.
	 */
	private class MyHandler extends Handler implements ISupportProgress {

		public void onStartProgress(MppServerBase ps) {
			post(mStartProgressTask);
		}

		public void onFinishedProgress(MppServerBase ps, int completionCode) {
			// Cleared first, so a finished request of another type cannot leave a list from an
			// earlier attempt.
			mInvalidSymbols = "";
			if (ps instanceof MppRSSStocks) {
				mInvalidSymbols = ((MppRSSStocks)ps).getInvalidStocks();
			}
			// mInvalidSymbols is written here on the worker thread before the post, and the posted
			// runnable reads it on the UI thread.
			post(mFinishedProgressTask);
		}

		/**
		 * Command and account callbacks are not used by this screen.
		 */
		public void onCommandCompleted(ISupportSupercall sc) {
		}

		public void onCommandError(ISupportSupercall sc) {
		}

		public void onAccountError(MppServerBase ps) {
		}
	}
	


}
