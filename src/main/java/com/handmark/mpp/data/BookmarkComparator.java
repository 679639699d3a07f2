package com.handmark.mpp.data;

import java.util.Comparator;

public class BookmarkComparator implements Comparator<Bookmark> {


    @Override
    public int compare(Bookmark object1, Bookmark object2)
    {
        // bookmarks with a display index are ordered by it, ahead of those without one
        final int dIndex1 = object1.getDisplayIndex();
        final int dIndex2 = object2.getDisplayIndex();

        if (dIndex1 > 0 && dIndex2 > 0)
        {
            if (object1.getDisplayIndex() < object2.getDisplayIndex())
                return -1;
            if (object1.getDisplayIndex() > object2.getDisplayIndex())
                return 1;

        }
        else if (dIndex1 > 0 || dIndex2 > 0)
            return (dIndex1 > 0) ? -1 : 1;

        return 0;
    }

}
