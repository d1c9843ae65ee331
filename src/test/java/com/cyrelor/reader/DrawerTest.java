/*
 * Checks the drawer's routing: each drawer entry starts the expected activity, and the version
 * footer shows the About fragment. The first part uses a WorkActivity opened from a deep-link VIEW
 * intent, so no store screen exists before it. Started activities are read from the Robolectric
 * shadow's queue, so each assertion consumes the intent started by the click just before it.
 */
package com.cyrelor.reader;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.cyrelor.base.AboutFragment;
import com.cyrelor.reader.activities.MainActivity;
import com.graphicindia.reader.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.server();
    }

    @Test
    public void drawerItemsOpenTheirScreensAndTheFooterOpensAbout() throws Exception {
        // A screen reached by a deep link, with no store before it: Store opens the root store.
        final WorkActivity work = Robolectric.buildActivity(WorkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("graphicindia://work/w-work-b"))).setup().get();
        TestSupport.click(work.getWindow().getDecorView(), work.getString(R.string.drawer_store));
        // getNextStartedActivity takes the next recorded intent, so the store intent must be the
        // first one this click starts; its "root" extra names the root collection.
        assertEquals("root", shadowOf(work).getNextStartedActivity().getStringExtra("id"));

        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View root = activity.getWindow().getDecorView();

        TestSupport.click(root, activity.getString(R.string.drawer_my_books));
        assertEquals(MyBooksActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        TestSupport.click(root, activity.getString(R.string.drawer_settings));
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        TestSupport.click(root, activity.getString(R.string.drawer_store));
        final Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(CollectionActivity.class.getName(), store.getComponent().getClassName());
        // The store entry on the main screen passes the same "root" id as the deep-linked screen.
        assertEquals("root", store.getStringExtra("id"));

        ((View) activity.findViewById(R.id.version_id).getParent()).performClick();
        // The click above goes to the parent of version_id, the row that holds the listener. The
        // fragment transaction it starts is run here so that the tag lookup finds AboutFragment at
        // once.
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(activity.getFragmentManager().findFragmentByTag("about_fragment_tag") instanceof AboutFragment);
    }
}
