/*
 * Common base for the app's screens. onCreate runs the subclass's layout hook, gives the toolbar
 * an Up arrow when the screen is a detail screen or has a reachable parent, and posts
 * onDelayedAdLoad so it runs after creation finishes. onPostCreate reads the theme's primary
 * colour and passes it to onToolbarSwatchReady. Up on a non-detail screen is handled here by
 * finding the first parent class that resolves and bringing it to the front; detail screens leave
 * Up to the default handling.
 */
package com.mivorio.dev278432.app416902;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: applies the theme, lets the subclass set its layout through the
 * setContentView() hook, sets up the toolbar with up navigation to the parent screen and hands
 * the toolbar colours and the delayed ad load to the subclass.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every screen refreshes this before its layout is set, so the network checks have a
        // context from the first screen onward.
        NetworkState.setContext(this);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // With no toolbar view, or with it disabled, no support action bar is set, and
        // setToolbarTitle then changes only the window title.
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            // Example: a non-detail screen whose isParentReachable is false shows no Up arrow,
            // even if its parent class names resolve.
            if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
        // Posted to the main thread's queue, so it runs after onCreate and the subclass's own
        // onCreate have returned; a screen that called finish during creation skips the load.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) onDelayedAdLoad();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // colorPrimary is resolved from the screen's theme; getColor gives 0 when the theme sets
        // none, and the array must be recycled after reading.
        TypedArray a = obtainStyledAttributes(new int[]{R.attr.colorPrimary});
        int primary = a.getColor(0, 0);
        a.recycle();
        // Example: a theme with a primary colour passes (primary, WHITE); a theme without one
        // passes (0, 0).
        onToolbarSwatchReady(primary, primary == 0 ? 0 : Color.WHITE);
    }

    /** The subclass sets its layout here; onCreate calls it before the toolbar is looked up. */
    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Class names of the screens that Up leads to, the first that resolves is taken. */
    public abstract String[] getParentClassNamesArray();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Toolbar background and title colours, 0 when the theme gives none. */
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
    }

    /** Runs once the screen is shown; ads are stand-ins that show nothing. */
    public void onDelayedAdLoad() {
    }

    /**
     * Looks up the string resource and goes through the String overload.
     */
    public void setToolbarTitle(int resId) {
        setToolbarTitle(getString(resId));
    }

    public void setToolbarTitle(String title) {
        setTitle(title);
        // The support action bar is null before a toolbar is set or when the toolbar is disabled;
        // the window title is set either way.
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(title);
    }

    /** Lets a screen that inflated its own menu finish the default handling. */
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean show) {
        // Runs the framework's default menu creation for the given menu, then returns show rather
        // than the default's result, so show decides whether the menu is shown.
        super.onCreateOptionsMenu(menu);
        return show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Detail screens and all other items fall through to the default handling.
        if (item.getItemId() == android.R.id.home && !isDetailActivity()) {
            Class<?> parent = ParentChecker.findParent(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP with SINGLE_TOP reuses a running instance of the parent and drops the
                // screens above it instead of starting a new copy; finishing this screen keeps it
                // off the back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        // Also reached when none of the parent class names resolves.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a parent screen of the activity can be reached, that is whether one of its
     * parent class names resolves to a class of the app.
     */
    public static class ParentChecker {
        /**
         * style is not read; a context that is not a MivorioActivity is never reachable.
         */
        public boolean isReachable(Context context, String style) {
            return context instanceof MivorioActivity && findParent((MivorioActivity) context) != null;
        }

        static Class<?> findParent(MivorioActivity activity) {
            // Names are tried in array order and the first that loads is returned, even if later
            // ones exist too; an empty array, or no name that loads, gives null.
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // try the next one
                }
            }
            return null;
        }
    }
}
