package com.handmark.mpp;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

import com.handmark.mpp.ironman.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stubserver.ContentServer;

/**
 * The start, as a new user takes it: the launcher activity under Robolectric against the content
 * server's stand-in, each screen followed as the platform would, drawn to target/start/NN-name.png
 * with its visible text printed. Run by the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class StartExample {

	private final File mDir = new File("target/start");
	private int mShot = 0;

	@Test
	public void start() throws Exception {
		ContentServer.start();
		AppHost.newProcess("358000000000001");
		final AppHost host = new AppHost();

		host.launch(AccountSetup.class);
		show(host, "terms");

		click(host, R.id.accept_btn);
		show(host, "sign-in");

		click(host, R.id.try_layout);
		show(host, "edition");

		AdapterView<?> editions = (AdapterView<?>) host.top().findViewById(R.id.edition_list);
		editions.performItemClick(editions.getChildAt(0), 0, 0);
		host.settle();
		// the account is being made on the app's threads: the splash shows meanwhile
		show(host, "splash");

		if (!host.waitFor(() -> host.top() instanceof ContentListActivity, 30000))
			throw new AssertionError("no headlines, at " + host.top());
		host.waitFor(() -> false, 3000);
		show(host, "headlines");
	}

	private void click(AppHost host, int id) {
		host.top().findViewById(id).performClick();
		host.settle();
	}

	private void show(AppHost host, String name) throws Exception {
		Activity activity = host.top();
		View root = activity.getWindow().getDecorView();
		Dialog dialog = AppHost.showingDialog();
		if (dialog != null)
			root = dialog.getWindow().getDecorView();
		File file = new File(mDir, String.format("%02d-%s.png", ++mShot, name));
		AppHost.writePng(AppHost.draw(root), file);
		System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ") " + file);
		for (String line : AppHost.visibleText(root))
			System.out.println("   " + line);
	}
}
