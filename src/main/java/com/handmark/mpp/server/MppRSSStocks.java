/*
 * Refreshes one stocks bookmark by sending its watched symbols to the server and rebuilding its
 * story list from the reply. The symbol list starts from the bookmark's valid stock stories and
 * can be changed with addStocksItem and removeStocksItem before the request is built.
 * ProcessResponse empties the list, lets the base class parse the reply, then removes invalid
 * stock stories and records their symbols for getInvalidStocks.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.debug.Diagnostics;

import java.io.EOFException;
import java.util.List;

public class MppRSSStocks extends MppRSS
{
	private static final String		TAG = "mpp:MppRSSStocks";
	private String					mSymbols = "";
	private String					mInvalidStocks = "";
	
	/**
	 * Token, no-items and notification sending are switched off for this request.
	 */
	public MppRSSStocks(ISupportProgress callbacks, String groupID)
	{
		super(callbacks, true);

		mBookmark = GroupDataCache.getInstance().getBookmarkById(groupID);
		
		mSymbols = getCurrentStocks();
		
		mSendTokens = false;
		mSendNoItems = false;
		mSendNotifications = false;
	}
	
	@Override public int getCallId()
	{
	    return SuperCallConstants.MppRSSStocks;
	}

	@Override
	protected void initialize_proxy()
	{
		//no proxy string to init
	}

	/**
	 * Builds a comma list of valid stock symbols, e.g. "aapl" and "msft" give "AAPL,MSFT".
	 */
	private String getCurrentStocks()
	{
		StringBuilder sb = new StringBuilder();
		
		BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(mBookmark.Id);

		List<Story> items = bItem.getItems();
		for (Story story : items)
		{
			if (story.isStock() && story.isValidStock())
			{
				sb.append(story.getSymbol()).append(",");	
			}
		}
		
		if (sb.length() > 0)
			sb.setLength(sb.length()-1);
		
		return sb.toString().toUpperCase();
	}
	
	/**
	 * Wrapping both sides in commas compares whole entries, e.g. "IBM" is still added when only
	 * "IBMX" is present.
	 */
	public void addStocksItem(String symbol)
	{
		String upperSymbol = symbol.toUpperCase();
		
		// compare whole symbols, not substrings of other symbols
		if (!("," + mSymbols + ",").contains("," + upperSymbol + ","))
		{
			if (!mSymbols.equals(""))
				mSymbols += ",";

			mSymbols += upperSymbol;
		}
	}
	
	/**
	 * Rebuilds the list without every entry exactly equal to symbol; case is not changed before
	 * comparing.
	 */
	public void removeStocksItem(String symbol)
	{
		String value = mSymbols;
		if (!value.equals(""))
		{
			String[] stocks = value.split(",");
			value = "";
			
			for (int i=0; i<stocks.length; i++)
			{
				if (!stocks[i].equals(symbol))
				{
					if (!value.equals(""))
						value += ",";
						
						value += stocks[i];
				}
			}
			mSymbols = value;
		}
	}

	private void searchForInvalidStockItems()
	{
		BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(mBookmark.Id);
		
		StringBuilder sb = new StringBuilder();

		List<Story> items = bItem.getItems();
		for (Story story : items)
		{
			if (story.isStock() && !story.isValidStock())
			{
				sb.append(story.getSymbol()).append(",");
				bItem.RemoveItem(story);

				Diagnostics.i(TAG, "Remove invalid stock symbol " + story.getSymbol());
			}
		}

		if (sb.length() > 0)
			sb.setLength(sb.length()-1);
		
		mInvalidStocks = sb.toString();
	}
	
	
	public String getInvalidStocks()
	{
		return mInvalidStocks;
	}
	
	/**
	 * The last entry of the bookmark content is the stocks feed with every "F" removed, e.g.
	 * "F1,F42" gives "42". It is sent together with "stock" and the symbols, separated by carriage
	 * returns.
	 */
	@Override
	protected String ConstructPOST()
	{
		String[] content = mBookmark.getContent().split(",");
		String myStocksFeed = content[content.length-1].replace("F","");
		mRemain = myStocksFeed;
		
		StringBuilder sb = new StringBuilder();
		sb.append(super.ConstructPOST());
		addParam(sb, FEEDTYPEUPDATE, myStocksFeed + "\r" + "\r" + "stock" + "\r" + mSymbols);

		return sb.toString();
	}
	
	/**
	 * The list is cleared first so the reply replaces it; true is returned whatever the base class
	 * returns.
	 */
	@Override
	public boolean ProcessResponse() throws EOFException
	{
		mInvalidStocks = "";
		
		BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(mBookmark.Id);
		if (bItem != null)
			bItem.clear();

		super.ProcessResponse();

		searchForInvalidStockItems();
		
		ItemsDataCache.getInstance().notifyPossibleChanges();
		GroupDataCache.getInstance().resetNotifications();
		
		return true;
	}
}
