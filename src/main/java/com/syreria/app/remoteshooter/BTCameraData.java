/*
 * Holds one camera's identity, firmware, lens, Wi-Fi, pairing and service-state values as public
 * fields, and moves them between Android components as a Parcelable. writeToParcel and the private
 * Parcel constructor write and read the same fields in the same order, and that order is what lets
 * a round trip restore each field. CREATOR is the entry the platform uses to reach that
 * constructor. The query methods derive connection, reservation, BLE support and missing-product
 * checks from the stored fields, and toString formats them for logs.
 */
package com.syreria.app.remoteshooter;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class BTCameraData implements Parcelable
{
    public String mSerialNumber;
    public String mCameraLocalName;

    public String mCameraFirmwareVersion;
    public String mLensProductName;
    public String mLensFirmwareVersion;

    public String mSSID;

    public int mSettingResevationAfterShooting;
    public int mPairingSmartDeviceNum;
    public int mConnectedDeviceDisconnectedReason;

    public BTCamera.ServiceState mServiceState;

    public int mCardState;

    public String mCameraProductName;

    public int mBleProtocolVersion;

    public int mAPState;

    public int mTransferState;

    public boolean isNeedRePairing;

    public long identificationNumber;

    public String address;

    public String mPassPhrase;

    public String mMacAddress;

    /**
     * Four service states count as connected, RESERVED and WLAN_LAUNCHING_SEQUENCE among them. Any
     * other state, or a null mServiceState, gives false.
     */
    public boolean isConnected()
    {
        return mServiceState == BTCamera.ServiceState.CONNECTED ||
                mServiceState == BTCamera.ServiceState.READY ||
                mServiceState == BTCamera.ServiceState.RESERVED ||
                mServiceState == BTCamera.ServiceState.WLAN_LAUNCHING_SEQUENCE;
    }

    public boolean isReserved()
    {
        return mServiceState == BTCamera.ServiceState.RESERVED;
    }

    /**
     * A negative protocol version marks a camera without BLE support, so -1 gives false while 0 or
     * 3 give true. A new object holds 0 here and so reports true until the field is set.
     */
    public boolean isBLESupportCamera()
    {
        return mBleProtocolVersion >= 0;
    }

    /**
     * Leaves every field at its Java default: null strings and state, zero numbers and false
     * flags.
     */
    public BTCameraData()
    {

    }

    /**
     * Zero because nothing written to the parcel is a file descriptor.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * The write order here must equal the read order in BTCameraData(Parcel). Adding, removing or
     * moving a field in only one of them shifts every later read onto the wrong value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.mSerialNumber);
        dest.writeString(this.mCameraLocalName);
        dest.writeString(this.mCameraFirmwareVersion);
        dest.writeString(this.mLensProductName);
        dest.writeString(this.mLensFirmwareVersion);
        dest.writeString(this.mSSID);
        dest.writeInt(this.mSettingResevationAfterShooting);
        dest.writeInt(this.mPairingSmartDeviceNum);
        dest.writeInt(this.mConnectedDeviceDisconnectedReason);
        // The enum goes through writeSerializable, so a null state is written and read back as
        // null.
        dest.writeSerializable(this.mServiceState);
        dest.writeInt(this.mCardState);
        dest.writeString(this.mCameraProductName);
        dest.writeInt(this.mBleProtocolVersion);
        dest.writeInt(this.mAPState);
        dest.writeInt(this.mTransferState);
        // The boolean is stored as 1 or 0, and only 1 reads back as true.
        dest.writeInt(this.isNeedRePairing ? 1 : 0);
        dest.writeLong(this.identificationNumber);
        dest.writeString(this.address);
        dest.writeString(this.mPassPhrase);
        dest.writeString(this.mMacAddress);
    }

    /**
     * Reached only through CREATOR.createFromParcel, and each read takes the next value that
     * writeToParcel wrote.
     */
    private BTCameraData(Parcel in)
    {
        this.mSerialNumber = in.readString();
        this.mCameraLocalName = in.readString();
        this.mCameraFirmwareVersion = in.readString();
        this.mLensProductName = in.readString();
        this.mLensFirmwareVersion = in.readString();
        this.mSSID = in.readString();
        this.mSettingResevationAfterShooting = in.readInt();
        this.mPairingSmartDeviceNum = in.readInt();
        this.mConnectedDeviceDisconnectedReason = in.readInt();
        // The cast relies on writeToParcel having put a BTCamera.ServiceState, or null, at this
        // position.
        this.mServiceState = (BTCamera.ServiceState)in.readSerializable();
        this.mCardState = in.readInt();
        this.mCameraProductName = in.readString();
        this.mBleProtocolVersion = in.readInt();
        this.mAPState = in.readInt();
        this.mTransferState = in.readInt();
        this.isNeedRePairing =  in.readInt() == 1;
        this.identificationNumber = in.readLong();
        this.address = in.readString();
        this.mPassPhrase = in.readString();
        this.mMacAddress = in.readString();
    }

    /**
     * The platform looks up this static field by name to rebuild single objects and arrays of this
     * type from a parcel.
     */
    public static final Parcelable.Creator<BTCameraData> CREATOR = new Parcelable.Creator<BTCameraData>() {
        public BTCameraData createFromParcel(Parcel source) {
            return new BTCameraData(source);
        }

        public BTCameraData[] newArray(int size) {
            return new BTCameraData[size];
        }
    };

    /**
     * Builds one log line per field. Empty strings print as (empty) and null ones as (null), so a
     * null mSSID shows as "mSSID : (null)". address is printed unguarded, so null appears as
     * "null". A non-empty mPassPhrase is shown only as [***].
     */
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append(String.format("mCameraProductName     : %s\n", TextUtils.isEmpty(mCameraProductName) ? (mCameraProductName == null ? "(null)" : "(empty)") : mCameraProductName))
                .append(String.format("mCameraLocalName       : %s\n", TextUtils.isEmpty(mCameraLocalName) ? (mCameraLocalName == null ? "(null)" : "(empty)") : mCameraLocalName))
                .append(String.format("mSerialNumber          : %s\n", TextUtils.isEmpty(mSerialNumber) ? (mSerialNumber == null ? "(null)" : "(empty)") : mSerialNumber))
                .append(String.format("mCameraFirmwareVersion : %s\n", TextUtils.isEmpty(mCameraFirmwareVersion) ? (mCameraFirmwareVersion == null ? "(null)" : "(empty)") : mCameraFirmwareVersion))
                .append(String.format("mLensProductName       : %s\n", TextUtils.isEmpty(mLensProductName) ? (mLensProductName == null ? "(null)" : "(empty)") : mLensProductName))
                .append(String.format("mLensFirmwareVersion   : %s\n", TextUtils.isEmpty(mLensFirmwareVersion) ? (mLensFirmwareVersion == null ? "(null)" : "(empty)") : mLensFirmwareVersion))
                .append(String.format("mSSID                  : %s\n", TextUtils.isEmpty(mSSID) ? (mSSID == null ? "(null)" : "(empty)") : mSSID))
                .append(String.format("mBleProtocolVersion    : %s\n", String.valueOf(mBleProtocolVersion)))
                .append(String.format("mAPState               : %s\n", String.valueOf(mAPState)))
                .append(String.format("mTransferState         : %s\n", String.valueOf(mTransferState)))
                .append(String.format("mCardState             : %s\n", String.valueOf(mCardState)))
                .append(String.format("mSettingResevationAfterShooting    : %s\n", String.valueOf(mSettingResevationAfterShooting)))
                .append(String.format("mPairingSmartDeviceNum : %s\n", String.valueOf(mPairingSmartDeviceNum)))
                .append(String.format("mConnectedDeviceDisconnectedReason : %s\n", String.valueOf(mConnectedDeviceDisconnectedReason)))
                .append(String.format("mServiceState          : %s\n", String.valueOf(mServiceState)))
                .append(String.format("identificationNumber   : %d\n", identificationNumber))
                .append(String.format("address                : %s\n", address))
                .append(String.format("mPassPhrase            : %s\n", mPassPhrase != null && !mPassPhrase.isEmpty() ? "[***]" : "(empty)"))
                .append(String.format("isNeedRePairing        : %s\n", isNeedRePairing))
        ;

        return sb.toString();
    }

    /**
     * True when the product name is null, empty, or equal to M_MSG_TOP_NO_SET. That string is
     * resolved through the application context on each call, so the comparison uses whatever the
     * resource gives in the current locale.
     */
    public boolean isNoProductCamera(){
        boolean result = false;

        // TextUtils.isEmpty is checked first, so equals is only reached with a non-null name.
        if (TextUtils.isEmpty(mCameraProductName) ||
            (mCameraProductName.equals(RemoteshooterApplication.getRemoteshooterApplicationContext()
                    .getApplicationContext().getString(R.string.M_MSG_TOP_NO_SET))) )
        {
            result = true;
        }

        return result;
    }
}
