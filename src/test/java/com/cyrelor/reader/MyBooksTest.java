package com.cyrelor.reader;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.cyrelor.base.net.models.Category;
import com.cyrelor.base.net.models.Collection;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.userdata.ReaderPrefs;
import com.cyrelor.reader.views.GroupingItemView;
import com.graphicindia.reader.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyBooksTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.server();
    }

    private static GroupingItemView findItem(View view) {
        if (view instanceof GroupingItemView) {
            return (GroupingItemView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                GroupingItemView found = findItem(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void deviceTabShowsADownloadedWorkAndOpensTheReader() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // A finished download: the work's directory with its work.json, as ScriptProvider keeps it.
        final File dir = new File(context.getFilesDir(), "content/w-harbour");
        assertTrue(dir.mkdirs());
        try (FileWriter out = new FileWriter(new File(dir, "work.json"))) {
            out.write("{\"id\":\"w-harbour\",\"type\":\"work\",\"name\":\"Deep Harbour\","
                    + "\"sortableName\":\"Deep Harbour\",\"latestVersion\":\"1\"}");
        }

        final MyBooksActivity activity = Robolectric.buildActivity(MyBooksActivity.class,
                MyBooksActivity.createIntent(context)).setup().get();
        final View root = activity.getWindow().getDecorView();
        TestSupport.waitFor(() -> findItem(root) != null);
        assertTrue(TestSupport.texts(root).toString(), TestSupport.texts(root).contains("Deep Harbour"));

        findItem(root).performClick();
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), intent.getComponent().getClassName());
    }

    private static Work work(String id, String name, Series series) {
        final Work work = new Work();
        work.id = id;
        work.type = "work";
        work.name = name;
        work.sortableName = name;
        work.series = series;
        return work;
    }

    private static List<String> names(Category category) {
        final List<String> names = new ArrayList<>();
        for (Item item : category.objects) {
            names.add(item.sortableName);
        }
        return names;
    }

    @Test
    public void groupingOnlineBySeriesOfflineByStoredSeriesData() {
        final Context context = RuntimeEnvironment.getApplication();
        final Series skyline = new Series();
        skyline.id = "series_skyline";
        skyline.name = "Skyline Runner";
        skyline.sortableName = "Skyline Runner";
        final Series unknown = new Series();
        unknown.id = "series_unknown";
        unknown.name = "Unknown";
        unknown.sortableName = "Unknown";
        final LinkedList<Work> works = new LinkedList<>(Arrays.asList(
                work("a", "Alpha", null),
                work("s1", "Skyline 1", skyline),
                work("u1", "Zulu", unknown)));

        // Online: series in "Series", works without one in "Single issues", sorted Z to A by type 1.
        final Collection online = BookCollectionBuilder.buildSeriesCollection(works, context, 1);
        assertEquals(context.getString(R.string.work_section_series), online.sections.get(0).name);
        assertEquals(Arrays.asList("Unknown", "Skyline Runner"), names(online.sections.get(0)));
        assertEquals(context.getString(R.string.single_issue_label), online.sections.get(1).name);
        assertEquals(Arrays.asList("Alpha"), names(online.sections.get(1)));

        // Offline: only series stored on the device group; the rest go to "Other".
        ReaderPrefs.getInstance(context).saveSeriesData(skyline, "s1");
        final Collection offline = BookCollectionBuilder.buildGroupedCollection(works, context, 0);
        assertEquals(2, offline.sections.size());
        assertEquals("Other", offline.sections.get(0).name);
        assertEquals(Arrays.asList("Alpha", "Zulu"), names(offline.sections.get(0)));
        assertEquals("Skyline Runner", offline.sections.get(1).name);
        assertEquals(Arrays.asList("Skyline 1"), names(offline.sections.get(1)));
    }
}
