/*
 * Launches MainDashboardActivity through AppHost, prints its text, then works through the titles
 * given in the open property one by one. For each title it finds the entry, taps it, settles the
 * app, and prints the resulting screen or outside intent. A new screen of the app becomes the one
 * the next title is searched on.
 */
package com.mivorio.dev278432.app416902;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start command (see README): runs the launcher under Robolectric, prints what it shows,
 * and with -Dopen="Title" taps that entry and prints the next screen or the intent sent
 * outside the app. The screen is tall, so that whole lists show. Not part of the test suite (its name ends in neither Test nor Tests).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity screen = AppHost.start(MainDashboardActivity.class, new Intent());
        System.out.println(AppHost.describe(screen));
        String open = System.getProperty("open", "");
        // Titles are separated by >, so -Dopen="News > Latest" taps News, then Latest on whatever
        // shows next. With no property, nothing is tapped.
        for (String title : open.isEmpty() ? new String[0] : open.split(">")) {
            View entry = find(screen.getWindow().getDecorView(), title.trim());
            if (entry == null) throw new IllegalArgumentException("No entry titled " + title);
            tap(entry);
            AppHost.settle();
            // Consumes the recorded start, so the next title sees only the starts its own tap
            // causes.
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next == null) {
                // No activity started: the same screen is printed again, showing what the tap
                // changed there.
                System.out.println(AppHost.describe(screen));
            } else if (next.getComponent() != null && next.getComponent().getPackageName().equals(screen.getPackageName())) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // Rebuilt with AppHost.start, which also resets the services, using the captured
                // intent so its extras reach the new screen.
                screen = AppHost.start(type, next);
                System.out.println(AppHost.describe(screen));
            } else {
                System.out.println("-> outside the app: " + next.getAction() + " " + next.getDataString()
                        + (next.getExtras() != null ? " " + next.getExtras() : ""));
            }
        }
    }

    private static View find(View view, String title) {
        // Exact, case-sensitive text match; the first hit in depth-first order wins.
        if (view instanceof TextView && title.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), title);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void tap(View view) {
        // Climbs from the text view. At each level, a parent that is an AbsListView wins and gets
        // an item click at the view's position; otherwise a view with a click listener is clicked.
        // If neither is found before the root, the tap does nothing.
        while (view.getParent() instanceof View) {
            View parent = (View) view.getParent();
            if (parent instanceof AbsListView) {
                AbsListView list = (AbsListView) parent;
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            if (view.hasOnClickListeners()) {
                view.performClick();
                return;
            }
            view = parent;
        }
    }
}
