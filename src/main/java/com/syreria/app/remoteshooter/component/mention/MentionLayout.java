/*
 * Inflates a banner that shows one status message at a time, chosen by MentionMode, with an arrow
 * and a close button whose visibility also depends on the mode. setMentionViewMode is the entry
 * point: it skips repeated calls, picks the text and visibilities for the mode, then stores the
 * camera serial and name for the next comparison. Taps on the text and the close button go to the
 * MentionLayoutDelegate. Closing a not-paired mention saves a MentionInfo with its show flag set
 * to false through PhotoGateUtil, and later not-paired calls read that record back through
 * getMentionInfo.
 */
package com.syreria.app.remoteshooter.component.mention;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syreria.app.remoteshooter.PhotoGateUtil;
import com.syreria.app.remoteshooter.R;
import com.syreria.app.remoteshooter.common.UIUtils;

public class MentionLayout extends RelativeLayout {

    public enum MentionMode {
        MODE_MENTION_HIDE,
        MODE_MENTION_BLUETOOTH_OFF,
        MODE_MENTION_NOT_PAIRED,
        MODE_RECEIVE_NOTIFY_RESERVED_PHOTO_RECEIVE,
        MODE_RECEIVE_NOTIFY_RESERVED_PHOTO_RECEIVE_OTHER_CAMERA,
        MODE_MENTION_LOCATION_SERVICE_OFF,
        MODE_MENTION_NONE,
    }

    public interface MentionLayoutDelegate {
        public void metionViewPushed();
        public void metionViewClose();
    }

    private MentionLayoutDelegate mDelegate;
    /**
     * Starts as MODE_MENTION_HIDE and is compared with each new mode to detect repeated calls.
     */
    MentionMode mMentionMode;
    /**
     * Starts as an empty string rather than null, so the compareTo calls in setMentionViewMode
     * always have a non-null receiver.
     */
    String mShortSerialNumber;
    String mCameraLocalName;

    public MentionLayout(Context context)
    {
        super(context);
        // loadLayout must run before init, because init looks up mentionText and mentionClose in
        // the inflated views.
        loadLayout(context);
        init();
    }

