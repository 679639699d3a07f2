/*
 * Callbacks a request makes to its caller. The screens here act in onFinishedProgress and wrap
 * their UI work in runOnUiThread or a Handler.
 */
package com.handmark.mpp.common;

import com.handmark.mpp.server.MppServerBase;

/**
 * Progress callbacks of server requests.
 */
public interface ISupportProgress {
	void onStartProgress(MppServerBase ps);

	void onFinishedProgress(MppServerBase ps, int completionCode);

	void onAccountError(MppServerBase ps);

	void onCommandCompleted(ISupportSupercall command);

	void onCommandError(ISupportSupercall command);
}
