/*
 * Shared base for the app's screens. onCreate asks the subclass to lay out its views, installs the
 * toolbar when enabled and shows the up arrow when a parent is reachable. onPostCreate then hands
 * the theme's primary colour to the subclass. The up arrow starts the parent that ParentChecker
 * picks from the subclass's parent class names, and closes this screen.
 */
package net.talnevik.soundtrackofpes2015;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the content, sets up the toolbar and the up arrow.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * color is the toolbar colour, -1 for none; tintColor is the tint for its controls, -1 for the
     * theme's.
     */
    protected abstract void onToolbarSwatchReady(int color, int tintColor);

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the toolbar lookup, since findViewById finds nothing until the content view
        // exists.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        // Null when no toolbar was installed and the theme has no action bar, so the up arrow is
        // then skipped.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The subclass has set up its views by now, so the toolbar colours can reach them.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtil.getColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * Called once the subclass has inflated its items into the menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String parent = ParentChecker.findParent(this);
            if (parent != null) {
                try {
                    // CLEAR_TOP reuses a parent already in the task and drops the screens above
                    // it; finish() removes this screen even when no parent instance was there.
                    startActivity(new Intent(this, Class.forName(parent)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    finish();
                    return true;
                } catch (ClassNotFoundException e) {
                    // A parent name with no matching class falls through to the default handling
                    // below.
                    e.printStackTrace();
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen has a parent to go up to: a class of its parent class names other than
     * itself.
     */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String themeName) {
            return findParent(activity) != null;
        }

        /**
         * Returns the first parent name, made full with the package prefix, that is not this
         * activity's own class; e.g. names {"A", "B"} on an activity of class package.A give
         * package.B. It returns null for an activity outside this hierarchy, for an empty array,
         * or for an array naming only the activity itself.
         */
        static String findParent(Activity activity) {
            if (activity instanceof AndromoActivity) {
                String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
                String prefix = activity.getPackageName() + ".";
                for (String name : names) {
                    if (!(prefix + name).equals(activity.getClass().getName())) {
                        return prefix + name;
                    }
                }
            }
            return null;
        }
    }
}
