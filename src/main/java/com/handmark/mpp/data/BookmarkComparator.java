package com.handmark.mpp.data;

import java.util.Comparator;

public class BookmarkComparator implements Comparator<Bookmark> {


    @Override
    public int compare(Bookmark object1, Bookmark object2)
    {
        // only bookmarks that both have a display index are ordered
        final int dIndex1 = object1.getDisplayIndex();
        final int dIndex2 = object2.getDisplayIndex();

        if (dIndex1 > 0 && dIndex2 > 0)
        {
            if (object1.getDisplayIndex() < object2.getDisplayIndex())
                return -1;
            if (object1.getDisplayIndex() > object2.getDisplayIndex())
                return 1;

        }

        return 0;
    }

}
