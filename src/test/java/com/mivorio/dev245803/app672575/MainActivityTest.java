/*
 * Starts the launcher screen under Robolectric and checks that its list holds ten podcast titles
 * in order, with the first and last matched against string resources, and that tapping a row
 * starts that podcast's screen.
 */
package com.mivorio.dev245803.app672575;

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
    public void listsTheTenPodcastsAndOpensTheTappedOne() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list);
        assertEquals(10, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.Podcast26301_activity_title), list.getAdapter().getItem(0));
        assertEquals(activity.getString(R.string.Podcast26310_activity_title), list.getAdapter().getItem(9));

        // Position 6 is the seventh row, so counting up from 26301 it must start Podcast26307.
        shadowOf(list).performItemClick(6);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.mivorio.dev245803.app672575.Podcast26307", next.getComponent().getClassName());
    }
}
