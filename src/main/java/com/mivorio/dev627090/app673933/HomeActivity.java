/*
 * Shows a list of screen titles and, when one is tapped, starts the screen whose class name sits
 * at the same position in a second array. The two string arrays are parallel: entry n of the
 * titles labels entry n of the class names.
 */
package com.mivorio.dev627090.app673933;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the playlist screens by title and opens the one tapped.
 */
public class HomeActivity extends ActionBarListDashboardActivity {

    @Override
    protected void setContentView() {
        // Uses the home layout. That layout must hold a ListView with the id android.R.id.list,
        // which onCreate looks up.
        setContentView(R.layout.home);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.home_screen_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped position indexes the class names array, so that array needs at least as many
        // entries as the titles. setClassName resolves the name within this app's package.
        startActivity(new Intent().setClassName(this, getResources().getStringArray(R.array.home_screen_classes)[position]));
    }
}
