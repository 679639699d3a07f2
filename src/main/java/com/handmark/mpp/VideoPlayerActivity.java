/*
 * Starts an MppVideo request with the media_url extra on its own thread as soon as the screen
 * opens. When it finishes, the result is posted through a Handler to the UI thread. There the
 * resolved location plays with media controls, or the error text appears in the message view.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.MppVideo;

/**
 * Plays a video item: the media_url extra (ContentUtils.playVideo) is resolved through MppVideo
 * to its media location, which plays in the VideoView; an error answer is shown instead.
 */
public class VideoPlayerActivity extends Activity implements ISupportProgress {
	private static final String TAG = "mpp:VideoPlayerActivity";
	private static final String MEDIAURL = "media_url";

	/**
	 * Created while the activity is constructed on the main thread, so its posts run on the UI
	 * thread.
	 */
	private final Handler mHandler = new Handler();
	private VideoView mVideoView = null;
	private TextView mMessage = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.video_player);

		mVideoView = (VideoView) findViewById(R.id.video_view);
		mVideoView.setMediaController(new MediaController(this));
		mMessage = (TextView) findViewById(R.id.video_message);

		MppVideo video = new MppVideo(this, getIntent().getStringExtra(MEDIAURL));
		new Thread(video).start();
	}

	public void onStartProgress(MppServerBase ps) {
	}

	public void onFinishedProgress(MppServerBase ps, int completionCode) {
		final MppVideo video = (MppVideo) ps;
		mHandler.post(new Runnable() {
			public void run() {
				String location = video.getVideoUrl();
				// A null location counts as a failure even when no error was flagged. An empty
				// error text falls back to video_unavailable.
				if (!video.isResponseError() && location != null) {
					Diagnostics.d(TAG, "playing " + location);
					mVideoView.setVideoURI(Uri.parse(location));
					mVideoView.start();
				} else {
					String error = video.getResponseString();
					mMessage.setText(error.length() > 0 ? error : getString(R.string.video_unavailable));
					mMessage.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	public void onAccountError(MppServerBase ps) {
	}

	public void onCommandCompleted(ISupportSupercall command) {
	}

	public void onCommandError(ISupportSupercall command) {
	}
}
