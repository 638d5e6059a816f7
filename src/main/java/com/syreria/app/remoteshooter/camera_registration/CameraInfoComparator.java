/*
 * Orders CameraInfo objects by orderNumber, largest first; equal numbers compare as 0, so a stable
 * sort keeps their existing order.
 */
package com.syreria.app.remoteshooter.camera_registration;

import java.util.Comparator;

public class CameraInfoComparator implements Comparator<CameraInfo> {

    @Override
    public int compare(CameraInfo lhs, CameraInfo rhs) {

        if (lhs.getOrderNumber() < rhs.getOrderNumber()) {
            return 1;
        } else if (lhs.getOrderNumber() > rhs.getOrderNumber()) {
            return -1;
        } else {
            return 0;
        }

    }

}
