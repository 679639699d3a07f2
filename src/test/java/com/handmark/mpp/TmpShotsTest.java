package com.handmark.mpp;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import java.io.File;
import stubserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class TmpShotsTest {
	@Test
	public void shots() throws Exception {
		final java.io.PrintStream orig = System.out;
		java.io.PrintStream ps = new java.io.PrintStream(orig) {
			int n = 0;
			@Override public java.io.PrintStream printf(String f, Object... a) { if (f.startsWith("Invalid ID") && n++ < 4) new Throwable(f).printStackTrace(orig); return super.printf(f, a); }
			@Override public void println(String x) { if (x != null && x.startsWith("Invalid ID") && n++ < 3) new Throwable(x).printStackTrace(orig); super.println(x); }
		};
		System.setOut(ps); System.setErr(ps);
		ContentServer.start();
		AppHost.newProcess("358000000009999");
		final AppHost host = new AppHost();
		Configuration.setApplicationContext(RuntimeEnvironment.getApplication());
		AppSettings.getInstance().setTermsConditionsAccepted();
		AppSettings.getInstance().setAuthUser("trial");
		Configuration.setEdition("en-us");
		host.launch(AccountSetup.class);
		host.waitFor(() -> host.top() instanceof ContentListActivity, 20000);
		host.top().finish(); host.settle();
		String[] spec = System.getProperty("shots", "n3,n4,n5,n7,n8,r2,r5,r7").split(",");
		for (String s : spec) {
			int v = Integer.parseInt(s.substring(1));
			AppSettings.getInstance().set_navigator_layout(s.startsWith("n") ? "" + v : "1");
			AppSettings.getInstance().set_itemsviewer_layout(s.startsWith("r") ? "" + v : "1");
			host.launch(ContentListActivity.class);
			host.waitFor(() -> false, 1500);
			if (s.equals("n5")) {
				host.top().findViewById(com.handmark.mpp.ironman.R.id.bottom_bar).performClick();
				host.waitFor(() -> false, 1500);
				System.out.println("panel open " + ((com.handmark.mpp.ui.SlidingPanel) host.top().findViewById(com.handmark.mpp.ironman.R.id.sliding_panel)).isOpen());
			}
			android.view.View root = host.top().getWindow().getDecorView();
			AppHost.writePng(AppHost.draw(root), new File("/tmp/shots/" + s + ".png"));
			System.out.println("== " + s + " " + AppHost.visibleText(root));
			host.top().finish(); host.settle();
		}
	}
}
