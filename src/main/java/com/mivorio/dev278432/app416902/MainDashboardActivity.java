/*
 * Dashboard screen that lists the entry titles in a plain one-line list and opens the tapped entry
 * by its position.
 */
package com.mivorio.dev278432.app416902;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: the dashboard shown as a list, a tap opens the entry.
 */
public class MainDashboardActivity extends ActionBarListDashboardActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        ListView list = (ListView) findViewById(R.id.list);
        // Row positions follow the order of getEntryTitles, so openEntry must use its index in
        // that same order.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getEntryTitles()));
        // The activity itself serves as the list's click listener.
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        openEntry(position);
    }
}
