/*
 * Shows connection history entries in a list, one two-line row per entry: the entry's date goes in
 * the first line and its reserved field in the second.
 */
package com.syreria.app.remoteshooter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter for the connection history rows of BTConnectHistoryDB; each row shows the date over
 * the message.
 */
public class BTHistoryListAdapter extends ArrayAdapter<BTConnectHistoryDB.BTConnectHistoryInfo> {

    private LayoutInflater mInflater;

    public BTHistoryListAdapter(Context context, List<BTConnectHistoryDB.BTConnectHistoryInfo> historyList) {
        super(context, android.R.layout.simple_list_item_2, historyList);
        // The inflater is kept so getView does not have to look it up for every row.
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // Rows the list scrolls off are passed back in and reused; a new row is inflated only when
        // none is given. attachToRoot is false because the list adds the row itself.
        if (view == null) {
            view = mInflater.inflate(android.R.layout.simple_list_item_2, viewGroup, false);
        }
        BTConnectHistoryDB.BTConnectHistoryInfo info = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(info.date);
        ((TextView) view.findViewById(android.R.id.text2)).setText(info.reserved);
        return view;
    }
}
