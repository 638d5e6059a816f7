/*
 * Plain result holder for whether auto transfer is possible, whether a system permission check is
 * needed, and the camera id. The constructor sets all three, and they stay public for callers to
 * read or change.
 */
package com.syreria.app.remoteshooter;

public class AutoTransferCheckInfo {
    public boolean bCanAutoTransfer;
    public boolean bNeedSystemPermissionCheck;
    public String cameraID;
    public AutoTransferCheckInfo( boolean canAutoTransfer, boolean needSystemPermissionCheck, String cameraID){
        bCanAutoTransfer = canAutoTransfer;
        bNeedSystemPermissionCheck = needSystemPermissionCheck;
        this.cameraID = cameraID;
    }
}
