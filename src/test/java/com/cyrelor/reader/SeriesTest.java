package com.cyrelor.reader;

import android.content.Intent;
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
    public void seriesFromTheStoreShowsItsWorksAndACoverOpensTheWork() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> TestSupport.textView(main.getWindow().getDecorView(), "The complete run") != null);
        View item = TestSupport.textView(main.getWindow().getDecorView(), "The complete run");
        while (!item.hasOnClickListeners()) {
            item = (View) item.getParent();
        }
        item.performClick();
        final Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SeriesActivity.class.getName(), intent.getComponent().getClassName());

        final SeriesActivity series = Robolectric.buildActivity(SeriesActivity.class, intent).setup().get();
        final View root = series.getWindow().getDecorView();
        TestSupport.waitFor(() -> TestSupport.texts(root).containsAll(Arrays.asList(
                "Issue 1: Rooftops", "Issue 2: Undercity", "Issue 3: The Spire")));
        assertTrue(TestSupport.texts(root).contains("Skyline Runner"));

        View cell = TestSupport.textView(root, "Issue 2: Undercity");
        while (!(cell instanceof SeriesWorkGridView)) {
            cell = (View) cell.getParent();
        }
        cell.performClick();
        final Intent work = shadowOf(series).getNextStartedActivity();
        assertEquals(WorkActivity.class.getName(), work.getComponent().getClassName());
        assertEquals("work_free_2", work.getStringExtra("id"));
    }
}
