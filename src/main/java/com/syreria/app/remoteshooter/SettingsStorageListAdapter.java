/*
 * Binds each SettingsStorageListItem to a row view: the item's drawable goes into the image view,
 * its name into the name text, and its byte count into a capacity label. The constructor keeps the
 * same list and layout resource it gives ArrayAdapter, so getView reads rows by position from that
 * list.
 */
package com.syreria.app.remoteshooter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class SettingsStorageListAdapter extends ArrayAdapter {

    private LayoutInflater mInflater;
    private List<SettingsStorageListItem> mItems;
    private int mResource;

    public SettingsStorageListAdapter(Context context, int textViewResourceId, List<SettingsStorageListItem> settingsStorageListItemList) {
        super(context, textViewResourceId, settingsStorageListItemList);
        this.mResource = textViewResourceId;
        this.mItems = settingsStorageListItemList;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // A recycled row is reused as is; only when none is offered is the layout inflated, with
        // no parent, so it is not attached here.
        View view2 = view;
        if (view2 == null) {
            view2 = this.mInflater.inflate(this.mResource, (ViewGroup) null);
        }
        SettingsStorageListItem settingsStorageListItem = this.mItems.get(position);
        ((ImageView) view2.findViewById(R.id.imageViewStorageBody)).setImageDrawable(settingsStorageListItem.getCurrentChecked());
        ((TextView) view2.findViewById(R.id.textViewStorageName)).setText(settingsStorageListItem.getStorageName());
        TextView textView = (TextView) view2.findViewById(R.id.textViewStorageSize);
        long storageSize = settingsStorageListItem.getStorageSize();
        // Size is shown in GiB with one decimal place
        String format = String.format("%.1f", new Object[]{Double.valueOf(storageSize > 0 ? storageSize / 1073741824.0d : 0.0d)});
        textView.setText("(" + getContext().getString(R.string.STRAGE_CAPACITY) + " " + format + "GB)");
        return view2;
    }
}
