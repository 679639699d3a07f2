/*
 * LinearLayout that shows or hides all children but the last, and can slide them in and out with
 * TranslateAnimation. mOpen holds the target position. mState blocks new requests until the last
 * content child's animation ends; the listener then returns to READY and hides the content if the
 * panel was closing.
 */
package com.handmark.mpp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

/**
 * A panel that slides its content open and shut. The last child is the handle, which stays in
 * view and toggles the panel when tapped; the children before it are the content, shown only while
 * the panel is open. The panel starts shut.
 */
public class SlidingPanel extends LinearLayout
{
	public enum State
	{
		READY, ANIMATING
	}

	private static final int DURATION = 600;

	private boolean mOpen = false;
	private State mState = State.READY;
	private Interpolator mInterpolator = null;

	public SlidingPanel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		int count = getChildCount();
		// With one child or none, no handle gets a click listener, and setOpen must be called from
		// code.
		if (count > 1)
		{
			getChildAt(count - 1).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					setOpen(!mOpen, true);
				}
			});
		}
		showContent(mOpen);
	}

	public boolean isOpen()
	{
		return mOpen;
	}

	public State getState()
	{
		return mState;
	}

	public void setInterpolator(Interpolator interpolator)
	{
		mInterpolator = interpolator;
	}

	/**
	 * A request made while the panel is still moving is ignored.
	 */
	public void setOpen(boolean open, boolean animate)
	{
		if (open == mOpen || mState != State.READY)
			return;
		// mOpen takes the new value before any animation starts, so isOpen reports the target
		// while the panel moves.
		mOpen = open;
		if (!animate)
		{
			showContent(open);
			return;
		}

		mState = State.ANIMATING;
		// Content is made visible in both directions so a closing panel stays on screen while it
		// slides up; the listener hides it at the end.
		showContent(true);
		int count = getContentCount();
		for (int i = 0; i < count; i++)
		{
			// the content slides down from above its place when opening, and back up when closing
			TranslateAnimation animation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, open ? -1 : 0, Animation.RELATIVE_TO_SELF, open ? 0 : -1);
			animation.setDuration(DURATION);
			if (mInterpolator != null)
				animation.setInterpolator(mInterpolator);
			// Only the last content child reports its end; all the animations share one duration,
			// so its end marks the end of the slide.
			if (i == count - 1)
				animation.setAnimationListener(mAnimationListener);
			getChildAt(i).startAnimation(animation);
		}
		// With no content no listener will fire, so the state is reset here or the panel would
		// stay ANIMATING.
		if (count == 0)
			mState = State.READY;
	}

	private final Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
		public void onAnimationStart(Animation a)
		{
		}

		public void onAnimationRepeat(Animation a)
		{
		}

		public void onAnimationEnd(Animation a)
		{
			mState = State.READY;
			if (!mOpen)
				showContent(false);
		}
	};

	/**
	 * With a single child there is no handle, and that child is the content.
	 */
	private int getContentCount()
	{
		int count = getChildCount();
		return (count > 1) ? count - 1 : count;
	}

	private void showContent(boolean show)
	{
		int count = getContentCount();
		for (int i = 0; i < count; i++)
			getChildAt(i).setVisibility(show ? View.VISIBLE : View.GONE);
	}
}
