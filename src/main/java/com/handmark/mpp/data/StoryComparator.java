package com.handmark.mpp.data;

import java.util.Comparator;

/**
 * Orders stories by timestamp in descending order, so sorting with it puts the newest first.
 */
public class StoryComparator implements Comparator<Story> {
	@Override
	public int compare(Story story1, Story story2) {
		if (story1.getTimestampLong() < story2.getTimestampLong()) {
			return 1;
		} else if (story1.getTimestampLong() > story2.getTimestampLong()) {
			return -1;
		}
		return 0;
	}
}
