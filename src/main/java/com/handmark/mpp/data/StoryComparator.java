package com.handmark.mpp.data;

import java.util.Comparator;

/**
 * Orders stories newest first. Explicit comparisons avoid the overflow that subtracting two longs
 * into an int would cause.
 */
public class StoryComparator implements Comparator<Story> {
	@Override
	public int compare(Story object1, Story object2) {
		if (object1.getTimestampLong() < object2.getTimestampLong()) {
			return 1;
		} else if (object1.getTimestampLong() > object2.getTimestampLong()) {
			return -1;
		}
		return 0;
	}
}
