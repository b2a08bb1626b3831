/*
 * Taps the dashboard row titled like the website screen and checks that it starts an outside VIEW
 * intent for that screen's URL.
 */
package com.mivorio.dev278432.app416902;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Test
    public void tappingTheWebActionOpensItsUrlOutsideTheApp() {
        MainDashboardActivity activity = AppHost.start(MainDashboardActivity.class, new Intent());
        ListView list = (ListView) activity.findViewById(R.id.list);
        String[] titles = activity.getResources().getStringArray(R.array.dashboard_titles);
        // The row is found by its title, so reordering dashboard_titles does not break the test; a
        // missing title would give position -1.
        int position = java.util.Arrays.asList(titles).indexOf(activity.getString(R.string.Website361840_activity_title));
        list.performItemClick(null, position, position);
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(R.string.Website361840_webview_content), intent.getDataString());
    }
}