    public MentionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadLayout(context);
        init();
    }

    public MentionLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadLayout(context);
        init();
    }

    private void loadLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_mention, this);
    }

    private void init() {
        mMentionMode = MentionMode.MODE_MENTION_HIDE;
        mShortSerialNumber = "";
        mCameraLocalName = "";

        // set mention text view click listener
        this.findViewById(R.id.mentionText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prevent double click
                UIUtils.preventDoubleClick(v);

                // mDelegate is used without a null check, so setDelegat must be called before the
                // user can tap.
                mDelegate.metionViewPushed();
            }
        });

        // set close button click listener
        this.findViewById(R.id.mentionClose).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prevent double click
                UIUtils.preventDoubleClick(v);

                // Only not-paired mode records the dismissal. It uses the camera name and serial
                // stored by the last setMentionViewMode call.
                if (mMentionMode == MentionMode.MODE_MENTION_NOT_PAIRED) {
                    MentionInfo info = new MentionInfo(mCameraLocalName, mShortSerialNumber, false);
                    PhotoGateUtil.updateMentionInfo(info);
                }
                mDelegate.metionViewClose();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public MentionMode getMentionViewMode() {
        return mMentionMode;
    }

    public void setMentionViewMode(MentionMode mode, String shortSerialNumber, String cameraLocalName) {
        PhotoGateUtil.writeLogBuildTypeDebug(String.format("----> setMentionViewMode(mode = %s, shortSerialNumber = %s, cameraLocalName = %s)",
                mode.toString(), shortSerialNumber, cameraLocalName));

        // Returns early when the mode repeats and either the serial is the same or the mode is not
        // one of the two reserved-photo modes. For example, two BLUETOOTH_OFF calls with serials
        // "A" then "B" return here. Two RESERVED_PHOTO_RECEIVE calls with "A" then "B" go on and
        // rebuild the text with the new camera name.
        if (mMentionMode == mode && ((mShortSerialNumber.compareTo(shortSerialNumber) == 0) ||
                (MentionMode.MODE_RECEIVE_NOTIFY_RESERVED_PHOTO_RECEIVE != mode &&
                        MentionMode.MODE_RECEIVE_NOTIFY_RESERVED_PHOTO_RECEIVE_OTHER_CAMERA != mode))) {
            PhotoGateUtil.writeLogBuildTypeDebug("<---- setMentionViewMode Finish. Same MentionMode");
            return;
        }

        mMentionMode = mode;
        int visibility = View.VISIBLE;
        int mentionClockVisible = View.GONE;
        int closeBtnVisible = View.INVISIBLE;
        String mentionText = null;
        // Checks the new serial but the stored name from the previous call.
        boolean isEmpty = TextUtils.isEmpty(shortSerialNumber) || TextUtils.isEmpty(mCameraLocalName);
        switch (mode) {
            case MODE_MENTION_BLUETOOTH_OFF:
                // Hidden when the same camera is already shown
                if (!isEmpty && mCameraLocalName.compareTo(cameraLocalName) == 0 && mShortSerialNumber.compareTo(shortSerialNumber) == 0) {
                    visibility = View.GONE;
                    mentionClockVisible = View.INVISIBLE;
                }
                else {
                    mentionText = this.getContext().getString(R.string.M_NAME_WINDOW_BTOFF);
                    mentionClockVisible = View.INVISIBLE;
                    closeBtnVisible = View.VISIBLE;
                }
                break;
            case MODE_MENTION_NOT_PAIRED:
            {
                // The stored record for this camera decides. With no record, a new one with the
                // flag set to true is shown and saved, so a first encounter is recorded.
                MentionInfo info = PhotoGateUtil.getMentionInfo(cameraLocalName, shortSerialNumber);
                if (info == null) {
                    info = new MentionInfo(cameraLocalName, shortSerialNumber, true);
                }
                if (info.mIsNeedShowPairedMention) {
                    mentionText = this.getContext().getString(R.string.M_WARN_TOP_NOPAIRLING);
                    PhotoGateUtil.updateMentionInfo(info);
                    closeBtnVisible = View.VISIBLE;
                    mentionClockVisible = View.VISIBLE;
                }
                else {
                    visibility = View.GONE;
                    mentionClockVisible = View.INVISIBLE;
                    closeBtnVisible = View.INVISIBLE;
                }
            }
                break;
            case MODE_RECEIVE_NOTIFY_RESERVED_PHOTO_RECEIVE:
                // 同じカメラから写真を受信
                mentionText = this.getContext().getString(R.string.M_MSG_WINDOW_ORDER_TRANSFER_ON);
                // Each "%s" in the string resource is replaced with the camera name.
                mentionText = mentionText.replaceAll("%s", cameraLocalName);
                mentionClockVisible = View.INVISIBLE;
                closeBtnVisible = View.VISIBLE;
                break;
            case MODE_RECEIVE_NOTIFY_RESERVED_PHOTO_RECEIVE_OTHER_CAMERA:
                // 他カメラから写真を受信
                mentionText = this.getContext().getString(R.string.M_MSG_WINDOW_ORDER_CHANGECAMERA);
                mentionText = mentionText.replaceAll("%s", cameraLocalName);
                mentionClockVisible = View.INVISIBLE;
                closeBtnVisible = View.VISIBLE;
                break;
            case MODE_MENTION_LOCATION_SERVICE_OFF:
                mentionText = getContext().getString(R.string.M_MSG_CONNECT_GPSON);
                // GONE here, unlike INVISIBLE in the other modes, so the close button takes no
                // space. The arrow keeps its default of GONE.
                closeBtnVisible = View.GONE;
                break;
            // MODE_MENTION_HIDE and MODE_MENTION_NONE end up here and hide the banner.
            default:
                visibility = View.GONE;
                mentionClockVisible = View.INVISIBLE;
                break;
        }
        this.setVisibility(visibility);
        this.findViewById(R.id.mentionArrow).setVisibility(mentionClockVisible);
        this.findViewById(R.id.mentionClose).setVisibility(closeBtnVisible);
        // A null text leaves the TextView's previous text in place for the hidden cases.
        if (mentionText != null) {
            ((TextView) this.findViewById(R.id.mentionText)).setText(mentionText);
        }

        // Stored only after the switch, so the comparisons above still see the previous camera.
        mShortSerialNumber = shortSerialNumber;
        mCameraLocalName = cameraLocalName;
        PhotoGateUtil.writeLogBuildTypeDebug("<---- setMentionViewMode Finish. Same MentionMode");
    }

    public String getCameraShortSerialNumber() {
        return mShortSerialNumber;
    }

    public void setDelegat(MentionLayoutDelegate delegate) {
        mDelegate = delegate;
    }
}
