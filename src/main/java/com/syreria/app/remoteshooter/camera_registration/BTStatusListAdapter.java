/*
 * Lists registered cameras and adds one extra last cell, drawn from a different layout, for
 * registering a new camera; getCount reports the list size plus one. getView tells the two cell
 * kinds apart by whether a recycled view contains categoryRootLayout, inflating afresh on a
 * mismatch. It then fills either the fixed new-camera cell or a camera row from its
 * BTStatusListItem. The edit flag switches rows between delete and arrow icons and restyles the
 * last cell; isEnabled gives the same answer for every position, false until setEnabled(true).
 */
package com.syreria.app.remoteshooter.camera_registration;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syreria.app.remoteshooter.BTStatusListItem;
import com.syreria.app.remoteshooter.FontFitTextView;
import com.syreria.app.remoteshooter.R;

import java.util.List;

// カメラ登録リストのAdapter
public class BTStatusListAdapter extends ArrayAdapter {

    // 変数
    private int mResource;
    /**
     * The caller's list, read directly on every getCount and getView call.
     */
    private List<BTStatusListItem> mItems;
    private LayoutInflater mInflater;

    private boolean mIsEnabled;
    private boolean mIsEdited;

    public BTStatusListAdapter(Context context, int resource, List<BTStatusListItem> objects, boolean isEditted) {
        super(context, resource, objects);
        mResource = resource;
        mItems = objects;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mIsEdited = isEditted;
    }

    @Override
    public int getCount() {

        // The extra position is the new-camera cell, so an empty list still shows that one cell.
        return mItems.size() + 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // 再利用Viewのレイアウトが位置に合わない場合は作り直す
        if (view != null) {
            // The last cell needs the category layout, whose view contains categoryRootLayout, and
            // camera rows must not have it; a recycled view of the wrong kind is discarded.
            if (isCellUseNoProductCamera(position)) {
                if (view.findViewById(R.id.categoryRootLayout) == null) {
                    view = null;
                }
            } else {
                if (view.findViewById(R.id.categoryRootLayout) != null) {
                    view = null;
                }
            }
        }

        if (view == null) {
            if (isCellUseNoProductCamera(position)) {
                view = mInflater.inflate(R.layout.item_select_category, null);
            } else {
                view = mInflater.inflate(mResource, null);
            }
        }

        //カメラ新規登録cell作成
        if (isCellUseNoProductCamera(position)) {
            FontFitTextView textView = (FontFitTextView) view.findViewById(R.id.textCategory);
            textView.setText(getContext().getResources().getString(R.string.M_NAME_START_NOT_SET));

            ImageView assetsImage = (ImageView) view.findViewById(R.id.imageArrow);

            // In edit mode the label is darker and the arrow half transparent; otherwise the label
            // is grey and the arrow opaque.
            if (mIsEdited) {
                textView.setTextColor(Color.parseColor("#333333"));
                assetsImage.setAlpha(0.5f);
            } else {
                textView.setTextColor(Color.parseColor("#B2B2B2"));
                assetsImage.setAlpha(1.0f);
            }
            return view;
        }

        BTStatusListItem item = mItems.get(position);

        // Delete状態を更新
        ImageView deleteImage = (ImageView) view.findViewById(R.id.imageDelete);
        ImageView arrowImage = (ImageView) view.findViewById(R.id.imageArrow);

        if (mIsEdited) {
            deleteImage.setVisibility(View.VISIBLE);
            arrowImage.setVisibility(View.GONE);
        } else {
            deleteImage.setVisibility(View.GONE);
            arrowImage.setVisibility(View.VISIBLE);
        }

        //　カメラ画像を更新
        ImageView imageView = (ImageView) view.findViewById(R.id.imageCamera);
        // Image source priority: a bitmap, else a nonzero resource id, else cleared so a recycled
        // view shows no old picture.
        if (item.getBitmap() != null) {
            imageView.setImageBitmap(item.getBitmap());
        } else if (item.getmCameraImageResourceId() != 0) {
            imageView.setImageResource(item.getmCameraImageResourceId());
        } else {
            imageView.setImageBitmap(null);
        }

        //カレント表示
        ImageView currentImage = (ImageView) view.findViewById(R.id.imageCurrent);
        // Reset before the check so a recycled row never keeps a stale current marker.
        currentImage.setVisibility(View.INVISIBLE);
        if (item.ismIsCurrent()) {
            currentImage.setVisibility(View.VISIBLE);
        }

        // カメラ名を更新
        TextView conectnameView = (TextView) view.findViewById(R.id.textCamera);
        conectnameView.setText(item.getmProductName());

        // SSIDを更新
        TextView ssidView = (TextView) view.findViewById(R.id.textCameraSsid);
        ssidView.setText(item.getmSsid());

        // Bluetooth接続状態を更新
        ImageView bluetoothImage = (ImageView) view.findViewById(R.id.imageBluetooth);
        ImageView bluetoothDisabledImage = (ImageView) view.findViewById(R.id.imageBluetoothDisabled);
        ImageView noteImage = (ImageView) view.findViewById(R.id.imageNote);

        // All three icons are hidden first; a camera without Bluetooth shows none, and a noted one
        // shows only the note icon, overriding the connected or disconnected icon.
        noteImage.setVisibility(View.INVISIBLE);
        bluetoothImage.setVisibility(View.INVISIBLE);
        bluetoothDisabledImage.setVisibility(View.INVISIBLE);

        if (item.ismHasBluetooth()) {
            if (item.ismIsConnected()) {
                bluetoothImage.setVisibility(View.VISIBLE);
            } else {
                bluetoothDisabledImage.setVisibility(View.VISIBLE);
            }

            if (item.ismIsNote()) {
                noteImage.setVisibility(View.VISIBLE);
                bluetoothImage.setVisibility(View.INVISIBLE);
                bluetoothDisabledImage.setVisibility(View.INVISIBLE);
            }
        }

        return view;
    }

    // 編集モードの変更
    public void setEditMode(boolean is_edit) {
        // Only stores the flag; rows change on their next getView.
        mIsEdited = is_edit;
    }

    @Override
    public boolean isEnabled(int position) {
        // Ignores position, so all cells, including the new-camera one, are enabled or disabled
        // together.
        return mIsEnabled;
    }

    void setEnabled(boolean is_enable) {
        mIsEnabled = is_enable;
    }

    public boolean isCellUseNoProductCamera(int index) {
        // True only for the position after the last camera.
        return index == getCount() - 1;
    }

}
