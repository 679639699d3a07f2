/*
 * Static helpers that turn user actions into Intents or into calls on one shared audio player.
 * They open ad click targets, story links, the dialer, and the item, image and symbol screens,
 * play and pause one audio stream, and add a story to or remove it from the saved bookmark. Audio
 * state is shared by all callers through a single lazily created MediaPlayer and the URL last
 * loaded into it, so isPlayingAudio, playAudio and pauseAudio all compare against that URL.
 * viewAddSymbol and dialPhone take no Context: they use the current activity context, fall back to
 * the application context, and add FLAG_ACTIVITY_NEW_TASK when the context is not a BaseActivity.
 */
package com.handmark.mpp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.Toast;

import com.handmark.mpp.AddSymbolsActivity;
import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.ImageViewerActivity;
import com.handmark.mpp.ItemViewerActivity;
import com.handmark.mpp.SimpleWebActivity;
import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Group;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.widget.BaseItemsAdapter;

import java.io.IOException;

// This class encapsulates the code to launch some of the content components:
// ads, video and audio playback, item and image viewers, the browser and the
// phone dialer, and adding/removing saved stories.
public class ContentUtils {
    private static final String TAG = "mpp:ContentUtils";
	private static ContentUtils mInstance = new ContentUtils();
	/**
	 * One player for the whole process. It stays null until the first playAudio call with a
	 * non-null URL.
	 */
	private static MediaPlayer mPlayer = null;

	// Keys used to pass values as Intent extras.
	public static final String MYSTOCKS = "MY STOCKS";
	public static final String TEAMID = "TEAM_ID";
	public static final String PLAYERID = "PLAYER_ID";
	public static final String BOOKMARK = "BOOKMARK_ID";
	public static final String ITEMSCOUNT = "ITEMSCOUNT";
	public static final String CUSTOMADAPTER = "CUSTOMADAPTER";
	public static final String ITEMPOSITION = "ITEMPOSITION";
	public static final String ITEMSORDER = "ITEMS_ORDER";
	public static final String STORYID = "STORY_ID";
	
	public static final String WEBVIEWURL = "WebViewUrl";
	private static final String HTTP = "http://";
	private static final String WAP = "wap://";
  
	/**
	 * URL currently loaded into mPlayer. An empty string means nothing reusable is loaded, so the
	 * next playAudio call must reset the player and prepare it again. Errors and stops set it back
	 * to "".
	 */
	private static String mAudioFile = "";
	private static MediaListener mMediaListener = null;
	
