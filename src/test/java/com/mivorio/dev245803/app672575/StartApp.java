/*
 * Starts MainActivity under Robolectric and prints the toolbar's title between "==" marks, then
 * each entry of the launcher's list.
 */
package com.mivorio.dev245803.app672575;

import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's start command: runs the launcher under Robolectric and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle() + " ==");
        ListView list = (ListView) activity.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are numbered from 1, so position 0 prints as "1. " followed by the adapter
            // item's text.
            System.out.println((i + 1) + ". " + list.getAdapter().getItem(i));
        }
    }
}
