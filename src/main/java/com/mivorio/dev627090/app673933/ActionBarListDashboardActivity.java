/*
 * Abstract DashboardActivity base; concrete subclasses must implement onItemClick for adapter
 * views.
 */
package com.mivorio.dev627090.app673933;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
