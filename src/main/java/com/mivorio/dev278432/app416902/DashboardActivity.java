/*
 * Top-level screen that reads section titles and target class names from two resource arrays and
 * opens the one at a given position; it reports itself as a non-detail screen with no reachable
 * parent.
 */
package com.mivorio.dev278432.app416902;

import android.content.Intent;

/**
 * The top-level screen (activity 000): it lists the app's sections by title, from the arrays
 * dashboard_titles and dashboard_classes, and opens them. It has no parent.
 */
public abstract class DashboardActivity extends MivorioActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard_main);
    }

    protected String[] getEntryTitles() {
        return getResources().getStringArray(R.array.dashboard_titles);
    }

    /** Opens the section at position: an activity is started, the web action is run. */
    protected void openEntry(int position) {
        // dashboard_classes must list its entries in the same order as dashboard_titles, since one
        // position indexes both; a shorter array throws ArrayIndexOutOfBoundsException.
        String name = getResources().getStringArray(R.array.dashboard_classes)[position];
        // The Website361840 entry is matched by class name and is run through runIntent on a new
        // instance instead of being started as an activity.
        if (name.equals(Website361840.class.getName())) {
            new Website361840().runIntent(this);
        } else {
            // Any other name is started as an activity in this app's own package.
            startActivity(new Intent().setClassName(this, name));
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // An empty array, not null: the dashboard has no parent classes.
        return new String[0];
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
