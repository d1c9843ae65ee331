/*
 * Drives search end to end. The search menu item on MainActivity must start SearchActivity, which
 * is then built from that intent. Submitting "harbour" must list the matching titles and leave out
 * unrelated ones, and a query with no matches must show the empty view and hide the list. Checks
 * are polled because results arrive asynchronously.
 */
package com.cyrelor.reader;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.View;

import com.cyrelor.reader.activities.MainActivity;
import com.graphicindia.reader.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.server();
    }

    @Test
    public void searchShowsTheMatchesOrTheEmptyState() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric records the start instead of launching, so the intent is taken from the
        // shadow and the activity is built by hand.
        shadowOf(main).clickMenuItem(R.id.action_search);
        final Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());

        final SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        final View list = activity.findViewById(android.R.id.list);
        final View empty = activity.findViewById(R.id.empty);
        // The list is already visible before any query; the test waits for that before looking up
        // the SearchView.
        TestSupport.waitFor(() -> list.getVisibility() == View.VISIBLE);
        final SearchView searchView = TestSupport.find(activity.getWindow().getDecorView(), SearchView.class);

        // The second argument submits the query rather than only setting its text.
        searchView.setQuery("harbour", true);
        // Waiting for the trailer title first ensures results for this query are on screen before
        // the other checks run.
        TestSupport.waitFor(() -> TestSupport.texts(list).contains("Deep Harbour Trailer"));
        final List<String> texts = TestSupport.texts(list);
        assertTrue(texts.toString(), texts.contains("Deep Harbour"));
        assertFalse(texts.toString(), texts.contains("Skyline Runner"));

        searchView.setQuery("dragon", true);
        TestSupport.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        // With no matches, the list must not stay visible behind the empty view.
        assertFalse(list.getVisibility() == View.VISIBLE);
    }
}
