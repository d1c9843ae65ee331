package com.cyrelor.reader;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.cyrelor.reader.activities.MainActivity;
import com.cyrelor.reader.views.SeriesWorkGridView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SeriesTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.server();
    }

    @Test
    public void seriesFromTheStoreDrawerShowsItsWorksAndACoverOpensTheWork() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the config's extra drawer item for the series, in the store's drawer panel
        final View panel = TestSupport.find(main.getWindow().getDecorView(), DrawerLayout.class).getChildAt(1);
        TestSupport.waitFor(() -> TestSupport.tap(panel, "Skyline Runner"));
        final Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SeriesActivity.class.getName(), intent.getComponent().getClassName());

        final SeriesActivity series = Robolectric.buildActivity(SeriesActivity.class, intent).setup().get();
        final View root = series.getWindow().getDecorView();
        TestSupport.waitFor(() -> TestSupport.texts(root).containsAll(Arrays.asList(
                "Issue 1: Rooftops", "Issue 2: Undercity", "Issue 3: The Spire")));
        assertTrue(TestSupport.texts(root).contains("Skyline Runner"));

        // the cover has no listener of its own: a tap on it is the cell's
        View cover = TestSupport.textView(root, "Issue 2: Undercity");
        while (!(cover instanceof SeriesWorkGridView)) {
            cover = (View) cover.getParent();
        }
        cover = cover.findViewById(com.graphicindia.reader.R.id.cover);
        while (!cover.hasOnClickListeners()) {
            cover = (View) cover.getParent();
        }
        cover.performClick();
        final Intent work = shadowOf(series).getNextStartedActivity();
        assertEquals(WorkActivity.class.getName(), work.getComponent().getClassName());
        assertEquals("w-work-b", work.getStringExtra("id"));
    }
}
