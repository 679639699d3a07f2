/*
 * Holder for the easing direction enum that BounceInterpolator switches on.
 */
package com.handmark.mpp.ui;

/**
 * Which end of an animation an easing curve acts on.
 */
public class EasingType
{
	public enum Type
	{
		IN, OUT, INOUT
	}
}
