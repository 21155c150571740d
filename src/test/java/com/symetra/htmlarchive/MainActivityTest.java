/*
 * Checks that the launcher lists 19 rows, the 17 screen titles in ScreensTest.SCREENS order
 * followed by the two store titles, and that tapping a row starts the matching screen.
 */
package com.symetra.htmlarchive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsEveryScreenAndBothStoreLinksAndOpensAScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.list);
        assertEquals(19, list.getCount());
        for (int i = 0; i < ScreensTest.SCREENS.length; i++) {
            assertEquals(main.getString(ScreensTest.SCREENS[i].title), list.getItemAtPosition(i));
        }
        assertEquals(main.getString(R.string.Market116934_title), list.getItemAtPosition(17));
        assertEquals(main.getString(R.string.Market116977_title), list.getItemAtPosition(18));

        // Position 4 is the fifth entry, Html49895, in both the launcher and ScreensTest.SCREENS.
        shadowOf(list).performItemClick(4);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Html49895.class.getName(), started.getComponent().getClassName());
    }
}
