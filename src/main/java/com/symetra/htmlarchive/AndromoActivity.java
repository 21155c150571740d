package com.symetra.htmlarchive;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * The base of every screen: lays out the screen, sets up its toolbar and handles Up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Runs in onCreate before the toolbar lookup, so the layout must hold R.id.toolbar whenever
     * isToolbarEnabled is true.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /**
     * Up starts only the first name, so the array must not be empty on a non-detail screen that
     * shows Up.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (getHandleCustomWindowColor()) {
            getWindow().getDecorView().setBackgroundColor(ThemeHelper.getWindowColor(this));
        }
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        // A detail screen goes back to the screen below it; any other starts its parent.
        if (!isDetailActivity()) {
            Intent parent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            // CLEAR_TOP reuses a parent already in the back stack and drops the screens above it,
            // instead of stacking a new copy.
            startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        // Both paths finish this screen, so a detail screen returns to whatever started it.
        finish();
        return true;
    }

    /**
     * Tells whether a screen's parent is an activity this app declares, so Up can reach it. The
     * answer is kept per key.
     */
    public static class ParentChecker {
        /**
         * Keyed by the caller's key, not by activity: the first answer for a key is kept for the
         * checker's life.
         */
        private final Map<String, Boolean> answers = new HashMap<String, Boolean>();

        public boolean isReachable(AndromoActivity activity, String key) {
            Boolean reachable = answers.get(key);
            if (reachable == null) {
                // An empty parent list gives false.
                reachable = false;
                for (String name : activity.getParentClassNamesArray()) {
                    try {
                        // getActivityInfo throws NameNotFoundException for a class the manifest
                        // does not declare; the first declared name ends the search.
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                        reachable = true;
                        break;
                    } catch (PackageManager.NameNotFoundException e) {
                        // not declared: try the next one
                    }
                }
                answers.put(key, reachable);
            }
            return reachable;
        }
    }
}
