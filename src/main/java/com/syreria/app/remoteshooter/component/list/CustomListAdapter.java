/*
 * Feeds a list of CustomListInfo rows to a list view, building a CustomListCellView for each one.
 * setListInfos must be called before the list asks for a count, because every override reads
 * mListInfos directly. getView creates a fresh cell on every call without reusing convertView,
 * then copies each field that is set onto it. isEnabled returns false for every position, so the
 * list treats no row as clickable.
 */
package com.syreria.app.remoteshooter.component.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class CustomListAdapter extends BaseAdapter {
    private Context mContext;
    private List<CustomListInfo> mListInfos;
    /**
     * Zero means no fixed width; the cell then takes its width from the parent's measure spec.
     */
    private int mCellWidth = 0;


    public CustomListAdapter(Context context) {
        super();
        mContext = context;
    }

    public void setListInfos(List<CustomListInfo> listInfos) {
        mListInfos = listInfos;
    }

    @Override
    public int getCount() {
        return mListInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return mListInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id field is an Integer that is unboxed here, so every row needs a non-null id.
        return mListInfos.get(position).id;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    public void setCellWidth(int arg) {
        mCellWidth = arg;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        CustomListCellView view = new CustomListCellView(mContext);

        CustomListInfo listInfo = mListInfos.get(position);

        if (mCellWidth != 0) {
            view.setCellWidth(mCellWidth);
        }

        // When both textId and text are set, setText runs second and its string replaces the
        // resource text.
        if (listInfo.textId != null) {
            view.setTextId(listInfo.textId);
        }

        if (listInfo.text != null) {
            view.setText(listInfo.text);
        }

        if (listInfo.iconImageId != null) {
            view.setIconImageId(listInfo.iconImageId);
        }

        if (listInfo.showCheck) {
            view.setShowCheck();
        }

        if (listInfo.showArrow) {
            view.setShowArrow();
        }

        // In the cell, this gap is added only when the row shows no arrow.
        if (position != mListInfos.size() - 1) {
            // Every cell except the last one
            view.setShowBottomMergin();
        }
        
        return view;
    }
}
