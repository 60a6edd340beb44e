/*
 * Shows the app's launcher list of podcast titles and maps a tapped row to its list screen. It
 * builds the screen class name from the row's position, so the order of TITLES must match the
 * numbering of the screen classes.
 */
package com.mivorio.dev245803.app672575;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import java.util.Locale;

/** The launcher: lists the ten podcasts and opens the chosen one's list screen. */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Index i must be the title of screen class number i + 1; screenClassName depends on that
     * order.
     */
    static final int[] TITLES = {
            R.string.Podcast26301_activity_title, R.string.Podcast26302_activity_title,
            R.string.Podcast26303_activity_title, R.string.Podcast26304_activity_title,
            R.string.Podcast26305_activity_title, R.string.Podcast26306_activity_title,
            R.string.Podcast26307_activity_title, R.string.Podcast26308_activity_title,
            R.string.Podcast26309_activity_title, R.string.Podcast26310_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            // Resolves the resource ids to text so the plain ArrayAdapter can show them.
            titles[i] = getString(TITLES[i]);
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Calls setClassName with this context, which sets the app's own package as the target
        // package.
        startActivity(new Intent().setClassName(this, screenClassName(this, position)));
    }

    /** Class name of the list screen at {@code position} of the list. */
    static String screenClassName(Context context, int position) {
        // Pads the one-based position to two digits. Position 0 gives "<package>.Podcast26301" and
        // position 9 gives "<package>.Podcast26310".
        return String.format(Locale.US, "%s.Podcast263%02d", context.getPackageName(), position + 1);
    }
}
