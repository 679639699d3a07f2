package com.handmark.mpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.handmark.mpp.data.GroupListItem;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.widget.ContentViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class ReadingJobsTest {
	private static int sDevice = 0;

	private static AppHost newUser() throws Exception {
		AppHost host = CatalogFeedsTest.newUser("35810000" + System.nanoTime() % 10000000 + (sDevice++));
		host.waitFor(() -> !screen(host).isEmpty(), 5000);
		return host;
	}

	private static List<String> screen(AppHost host) {
		View root = host.top().getWindow().getDecorView();
		AppHost.draw(root);
		return AppHost.visibleText(root);
	}

	private static AdapterView<?> page(AppHost host) {
		return (AdapterView<?>) ((ContentViewGroup) host.top().findViewById(R.id.content_layout)).getCurrentScreenView();
	}

	private static void click(AppHost host, String label) {
		AdapterView<?> list = page(host);
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if ((item instanceof Story && ((Story) item).getTitle().equals(label))
					|| (item instanceof GroupListItem && ((GroupListItem) item).getLabel().equals(label))) {
				list.performItemClick(null, i, i);
				host.settle();
				return;
			}
		}
		for (int i = 0; i < list.getCount(); i++) System.out.println("ROW " + list.getItemAtPosition(i));
		throw new AssertionError("no row " + label);
	}

	private static void swipeLeft(AppHost host, View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
		for (int i = 1; i <= 5; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 400 - i * 60, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, 300, 0));
		final ContentViewGroup g = (ContentViewGroup) v;
		final int cur = g.getCurrentScreen();
		host.waitFor(() -> { AppHost.draw(v.getRootView()); return g.getCurrentScreen() != cur; }, 5000);
	}

	@Test
	public void explore() throws Exception {
		AppHost host = newUser();
		System.out.println("HEADLINES " + screen(host));
		com.handmark.mpp.widget.IContentLayout pg = (com.handmark.mpp.widget.IContentLayout) page(host);
		System.out.println("PAGE " + pg.getAdapter().getContentId() + " " + pg.getAdapter().getItemsBookmark());
		ContentViewGroup cg = (ContentViewGroup) host.top().findViewById(R.id.content_layout);
		System.out.println("SCREENS " + cg.getScreenCount() + " cur " + cg.getCurrentScreen());
		android.view.ViewGroup nav = (android.view.ViewGroup) host.top().findViewById(R.id.navigator);
		System.out.println("NAV " + nav + " " + AppHost.visibleText(nav));
		if (true) return;
		click(host, "Shares close higher on strong earnings");
		ItemViewerActivity a = host.top(ItemViewerActivity.class);
		host.waitFor(() -> false, 2000);
		System.out.println("STORY " + screen(host));
		System.out.println("DOTS " + ((android.view.ViewGroup) a.findViewById(R.id.story_position_container)).getChildCount());
		swipeLeft(host, a.findViewById(R.id.story_layout));
		System.out.println("STORY2 " + screen(host));
		// text size
		shadowOf(a).clickMenuItem(R.id.text_size);
		host.settle();
		System.out.println("TOP " + host.top() + " " + screen(host));
		AdapterView<?> sizes = (AdapterView<?>) host.top().findViewById(R.id.content);
		sizes.performItemClick(null, sizes.getCount() - 1, 0);
		host.top().findViewById(R.id.ok_btn).performClick();
		host.settle();
		System.out.println("TOP " + host.top() + " size " + ((TextView) ((View) a.findViewById(R.id.story_layout)).findViewById(R.id.story_text)).getTextSize());
		ContentViewGroup g = (ContentViewGroup) a.findViewById(R.id.story_layout);
		System.out.println("AFTER SIZE cur=" + g.getCurrentScreen() + " scroll=" + g.getScrollX() + " w=" + g.getWidth() + " kids=" + g.getChildCount() + " " + screen(host));
		// save
		host.top().findViewById(R.id.story_save).performClick();
		host.settle();
		System.out.println("SAVED cur=" + g.getCurrentScreen() + " scroll=" + g.getScrollX() + " w=" + g.getWidth() + " kids=" + g.getChildCount() + " " + screen(host));
		host.back();
		System.out.println("BACK " + host.top() + screen(host));
		host.top().findViewById(R.id.more_tab).performClick();
		host.settle();
		System.out.println("MORE " + screen(host));
		click(host, "Saved");
		System.out.println("SAVEDLIST " + host.top() + screen(host));
		host.back();
		System.out.println("AFTERBACK " + host.top() + screen(host));
		// context menu on the headline
		AdapterView<?> list = page(host);
		int pos = -1;
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) instanceof Story) { pos = i; break; }
		AppHost.draw(host.top().getWindow().getDecorView());
		View row = list.getChildAt(pos - list.getFirstVisiblePosition());
		System.out.println("ROWVIEW " + row + " read=" + ((Story) list.getItemAtPosition(pos)).isStoryRead());
		boolean shown = list.showContextMenuForChild(row);
		host.settle();
		System.out.println("CTX " + shown + " dialog=" + AppHost.showingDialog());
		if (AppHost.showingDialog() != null) System.out.println("CTXTEXT " + AppHost.visibleText(AppHost.showingDialog().getWindow().getDecorView()));
		android.widget.ListView dl = ((android.app.AlertDialog) AppHost.showingDialog()).getListView();
		System.out.println("DL " + dl);
		for (int i = 0; i < dl.getCount(); i++) System.out.println("ITEM " + dl.getItemAtPosition(i));
		dl.performItemClick(null, 1, 1);
		host.settle();
		System.out.println("READ " + ((Story) list.getItemAtPosition(pos)).isStoryRead());
	}
}
