/*
 * Binds a list of CategoryInfo items to rows that show each category's name in the language given
 * at construction. The name is read from the category's name map with that language string as the
 * key, so the string must match the keys the map is filled with. As in the camera adapter, one
 * flag set through setEnabled enables or disables every row together.
 */
package com.syreria.app.remoteshooter.camera_registration;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.syreria.app.remoteshooter.R;

import java.util.List;

public class CategoryItemListAdapter extends ArrayAdapter {

    private int mResource;
    private List<CategoryInfo> mItems;
    private LayoutInflater mInflater;
    private boolean mIsEnabled;
    private String mLanguage;

    public CategoryItemListAdapter(Context context, int resource, List<CategoryInfo> items, String language) {
        super(context, resource, items);
        mResource = resource;
        mItems = items;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLanguage = language;
        mIsEnabled = true;
    }

    @Override
    public int getCount() {
        // The count comes straight from the list passed in, so it follows that list's current
        // size.
        return mItems.size();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(mResource, null);
        }

        CategoryInfo categoryInfo = mItems.get(position);

        TextView TextView = convertView.findViewById(R.id.textCategory);
        // The lookup uses mLanguage exactly as passed in; SelectCameraActivity, by contrast, falls
        // back to the English entry when its own key is missing.
        TextView.setText(categoryInfo.getName().get(mLanguage));

        return convertView;
    }

    public boolean isEnabled(int position) {
        return mIsEnabled;
    }

    void setEnabled(boolean isEnabled) {
        mIsEnabled = isEnabled;
    }
}