	/**
	 * Handles errors from the shared player by showing a toast through the activity context and
	 * clearing mAudioFile, so replaying the same URL reloads it instead of only calling start.
	 * Returning false tells MediaPlayer the error was not handled, so it also calls the completion
	 * listener.
	 */
	class MediaListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
		@Override
		public void onPrepared(MediaPlayer mp) {
			Diagnostics.d(TAG, "MediaListener.onPrepared");
			mp.start();
		}
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Diagnostics.d(TAG, "MediaListener.onError - what=" + what);
			Toast.makeText(Configuration.getActivityContext(), "Unable to play item at this time.", Toast.LENGTH_SHORT).show();
			mAudioFile = "";
			return false;
		}
	}
	
	public static void showAd(Context context, AdvertisingCache.AdvertisingItem adItem) {
		if (adItem.AdImageClickUrl.length() != 0) {
			adItem.reportClick();
			String url = adItem.AdImageClickUrl.replace(WAP, HTTP);
			Intent myIntent = new Intent(Intent.ACTION_VIEW);
			myIntent.setData(Uri.parse(url));
			context.startActivity(myIntent);		
		}
	}
	
	/**
	 * Sends an implicit intent with a custom action and the URL in the "media_url" extra. A null
	 * URL does nothing.
	 */
	public static void playVideo(Context context, String url){
        if( url != null ){
                Intent intent = new Intent();
                intent.setAction("com.handmark.mpp.ironman.VIEW_VIDEO");
                intent.putExtra("media_url", url);                
                context.startActivity(intent);      		       
        }
	}

	/**
	 * True only when the player exists, the URL equals the loaded one and the player is playing. A
	 * paused track with the same URL returns false.
	 */
	public static boolean isPlayingAudio(String url) {
	        return mPlayer != null ? (mAudioFile.equals(url) && mPlayer.isPlaying()) : false;
	}
	
	/**
	 * A null URL is ignored. The first call creates the player and its error listener. A URL that
	 * matches the loaded one resumes; any other URL resets the player, loads the new URL and plays
	 * it.
	 */
	public static void playAudio(Context context, String url, MediaPlayer.OnCompletionListener onCompletionListener){
        if( url != null ){

            if( mPlayer == null ){
                mPlayer = new MediaPlayer();
                mMediaListener = mInstance.new MediaListener();
                mPlayer.setOnErrorListener(mMediaListener);
            }

             try
             {
            	// Replaced on every call, so only the latest caller hears when playback finishes.
            	mPlayer.setOnCompletionListener(onCompletionListener);
            	
               // Same URL: start resumes from the paused position without preparing again.
               if( mAudioFile.equals( url ) ){
                   // URL already set.
                   mPlayer.start();
               }
               else {
                   // Stops before reset when playing. Either way the player returns to the idle
                   // state that setDataSource requires.
                   if( mPlayer.isPlaying() ){
                       mPlayer.stop();
                       mPlayer.reset();
                   } else {
                       mPlayer.reset();
                   }
                   // Stored before loading. The IOException handler clears it if the stream cannot
                   // be opened.
                   mAudioFile = url;
                   mPlayer.setDataSource(url);
                   // prepare is synchronous, so it blocks the calling thread until the stream is
                   // ready to start.
                   mPlayer.prepare();
                   mPlayer.start();
               }
             }
             catch (IllegalArgumentException e)
             {
                 e.printStackTrace();
             }
             catch (IllegalStateException e)
             {
                 e.printStackTrace();
             }
             catch (IOException e)
             {
                 e.printStackTrace();
                 mAudioFile = "";
             }
          }
    }
	
	/**
	 * Stops fully. Because mAudioFile is cleared, the next playAudio call resets and prepares the
	 * player again instead of calling start on a stopped player.
	 */
	public static void pauseAudio() {
        if( mPlayer != null ){
            mAudioFile = "";
            mPlayer.stop();
        }
	}

    /**
     * Pauses, keeping the position, only when the URL is the loaded one, so playAudio with that
     * URL resumes. Any other URL stops the current track and clears mAudioFile.
     */
    public static void pauseAudio(Context context, String url){
        if( url != null && mPlayer != null ){
            if( mAudioFile.equals(url) ){
                mPlayer.pause();
            } else {
                mAudioFile = "";
                mPlayer.stop();
            }
        }
    }

	// Bring up AddSymbolsActivity for a specific bookmark	
	public static void viewAddSymbol(String bookmarkid) {
		Context context = Configuration.getActivityContext();
		if (context == null) {
			context = Configuration.getApplicationContext();
		}
		Intent intent = new Intent(context, AddSymbolsActivity.class);
		// Starting an activity from a context that is not an activity needs
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof BaseActivity)) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		intent.putExtra("BOOKMARKID", bookmarkid);
		// From an Activity the screen opens with request code 1, and the result comes back through
		// that activity's onActivityResult.
		if (context instanceof Activity) {
			((Activity)context).startActivityForResult(intent, 1);
		} else {
			context.startActivity(intent);
		}
	}
	
	// Bring up ItemView for a story clicked
	public static void viewItemDetail(Context context, Object item, BaseItemsAdapter adapter) {
		// Bookmark and story ids are added only for Story items; any other item opens the viewer
		// with no ids. The adapter's item order is added only when the adapter uses a custom sort.
		Intent intent = new Intent(context, ItemViewerActivity.class);
		if (item instanceof Story) {
			intent.putExtra(BOOKMARK, adapter.getBookmarkId());
			intent.putExtra(STORYID, ((Story)item).Id);
		}
		if (adapter.usesCustomSort()) 
			intent.putExtra(ITEMSORDER, adapter.getItemsOrder());
		context.startActivity(intent);
	}
	

	// Bring up ImageView for an image sent
	public static void viewFullImages(Context context, Object item, BaseItemsAdapter adapter) {
		// Same extras as viewItemDetail, sent to the image viewer.
		Intent intent = new Intent(context, ImageViewerActivity.class);
		if (item instanceof Story) {
			intent.putExtra(BOOKMARK, adapter.getBookmarkId());
			intent.putExtra(STORYID, ((Story)item).Id);
		}
		if (adapter.usesCustomSort()) 
			intent.putExtra(ITEMSORDER, adapter.getItemsOrder());
		context.startActivity(intent);
	}

	// Bring up ImageView for an image sent
	public static void viewFullImages(Context context, String bookmarkid, String storyid) {
		// For callers that hold the ids rather than an adapter.
		Intent intent = new Intent(context, ImageViewerActivity.class);
		intent.putExtra(BOOKMARK, bookmarkid);
		intent.putExtra(STORYID, storyid);
		context.startActivity(intent);
	}
	
	
	// Bring up the appropriate browser for a story clicked
	public static void openInBrowser(Context context, Story item)
	{
		// load story in the browser if story is NOT null
		if (item != null) {
			Intent intent;
			
			if (Configuration.externalBrowserEnabled()) {
				intent = new Intent(Intent.ACTION_VIEW);
				Uri url = Uri.parse(item.Link.replace(WAP, HTTP));
				intent.setData(url);
			} else {
				intent = new Intent(context, SimpleWebActivity.class);
				intent.putExtra(WEBVIEWURL, item.Link.replace(WAP, HTTP));
			}
			context.startActivity(intent);
		}
	}
	
	
	// Bring up the Phone Dialer for the passed phone-number.
	public static void dialPhone(String phn) {
        if (phn != null) {
        	Context context = Configuration.getActivityContext();
        	if (context == null) {
        		context = Configuration.getApplicationContext();
        	}
        	// ACTION_DIAL opens the dialer with the number filled in (for example "555" becomes
        	// tel:555) but does not place the call.
        	Intent intent = new Intent(Intent.ACTION_DIAL);
    		if (!(context instanceof BaseActivity)) {
    			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		}
			Uri url = Uri.parse("tel:"+phn);
			intent.setData(url);
			context.startActivity(intent);
        }
	}
	
	//add/remove saved story to the Saved bookmark 
	public static void SaveStory(Context context, Story item, String bookmarkid)
	{
		// A duplicate item is swapped for the story it duplicates, so the saved flag lands on that
		// object.
		if (item.isDupItem())
			item = item.resolveDupItem();
		
		ItemsDataCache icache = ItemsDataCache.getInstance();
		// When there is no saved bookmark, nothing changes and no toast is shown.
		BookmarkItem savedBookmark = icache.getBookmarkForSaved();

		int toast = R.string.save_toast; 
		if( savedBookmark != null ){
			// Counts taken before and after the change show whether the saved list went from empty
			// to non-empty or back.
			int beforecount = savedBookmark.getItemsCount();
			if(! item.isSaved()){
				// A copy goes into the saved bookmark, so that bookmark holds its own Story. The
				// copy and the original are both marked saved, and the list is re-sorted.
				Story saved_story = new Story(item);
				saved_story.setSaved(true);
				item.setSaved(true);
				savedBookmark.AddItem(saved_story);
				savedBookmark.Sort();
			}
			else {
				// Removal passes the item itself to the saved bookmark, and the toast switches to
				// the removal text.
				item.setSaved(false);
				toast = R.string.save_toast_remove;
				
				savedBookmark.RemoveItem(item);
			}
			// When the toggle comes from inside the saved list, the item belongs to the saved
			// list. The same story in its home bookmark (found by item.Bookmark and Id) gets the
			// same flag, and that bookmark is marked dirty.
			if( bookmarkid.equals(Group.savedBookmarkId) ){
				BookmarkItem homeBookmark = icache.getBookmarkItemById(item.Bookmark);
				if( homeBookmark != null ){
					Story homeStory = homeBookmark.getItem(item.Id);
					if( homeStory != null ){
						homeStory.setSaved(item.isSaved());
						homeBookmark.SetDirty();
					}
				}
			}
			
			if( context != null ){
				Toast.makeText(context, context.getText(toast), Toast.LENGTH_SHORT).show();
			}
			
			// The saved bookmark is written out and the items cache is marked dirty after every
			// toggle.
			int aftercount = savedBookmark.getItemsCount();
			savedBookmark.SaveBookmarkItem();
			icache.setDirty();
			
			// Saving the first story (before 0, after 1) sets both flags. Removing the last one
			// (before 1, after 0) sets only the account-modified flag.
			if( aftercount == 0 || beforecount == 0 ){
				GroupDataCache.getInstance().setParentAccountModifiedFlag();
			}
			if( beforecount == 0) {
				GroupDataCache.getInstance().setIgnoreDefaultsFlag();
			}
			// Listeners are told about the change only after all caches and flags are updated.
			ItemsDataCache.getInstance().notifyPossibleChanges();
			GroupDataCache.getInstance().resetNotifications();
		}
	}
}
