/*
 * Abstract DashboardActivity base whose subclasses can act as AdapterView item-click listeners.
 */
package com.mivorio.dev278432.app416902;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
