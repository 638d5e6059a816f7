/*
 * Records, per camera name and short serial number, whether the not-paired mention should still be
 * shown. The fields are public, and clone copies them shallowly.
 */
package com.syreria.app.remoteshooter.component.mention;

public class MentionInfo implements Cloneable {

    public String mCameraName;
    public String mShortSerialNumber;
    public boolean mIsNeedShowPairedMention;

    public MentionInfo() {
        mCameraName = "";
        mShortSerialNumber = "";
        // Defaults to true, so a camera with no stored record shows the mention.
        mIsNeedShowPairedMention = true;
    }

    public MentionInfo(String cameraLocalName, String shortSerialNumber, boolean isNeedShowPairedMention) {
        mCameraName = cameraLocalName;
        mShortSerialNumber = shortSerialNumber;
        mIsNeedShowPairedMention = isNeedShowPairedMention;
    }

    @Override
    public MentionInfo clone() {
        // This default instance is returned only if super.clone throws. Otherwise it is replaced
        // by a field-by-field copy that shares the same String objects.
        MentionInfo obj = new MentionInfo();
        try {
            obj = (MentionInfo)super.clone();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return obj;
    }

}
