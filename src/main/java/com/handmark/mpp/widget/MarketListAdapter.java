/*
 * Shows market bookmarks (stocks, market items, currencies and commodities) as list rows on top of
 * the shared item adapter. updateAvailableItems lets the base build the list without ads, adds an
 * "add stocks" action for stock bookmarks, and then inserts ads. Clicks on that action open the
 * add-symbol screen, and a context-menu action removes a stock through MppRSSStocks on a new
 * thread. The static getView picks one of three row layouts by story kind and flips between
 * percent and absolute change through a mode kept in AppSettings.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.server.MppRSSStocks;
import com.handmark.mpp.util.ContentUtils;

public class MarketListAdapter extends BaseItemsAdapter
{
    public MarketListAdapter(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId)
    {
        super(ctx, bookmarkId, parent, noItemsStringId);
    }

    /**
     * Every row is clickable, action items included.
     */
    @Override
    public boolean isEnabled(int position)
    {
        return true;
    }

    /**
     * Only the add-symbol action is handled here; everything else falls through to the base
     * adapter.
     */
    @Override
    public boolean onItemClicked(Object item)
    {
        if (item instanceof ListActionItem)
        {
            ListActionItem lItem = (ListActionItem) item;
            if (lItem.Id.equals(ACTION_ADD_SYMBOL))
            {
                ContentUtils.viewAddSymbol(mBookmarkId);
                return true;
            }
        }

        return super.onItemClicked(item);
    }

    @Override
    public void updateAvailableItems(boolean bRefreshData, boolean bInsertAds)
    {
        // The base is told not to insert ads, so ads are placed only after the action items have
        // been added.
        super.updateAvailableItems(bRefreshData, false);
        Bookmark bmark = GroupDataCache.getInstance().getBookmarkById(mBookmarkId);
        if (bmark != null && bmark.isStock())
        {
            ListActionItem actionAdd = new ListActionItem(mBookmarkId, ACTION_ADD_SYMBOL,
                    mContext.getResources().getString(R.string.addstocks), R.drawable.add_action_item);
            
            // long lists also get the add action at the top
            if (mItems.size() > 7)
                mItems.add(0, actionAdd);
            
            mItems.add(actionAdd);
        }
        
        // Ads go in when some were already loaded or when the caller asked for them.
        if (mAds.size() > 0 || bInsertAds)
            insertAds();
    }
    
    /**
     * Remove-stock builds an MppRSSStocks for the story's bookmark with a null first argument,
     * queues the symbol for removal and runs it on a new thread; the list is not changed here.
     * Other menu ids go to the base adapter.
     */
    @Override
    public boolean onMenuItemSelected(MenuItem item, Object argItem)
    {
        boolean handled = false;
        if (item.getItemId() == R.id.remove_stock && argItem instanceof Story)
        {
            Story stock = (Story)argItem;
            MppRSSStocks stocksServer = new MppRSSStocks(null, stock.Bookmark);
            stocksServer.removeStocksItem(stock.getSymbol());
            new Thread(stocksServer).start();
            handled = true;
        } else
        {
            handled = super.onMenuItemSelected(item, argItem);
        }
        return handled;
    }
    
    /**
     * Flips the shared change mode and calls onChange so the rows can be redrawn.
     */
    View.OnClickListener mOnClickChange = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            AppSettings.getInstance().setMarketChangeMode();
            onChange();
        }
    };

    /**
     * Returns null for non-Story items and for stories that are none of currency, commodity, stock
     * or market. convertView is reused only when its root id matches the layout needed, because
     * the three row layouts hold different child views.
     */
    public static View getView(Object item, final BaseItemsAdapter adapter, View convertView, int position)
    {
        View newView = null;
        if (item instanceof Story)
        {
            Story nItem = (Story) item;
            if (nItem.isCurrency())
            {
                if (convertView != null && convertView.getId() == R.id.currency_layout)
                {
                    newView = convertView;
                } else
                {
                    newView = adapter.mLayoutInflater.inflate(R.layout.currency, null);
                }
                TextView rateView = (TextView)newView.findViewById(R.id.item_rate);
                rateView.setText(nItem.getPrice());
                TextView descrView = (TextView)newView.findViewById(R.id.item_descr);
                descrView.setText(nItem.getCurrencyDesc());
                TextView currencyView = (TextView)newView.findViewById(R.id.item_currency);
                currencyView.setText(nItem.getToCurrency());
            } else if (nItem.isCommodity())
            {
                if (convertView != null && convertView.getId() == R.id.commodity_layout)
                {
                    newView = convertView;
                } else
                {
                    newView = LayoutInflater.from(adapter.mContext).inflate(R.layout.commodity, null);
                }
                TextView nameView = (TextView)newView.findViewById(R.id.item_name);
                nameView.setText(nItem.getCommodityName());
                TextView descView = (TextView)newView.findViewById(R.id.item_desc);
                descView.setText(nItem.getCommodityDesc());
                TextView priceView = (TextView)newView.findViewById(R.id.item_price);
                priceView.setText(nItem.getCommodityPrice());
            } else if (nItem.isStock() || nItem.isMarket())
            {
                if (convertView != null && convertView.getId() == R.id.market_layout)
                {
                    newView = convertView;
                } else
                {
                    newView = LayoutInflater.from(adapter.mContext).inflate(R.layout.market, null);
                }
                TextView symbolView = (TextView)newView.findViewById(R.id.item_symbol);
                symbolView.setText(nItem.getSymbol());
                TextView companyView = (TextView)newView.findViewById(R.id.item_company);
                companyView.setText(nItem.getCompanyName());
                TextView priceView = (TextView)newView.findViewById(R.id.item_price);
                priceView.setText(nItem.getPrice());
                TextView changeView = (TextView)newView.findViewById(R.id.item_change);

                // A new listener is set on each bind and replaces the one from the row's previous
                // use.
                changeView.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        AppSettings.getInstance().setMarketChangeMode();
                        adapter.onChange();
                    }
                });
                    
                // mode 0 shows the percent change, otherwise the absolute change
                if (AppSettings.getInstance().getMarketChangeMode() == 0)
                {
                    changeView.setText(nItem.getPercentChange());
                } else
                {
                    changeView.setText(nItem.getChange());
                }
                // Direction -1, 0 and 1 pick the down, unknown and up backgrounds; any other value
                // leaves the background from the row's earlier use.
                switch (nItem.getChangeDir())
                {
                case -1:
                    changeView.setBackgroundResource(R.drawable.change_down);
                    break;
                case 0:
                    changeView.setBackgroundResource(R.drawable.change_unk);
                    break;
                case 1:
                    changeView.setBackgroundResource(R.drawable.change_up);
                    break;
                }
            }
        }
        return newView;
    }
}
