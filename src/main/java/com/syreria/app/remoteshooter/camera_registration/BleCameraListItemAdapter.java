/*
 * Supplies one row per ParingCameraListItem, showing its camera name and, when it is selected, a
 * check mark and a highlighted background.
 */
package com.syreria.app.remoteshooter.camera_registration;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syreria.app.remoteshooter.ParingCameraListItem;
import com.syreria.app.remoteshooter.R;

import java.util.List;

//******************************************
//*  ペアリングの時に、BLEカメラ検索Spinner用 *
//******************************************
public class BleCameraListItemAdapter extends ArrayAdapter {

    private int mResource;
    private List<ParingCameraListItem> mItems;
    private LayoutInflater mInflater;

    public BleCameraListItemAdapter(Context context, int resource, List<ParingCameraListItem> objects) {
        super(context, resource, objects);
        mResource = resource;
        mItems = objects;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            // Recycled views are reused whatever their earlier content, which the steps below
            // overwrite.
            view = mInflater.inflate(mResource, null);
        }

        ParingCameraListItem item = mItems.get(position);

        // リスト名を更新
        TextView dateView = (TextView) view.findViewById(R.id.textCamera);
        dateView.setText(item.getCameraName());

        //選択表示
        ImageView checkImage = (ImageView) view.findViewById(R.id.imageSelect);
        // Check mark and background are reset on every call so a recycled row keeps no earlier
        // selection; only a selected item sets the visible check and the selected colour.
        checkImage.setVisibility(View.INVISIBLE);
        view.setBackgroundColor(getContext().getResources().getColor(R.color.register_camera_item_bg));
        if (item.isSelect()) {
            checkImage.setVisibility(View.VISIBLE);
            view.setBackgroundColor(getContext().getResources().getColor(R.color.register_camera_cell_select_bg));
        }
        return view;
    }
}
