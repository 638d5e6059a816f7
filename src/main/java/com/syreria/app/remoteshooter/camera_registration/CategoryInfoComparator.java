/*
 * Orders CategoryInfo objects by ascending category id.
 */
package com.syreria.app.remoteshooter.camera_registration;

import java.util.Comparator;

public class CategoryInfoComparator implements Comparator<CategoryInfo> {

    @Override
    public int compare(CategoryInfo categoryInfoLeft, CategoryInfo categoryInfoRight) {
        // Example: ids 2 and 7 give -1, ids 7 and 2 give 1, and equal ids give 0, so a stable sort
        // keeps such categories in their existing order.
        if (categoryInfoLeft.getCategoryId() < categoryInfoRight.getCategoryId()) {
            return -1;
        } else if (categoryInfoLeft.getCategoryId() > categoryInfoRight.getCategoryId()){
            return 1;
        } else {
            return 0;
        }
    }
}
