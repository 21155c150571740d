/*
 * Launcher screen that fills a list with one title per entry of TITLES and starts whatever row is
 * tapped. The first SCREENS.length rows start the archive activity at the same index, and the two
 * rows after them run the two store links. SCREENS and TITLES run in parallel by index for those
 * first rows. A screen added to one array must go into the other at the same position, and the
 * store titles must stay last in TITLES, in the order the click branches expect.
 */
package com.symetra.htmlarchive;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the archive screens and the store links.
 */
public class MainActivity extends AndromoActivity {

    /**
     * Seventeen archive activities in list order; a tapped row at position i below this length
     * starts SCREENS[i].
     */
    private static final Class<?>[] SCREENS = {
            Html49738.class,
            Html49892.class,
            Html49893.class,
            Html49894.class,
            Html49895.class,
            Html49896.class,
            Html49897.class,
            Html49898.class,
            Html49899.class,
            Html49900.class,
            Html49901.class,
            Html49902.class,
            Html49903.class,
            Html49905.class,
            Html49906.class,
            Html49907.class,
            Html49908.class
    };

    /**
     * Nineteen string ids: the seventeen screen titles in SCREENS order, then the two store
     * entries, which the click handler finds at positions 17 and 18.
     */
    private static final int[] TITLES = {
            R.string.Html49738_activity_title,
            R.string.Html49892_activity_title,
            R.string.Html49893_activity_title,
            R.string.Html49894_activity_title,
            R.string.Html49895_activity_title,
            R.string.Html49896_activity_title,
            R.string.Html49897_activity_title,
            R.string.Html49898_activity_title,
            R.string.Html49899_activity_title,
            R.string.Html49900_activity_title,
            R.string.Html49901_activity_title,
            R.string.Html49902_activity_title,
            R.string.Html49903_activity_title,
            R.string.Html49905_activity_title,
            R.string.Html49906_activity_title,
            R.string.Html49907_activity_title,
            R.string.Html49908_activity_title,
            R.string.Market116934_title,
            R.string.Market116977_title
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Titles are resolved to strings once here, and the adapter shows them in TITLES order, so
        // a row's position equals its TITLES index.
        String[] entries = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            entries[i] = getString(TITLES[i]);
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For example, position 4 starts Html49895, position 17 (equal to SCREENS.length)
                // runs the first store link, and any later position, which can only be 18, runs
                // the second.
                if (position < SCREENS.length) {
                    startActivity(new Intent(MainActivity.this, SCREENS[position]));
                } else if (position == SCREENS.length) {
                    new Market116934().runIntent(MainActivity.this);
                } else {
                    new Market116977().runIntent(MainActivity.this);
                }
            }
        });
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The launcher is the top screen, so the base class leaves Up off its toolbar.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // False keeps the base class from painting the decor view with the theme's window colour.
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // The label the base class's analytics hook asks for on this screen.
        return "Main Menu";
    }
}
