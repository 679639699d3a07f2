/*
 * Android Interpolator that maps animation progress 0..1 through a bounce curve, with the
 * direction fixed by the EasingType given at construction.
 */
package com.handmark.mpp.ui;

import android.view.animation.Interpolator;

/**
 * Bounce easing: OUT bounces as it arrives, IN as it leaves, INOUT does both.
 */
public class BounceInterpolator implements Interpolator
{
	private final EasingType.Type mType;

	public BounceInterpolator(EasingType.Type type)
	{
		mType = type;
	}

	public float getInterpolation(float t)
	{
		switch (mType)
		{
			case IN:
				return in(t);
			case OUT:
				return out(t);
			default:
				// INOUT runs IN on the first half and OUT on the second, each squeezed into half
				// the range: t=0.75 gives out(0.5)/2+0.5, about 0.88.
				return (t < 0.5f) ? in(t * 2) / 2 : out(t * 2 - 1) / 2 + 0.5f;
		}
	}

	private static float in(float t)
	{
		return 1 - out(1 - t);
	}

	/**
	 * Four parabolic arcs, each lower than the one before, ending at 1.
	 */
	private static float out(float t)
	{
		// The first arc reaches 1 at t=1/2.75; out(1) gives 0.015625+0.984375, exactly 1.
		if (t < 1 / 2.75f)
			return 7.5625f * t * t;
		if (t < 2 / 2.75f)
		{
			t -= 1.5f / 2.75f;
			return 7.5625f * t * t + 0.75f;
		}
		if (t < 2.5f / 2.75f)
		{
			t -= 2.25f / 2.75f;
			return 7.5625f * t * t + 0.9375f;
		}
		t -= 2.625f / 2.75f;
		return 7.5625f * t * t + 0.984375f;
	}
}
