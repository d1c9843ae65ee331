/*
 * Robolectric tests of the My Books screen and the helpers behind it. They cover the device tab
 * built from work.json files under filesDir/content, the cloud tab gated by sign-in, the library
 * tab for subscribed works, edit-mode deletion, and a sort order kept across recreation. They also
 * cover BookCollectionBuilder's online and offline grouping. Tests fake finished downloads by
 * writing work.json directly and reach each tab through the my_books fragment's child fragment
 * manager by tag. They poll the view tree with TestSupport.waitFor because the lists fill
 * asynchronously. Tests that sign in sign out in finally, since PurchaseConfig and the Application
 * are shared singletons.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;

import com.cyrelor.base.net.models.Category;
import com.cyrelor.base.net.models.Collection;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.base.net.models.UserSubscription;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.userdata.PurchaseConfig;
import com.cyrelor.base.userdata.ReaderPrefs;
import com.cyrelor.base.userdata.SeriesData;
import com.cyrelor.reader.views.GroupingItemView;
import com.graphicindia.reader.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyBooksTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.server();
    }

    @Test
    public void deviceTabShowsADownloadedWorkAndOpensTheReader() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // A finished download: the work's directory with its work.json, as ScriptProvider keeps it.
        final File dir = new File(context.getFilesDir(), "content/w-harbour");
        // mkdirs returns false if the directory already exists, so this assertion also catches a
        // directory left over from another test.
        assertTrue(dir.mkdirs());
        try (FileWriter out = new FileWriter(new File(dir, "work.json"))) {
            out.write("{\"id\":\"w-harbour\",\"type\":\"work\",\"name\":\"Deep Harbour\","
                    + "\"sortableName\":\"Deep Harbour\",\"latestVersion\":\"1\"}");
        }
        // A work.json that is not whole JSON is passed over.
        final File broken = new File(context.getFilesDir(), "content/w-broken");
        assertTrue(broken.mkdirs());
        try (FileWriter out = new FileWriter(new File(broken, "work.json"))) {
            // The text stops after "name":, so it is not whole JSON; the device tab must still
            // list Deep Harbour despite it.
            out.write("{\"id\":\"w-broken\",\"name\":");
        }

        final MyBooksActivity activity = Robolectric.buildActivity(MyBooksActivity.class,
                MyBooksActivity.createIntent(context)).setup().get();
        final View root = activity.getWindow().getDecorView();
        TestSupport.waitFor(() -> TestSupport.find(root, GroupingItemView.class) != null);
        // The full text list is the failure message, to show what did appear.
        assertTrue(TestSupport.texts(root).toString(), TestSupport.texts(root).contains("Deep Harbour"));

        TestSupport.find(root, GroupingItemView.class).performClick();
        // In the default device tab, tapping an item starts ReaderActivity directly.
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), intent.getComponent().getClassName());
    }

    /**
     * Builds a minimal Work whose sortableName equals its name, the value names() reads back.
     */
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
        // Collects sortableName in list order, so the assertions check the order the builder
        // produced.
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
        // The input order is Alpha, Skyline 1, Zulu; the expected results below show how grouping
        // and the sort type reorder it.
        final LinkedList<Work> works = new LinkedList<>(Arrays.asList(
                work("a", "Alpha", null),
                work("s1", "Skyline 1", skyline),
                work("u1", "Zulu", unknown)));

        // Online: series in "Series", works without one in "Single issues", sorted Z to A by type 1.
        final Collection online = BookCollectionBuilder.buildSeriesCollection(works, context, 1);
        // The series section lists the series themselves, Unknown before Skyline Runner (Z to A
        // under sort type 1), not the works inside them.
        assertEquals(context.getString(R.string.work_section_series), online.sections.get(0).name);
        assertEquals(Arrays.asList("Unknown", "Skyline Runner"), names(online.sections.get(0)));
        assertEquals(context.getString(R.string.single_issue_label), online.sections.get(1).name);
        // Alpha has no series, so it alone lands in the single-issues section.
        assertEquals(Arrays.asList("Alpha"), names(online.sections.get(1)));

        // Offline: only series stored on the device group; the rest go to "Other".
        ReaderPrefs.getInstance(context).saveSeriesData(skyline, "s1");
        // Only Skyline Runner was stored through saveSeriesData, so Zulu's Unknown series forms no
        // group and Zulu joins Alpha in Other. Under sort type 0, Other precedes the series
        // section and its items run A to Z.
        final Collection offline = BookCollectionBuilder.buildGroupedCollection(works, context, 0);
        assertEquals(2, offline.sections.size());
        assertEquals("Other", offline.sections.get(0).name);
        assertEquals(Arrays.asList("Alpha", "Zulu"), names(offline.sections.get(0)));
        assertEquals("Skyline Runner", offline.sections.get(1).name);
        assertEquals(Arrays.asList("Skyline 1"), names(offline.sections.get(1)));
    }

    /** The view of My Books' tab fragment with the given tag. */
    private static View tab(Activity activity, String tag) {
        // Tab fragments are children of the my_books fragment, so they are found through its child
        // fragment manager; the chain throws NullPointerException if a fragment with the tag is
        // not attached yet.
        return activity.getFragmentManager().findFragmentById(R.id.my_books)
                .getChildFragmentManager().findFragmentByTag(tag).getView();
    }

    /** A finished download: the work's directory with its work.json, as ScriptProvider keeps it. */
    private static void writeWork(String id, String name, String extra) throws Exception {
        // extra is spliced in just before the closing brace, so it must be empty or start with a
        // comma. For example, ",\"subscriptions\":[]" ends the JSON with
        // ...\"latestVersion\":\"1\",\"subscriptions\":[]}. name is inserted unescaped.
        final File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "content/" + id);
        assertTrue(dir.mkdirs());
        try (FileWriter out = new FileWriter(new File(dir, "work.json"))) {
            out.write("{\"id\":\"" + id + "\",\"type\":\"work\",\"name\":\"" + name + "\",\"sortableName\":\""
                    + name + "\",\"latestVersion\":\"1\"" + extra + "}");
        }
    }

    @Test
    public void cloudTabShowsPurchasesOnlyWhenSignedIn() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final PurchaseConfig config = PurchaseConfig.getInstance(context);
        // Signing out first makes the signed-out check independent of any earlier test.
        config.signOut();
        // extra_start_tab 1 opens the cloud tab; the same intent is reused for the signed-in
        // activity.
        final Intent intent = MyBooksActivity.createIntent(context).putExtra("extra_start_tab", 1);
        final MyBooksActivity signedOut = Robolectric.buildActivity(MyBooksActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> tab(signedOut, "my_books_cloud").findViewById(R.id.userNotLoggedIn)
                .getVisibility() == View.VISIBLE);

        TestSupport.signIn("reader@reader.example", "reader123");
        try {
            // A fresh activity is built after signing in, so the cloud tab is created under the
            // signed-in state.
            final MyBooksActivity signedIn = Robolectric.buildActivity(MyBooksActivity.class, intent).setup().get();
            final View root = tab(signedIn, "my_books_cloud");
            // Waits for the first title, then checks the second with the full text list as the
            // failure message.
            TestSupport.waitFor(() -> TestSupport.texts(root).contains("Deep Harbour"));
            assertTrue(TestSupport.texts(root).toString(), TestSupport.texts(root).contains("Skyline Runner"));
        } finally {
            config.signOut();
        }
    }

    @Test
    public void libraryTabFromTheSubscriptionLimitShowsSubscribedWorksOnTheDevice() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final Application application = (Application) context;
        TestSupport.signIn("subscriber@reader.example", "subscribe123");
        // Subscriptions are loaded after signing in, so getSubscriptionCache can report the
        // account as subscribed.
        TestSupport.loadSubscriptions();
        try {
            final SeriesData seriesData = application.getSubscriptionCache();
            assertTrue(seriesData.isSubscribed());
            // The two downloads differ only in their subscriptions list: one names sub_unlimited,
            // the other is empty. The library tab must show the first and hide the second.
            writeWork("w-unlimited", "Unlimited One", ",\"subscriptions\":[{\"id\":\"sub_unlimited\"}]");
            writeWork("w-own", "Own Copy", ",\"subscriptions\":[]");
            final Work work = new Work();
            work.id = "w-unlimited";
            // The record shows up in getSubscribedWorkIds only later, so the test waits for it
            // before opening the screen.
            seriesData.addSubscription(work);
            TestSupport.waitFor(() -> !seriesData.getSubscribedWorkIds().isEmpty());

            // The subscription-limit dialog's Remove opens My Books on tab 2.
            final Intent intent = MyBooksActivity.createIntent(context).putExtra("extra_start_tab", 2);
            final MyBooksActivity activity = Robolectric.buildActivity(MyBooksActivity.class, intent).setup().get();
            final View root = tab(activity, "my_books_library");
            TestSupport.waitFor(() -> TestSupport.texts(root).contains("Unlimited One"));
            assertFalse(TestSupport.texts(root).contains("Own Copy"));
            // The subscription message view is shown alongside the list on this tab.
            assertEquals(View.VISIBLE, root.findViewById(R.id.subscription_message_view).getVisibility());
        } finally {
            // Clears the Application's subscription data and signs out, so later tests start
            // unsubscribed.
            application.setSubscriptionData(null);
            PurchaseConfig.getInstance(context).signOut();
        }
    }

    @Test
    public void subscriptionRecordsAreWrittenWithoutLoweringTheCallersPriority() throws Exception {
        // A subscriber's library record is added and removed from the main thread, as a work's
        // download and delete do.
        final SeriesData seriesData = new SeriesData(Arrays.asList(new UserSubscription(
                Application.appProperties.getSubscriptionSku(), "Unlimited", true, "sub_unlimited", "s-1",
                UserSubscription.GOOGLE)), RuntimeEnvironment.getApplication());
        // The calling thread's priority is read once here and compared after each call. Adding or
        // removing a record must leave it unchanged, even though the count only updates later.
        final int priority = android.os.Process.getThreadPriority(android.os.Process.myTid());
        final Work work = new Work();
        work.id = "w-kept";
        seriesData.addSubscription(work);
        TestSupport.waitFor(() -> seriesData.getSubscriptionCount() == 1);
        assertEquals(priority, android.os.Process.getThreadPriority(android.os.Process.myTid()));
        seriesData.removeSubscription(work.id);
        TestSupport.waitFor(() -> seriesData.getSubscriptionCount() == 0);
        assertEquals(priority, android.os.Process.getThreadPriority(android.os.Process.myTid()));
    }

    @Test
    public void editModeTrashcanDeletesTheSelectedWork() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        writeWork("w-gone", "Gone Soon", "");
        final MyBooksActivity activity = Robolectric.buildActivity(MyBooksActivity.class,
                MyBooksActivity.createIntent(context)).setup().get();
        final View root = tab(activity, "my_books_device");
        TestSupport.waitFor(() -> TestSupport.find(root, GroupingItemView.class) != null);

        // clickMenuItem returns whether the menu item was handled; edit mode must then reveal the
        // trashcan.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_edit));
        assertEquals(View.VISIBLE, root.findViewById(R.id.trashcan).getVisibility());
        TestSupport.find(root, GroupingItemView.class).performClick();
        // In edit mode a tap selects the item instead of opening the reader, so no activity is
        // started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        root.findViewById(R.id.trashcan).performClick();

        // The directory is checked right after the trashcan click, so deletion is synchronous; the
        // empty view only appears later.
        assertFalse(new File(context.getFilesDir(), "content/w-gone").exists());
        TestSupport.waitFor(() -> root.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertFalse(TestSupport.texts(root).contains("Gone Soon"));
    }

    private static boolean inOrder(View root, String first, String second) {
        final List<String> texts = TestSupport.texts(root);
        // contains(first) rules out indexOf returning -1 for a missing first text. A missing
        // second text gives -1 and fails the check: with texts [Alpha] and second Zulu, 0 < -1 is
        // false.
        return texts.contains(first) && texts.indexOf(first) < texts.indexOf(second);
    }

    @Test
    public void sortZToAFromTheMenuIsKeptAcrossRecreation() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        writeWork("w-alpha", "Alpha", "");
        writeWork("w-zulu", "Zulu", "");
        final ActivityController<MyBooksActivity> controller = Robolectric.buildActivity(MyBooksActivity.class,
                MyBooksActivity.createIntent(context)).setup();
        final View root = tab(controller.get(), "my_books_device");
        // The default order is A to Z.
        TestSupport.waitFor(() -> inOrder(root, "Alpha", "Zulu"));

        assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.action_sort));
        assertEquals(View.VISIBLE, root.findViewById(R.id.sort_options_fragment).getVisibility());
        // Choosing Z to A must both reorder the list and hide the sort options panel.
        root.findViewById(R.id.checkBox_z_to_a).performClick();
        TestSupport.waitFor(() -> inOrder(root, "Zulu", "Alpha"));
        assertEquals(View.GONE, root.findViewById(R.id.sort_options_fragment).getVisibility());

        // recreate destroys and rebuilds the activity, so the tab view is looked up again; both
        // the Z to A order and the checked radio button must come back.
        controller.recreate();
        final View recreated = tab(controller.get(), "my_books_device");
        TestSupport.waitFor(() -> inOrder(recreated, "Zulu", "Alpha"));
        assertTrue(((RadioButton) recreated.findViewById(R.id.checkBox_z_to_a)).isChecked());
    }
}
