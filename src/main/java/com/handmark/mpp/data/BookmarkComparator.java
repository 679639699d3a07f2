/*
 * Orders bookmarks with a positive display index ascending, ahead of those whose index is zero or
 * negative.
 */
package com.handmark.mpp.data;

import java.util.Comparator;

public class BookmarkComparator implements Comparator<Bookmark> {


    @Override
    public int compare(Bookmark bookmark1, Bookmark bookmark2)
    {
        // bookmarks with a display index are ordered by it, ahead of those without one
        final int dIndex1 = bookmark1.getDisplayIndex();
        final int dIndex2 = bookmark2.getDisplayIndex();

        if (dIndex1 > 0 && dIndex2 > 0)
        {
            if (bookmark1.getDisplayIndex() < bookmark2.getDisplayIndex())
                return -1;
            if (bookmark1.getDisplayIndex() > bookmark2.getDisplayIndex())
                return 1;

        }
        else if (dIndex1 > 0 || dIndex2 > 0)
            return (dIndex1 > 0) ? -1 : 1;

        // Reached for equal positive indexes and when neither index is positive; such pairs
        // compare as equal.
        return 0;
    }

}
