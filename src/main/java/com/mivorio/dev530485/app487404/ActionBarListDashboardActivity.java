/*
 * Abstract DashboardActivity that subclasses complete by implementing AdapterView's onItemClick
 * callback.
 */
package com.mivorio.dev530485.app487404;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
