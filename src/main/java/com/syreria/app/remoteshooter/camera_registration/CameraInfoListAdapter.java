/*
 * Binds a list of CameraInfo items to ListView rows that each show the camera image, the product
 * name and a RED support text built from the re_later or re_earlier field. The image comes from
 * CategoryCameraInfoManager's bitmap when it returns one, otherwise from a drawable resource
 * looked up by the same file name. One enabled flag, switched by setEnabled, enables or disables
 * every row at once.
 */
package com.syreria.app.remoteshooter.camera_registration;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.syreria.app.remoteshooter.R;
import com.syreria.app.remoteshooter.common.UIUtils;

import java.util.List;
import java.util.Objects;

public class CameraInfoListAdapter extends ArrayAdapter {

    private Context mContext;
    private int mResource;
    private List<CameraInfo> mItems;
    private LayoutInflater mInflater;
    private boolean mIsEnabled;

    public CameraInfoListAdapter(Context context, int resource, List<CameraInfo> items) {
        super(context, resource, items);
        mContext = context;
        mResource = resource;
        mItems = items;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mIsEnabled = true;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Recycled rows reuse convertView, so every branch below sets the image and the RED text
        // visibility again; otherwise a row would keep the previous camera's picture or text.
        if (convertView == null) {
            convertView = mInflater.inflate(mResource, null);
        }

        CameraInfo cameraInfo = mItems.get(position);

        ImageView imageViewImageCamera = convertView.findViewById(R.id.imageCamera);
        if (cameraInfo.getImageFileName() != null) {
            Bitmap bitmap = CategoryCameraInfoManager.getInstance().getCameraImage(cameraInfo.getImageFileName());
            if (bitmap != null) {
                imageViewImageCamera.setImageBitmap(bitmap);
            } else {
                imageViewImageCamera.setImageResource(UIUtils.convertFileNameToResourceId(mContext, cameraInfo.getImageFileName()));
            }
        } else {
            // Clearing with null matters for recycled rows: a camera without an image file name
            // must not show the picture of the camera last bound to this view.
            imageViewImageCamera.setImageBitmap(null);
        }

        TextView textViewCamera = convertView.findViewById(R.id.textCamera);
        textViewCamera.setText(cameraInfo.getProductName());

        TextView textViewREDSupport = convertView.findViewById(R.id.textFWVersion);
        // re_later takes priority: when both fields are non-empty only the re_later text is shown,
        // with true passed to createREDSupportVerText; re_earlier is used, with false, only when
        // re_later equals the empty string, and the view is hidden with GONE when both do.
        if (!Objects.equals(cameraInfo.getRe_later(), "")) {
            String REDSupportVerText = UIUtils.createREDSupportVerText(mContext, cameraInfo.getRe_later(), true);
            textViewREDSupport.setVisibility(View.VISIBLE);
            textViewREDSupport.setText(REDSupportVerText);
        } else if (!Objects.equals(cameraInfo.getRe_earlier(), "")) {
            String REDSupportVerText = UIUtils.createREDSupportVerText(mContext, cameraInfo.getRe_earlier(), false);
            textViewREDSupport.setVisibility(View.VISIBLE);
            textViewREDSupport.setText(REDSupportVerText);
        } else {
            textViewREDSupport.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Every position returns the same flag, so setEnabled(false) disables the whole list;
     * SelectCameraActivity does this while a screen change is under way and turns it back on in
     * onResume.
     */
    public boolean isEnabled(int position) {
        return mIsEnabled;
    }

    void setEnabled(boolean isEnabled) {
        mIsEnabled = isEnabled;
    }
}
