/*
 * Robolectric tests of the store and launch flow: the root collection and a tap on one of its
 * works, the category JSON parse, deep links routed to the collection or work screens, the
 * first-run order of intro, onboarding and rate-us dialog, and the update-required dialog. The
 * shared API server from TestSupport answers the requests, so the names and ids asserted here are
 * its data. Application keeps static state that outlives a test: the update flags, the config
 * observable and the launch counters kept in default SharedPreferences. Each test therefore resets
 * what it changes, or measures against what it found.
 */
package com.cyrelor.reader;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.cyrelor.base.net.models.Category;
import com.cyrelor.base.net.models.CategoryDeserializer;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Link;
import com.cyrelor.reader.activities.MainActivity;
import com.google.gson.GsonBuilder;
import com.graphicindia.reader.R;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), used by relaunch to back-date the first
     * launch.
     */
    private static final long DAY = 86400000L;

    /**
     * Runs once before the class's tests. TestSupport.server starts the server only on its first
     * call in the JVM, so other test classes reuse the same instance.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.server();
    }

    /**
     * The update flags are static on Application, and the update test sets both to true. Without
     * this reset, the tests that follow would start with them still set.
     */
    @After
    public void clearUpdateFlags() {
        Application.updateAvailable = false;
        Application.updateRequired = false;
    }

    @Test
    public void storeShowsTheRootCollectionAndATapOpensTheItem() throws Exception {
        // setup() takes the activity through create, start and resume. The store's content comes
        // from the server later, so the test idles the main looper until the first work's title is
        // drawn.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> TestSupport.texts(activity.getWindow().getDecorView()).contains("Deep Harbour"));
        final List<String> texts = TestSupport.texts(activity.getWindow().getDecorView());
        // The full text list is the assertion message, so a failure shows what the screen held.
        assertTrue(texts.toString(), texts.contains("Making Skyline Runner"));

        // click taps the nearest clickable ancestor of the title. Robolectric records the started
        // activity instead of launching it, and getNextStartedActivity takes it from that queue.
        TestSupport.click(activity.getWindow().getDecorView(), "Deep Harbour");
        final Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WorkActivity.class.getName(), next.getComponent().getClassName());
        // The tapped title must map to the work id the server gave it, passed as the id extra.
        assertEquals("w-paid-2", next.getStringExtra("id"));
    }

    @Test
    public void categoryParseKeepsAnUntypedChildAndTheCategorysOwnPricing() {
        // The store's parse of a category: a child without a type is a plain Item, and the
        // category keeps its own badge, price tier and SKUs.
        final Category category = new GsonBuilder().registerTypeAdapter(Category.class, new CategoryDeserializer())
                .create().fromJson("{\"id\": \"cat_sale\", \"type\": \"category\", \"paid\": true,"
                        + " \"badge\": \"new\", \"priceTier\": 0, \"skus\": [\"reader.category.cat_sale\"],"
                        + " \"objects\": [{\"id\": \"w-work-a\", \"name\": \"Skyline Runner\"},"
                        + " {\"id\": \"link_site\", \"type\": \"link\"}]}", Category.class);
        // The deserializer picks each child's class from its type field. The first child has none
        // and must be a plain Item; the second, typed link, must be a Link.
        assertEquals(2, category.objects.size());
        assertEquals(Item.class, category.objects.get(0).getClass());
        assertEquals("Skyline Runner", category.objects.get(0).name);
        assertEquals(Link.class, category.objects.get(1).getClass());
        assertEquals("new", category.badge);
        assertEquals("reader.category.cat_sale", category.getSku());
        // The category is marked paid, yet with price tier 0 isFree is expected to hold.
        assertTrue(category.isFree());
    }

    @Test
    public void deepLinksOpenTheCollectionOrWorkTheirPathNames() throws Exception {
        // browsed opens CollectionActivity on a VIEW intent and returns the browse fragment's type
        // and id arguments. A collections path and a genre path yield their own type and id. A
        // path naming neither falls back to the root collection.
        assertEquals("collection collection_genres", browsed("graphicindia://collections/collection_genres"));
        assertEquals("category cat_adventure", browsed("graphicindia://app/genre/cat_adventure"));
        assertEquals("collection root", browsed("graphicindia://app/motion-books"));

        // For a works path, with or without the app prefix, the work fragment's id argument is the
        // last path segment.
        assertEquals("w-work-a", work("graphicindia://works/w-work-a").getFragmentManager()
                .findFragmentById(R.id.work).getArguments().getString("id"));
        assertEquals("w-work-b", work("graphicindia://app/works/w-work-b").getFragmentManager()
                .findFragmentById(R.id.work).getArguments().getString("id"));
        // A link that names no work leaves WorkActivity without a work fragment; it hands the link
        // on to CollectionActivity instead.
        final WorkActivity store = work("graphicindia://app/motion-books");
        assertNull(store.getFragmentManager().findFragmentById(R.id.work));
        assertEquals(CollectionActivity.class.getName(),
                shadowOf(store).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstRunPlaysTheIntroThenOnboardingThenRateUsAfterThreeLaunchesAndThreeDays() throws Exception {
        // The bundled intro plays on the first launch; onboarding comes once it has been seen.
        final MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(IntroActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        // The first launch goes to the intro, so no onboarding fragment is added yet.
        assertNull(first.getFragmentManager().findFragmentByTag("onboarding"));
        // Running IntroActivity through setup counts as having seen the intro, so the next
        // MainActivity adds the onboarding fragment.
        Robolectric.buildActivity(IntroActivity.class).setup();
        final ActivityController<MainActivity> secondRun = Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(secondRun.get().getFragmentManager().findFragmentByTag("onboarding"));
        // The second launch shows onboarding but no rate-us dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Recreated, as on a rotation, the onboarding page shows its text again, and its button
        // still ends it.
        secondRun.recreate();
        // recreate replaces the activity instance, so it is fetched again from the controller.
        final MainActivity rotated = secondRun.get();
        assertTrue(TestSupport.texts(rotated.getWindow().getDecorView()).contains(rotated.getString(R.string.reading_hint)));
        TestSupport.textView(rotated.getWindow().getDecorView(), rotated.getString(R.string.action_done)).performClick();
        // Done hides the onboarding fragment instead of removing it, so the tag still finds it.
        // The wait lets the hiding work posted to the main looper run.
        TestSupport.waitFor(() -> rotated.getFragmentManager().findFragmentByTag("onboarding").isHidden());

        // Third launch, with the first launch one day ago: the launch count is reached but not the
        // three days, and onboarding is already marked seen. So neither onboarding nor rate-us
        // shows.
        relaunch(3, DAY);
        final MainActivity early = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(early.getFragmentManager().findFragmentByTag("onboarding"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Three days and one minute since the first launch passes both thresholds, so this third
        // launch's MainActivity shows the rate-us dialog. The extra minute keeps the result clear
        // of whether exactly three days counts.
        relaunch(3, 3 * DAY + 60000L);
        final MainActivity third = Robolectric.buildActivity(MainActivity.class).setup().get();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // The expected title is the rate-us string formatted with the app name.
        assertEquals(String.format(third.getString(R.string.rate_us_title), "Reader"),
                shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void olderVersionThanTheConfigGetsTheUpdateRequiredDialog() throws Exception {
        // Each distinct new config object the observer sees, in arrival order. The observable may
        // notify more than once for the same config; contains keeps repeats out.
        final List<Object> configs = new ArrayList<>();
        // a config left by an earlier test's start-up is not one of this test's answers
        final Object stale = Application.configObservable.appConfig;
        final Observer observer = (o, arg) -> {
            final Object config = Application.configObservable.appConfig;
            if (config != null && config != stale && !configs.contains(config)) {
                configs.add(config);
            }
        };
        Application.configObservable.addObserver(observer);
        try {
            // this build is the config's version: no update
            TestSupport.waitFor(() -> configs.size() == 1);
            assertFalse(Application.updateAvailable);
            assertFalse(Application.updateRequired);

            final Application app = (Application) RuntimeEnvironment.getApplication();
            // Setting the installed versionCode to 0 makes this build older than the config's
            // version. onCreate then runs start-up again and fetches the config a second time.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
            app.onCreate();
            // The second config is checked against version 0, so both flags must now be set.
            TestSupport.waitFor(() -> configs.size() == 2);
            assertTrue(Application.updateAvailable);
            assertTrue(Application.updateRequired);
        } finally {
            // The observable is static; removing the observer even after a failure keeps it from
            // being called in later tests.
            Application.configObservable.deleteObserver(observer);
        }

        // The flags stay set after the observer goes, so a new MainActivity shows the
        // update-required dialog. The @After method clears them afterwards.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.update_required_title), shadowOf(dialog).getTitle().toString());
    }

    /**
     * Starts the Application again as the given launch, the first launch the given time ago, with
     * onboarding seen.
     */
    private static void relaunch(int launch, long sinceFirst) {
        final Application app = (Application) RuntimeEnvironment.getApplication();
        // The stored count is one less than the wanted launch because onCreate counts this start;
        // for example, launch 3 stores 2. The first launch is placed sinceFirst milliseconds
        // before now. commit writes synchronously before onCreate reads.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("launch_count", launch - 1)
                .putLong("launch_first", System.currentTimeMillis() - sinceFirst)
                .putBoolean("seen_onboarding", true)
                .commit();
        app.onCreate();
        // Confirms that onCreate added exactly one launch to the stored count.
        assertEquals(launch, app.launchCount);
    }

    private static String browsed(String link) {
        final CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        final android.os.Bundle args = activity.getFragmentManager().findFragmentById(R.id.browse).getArguments();
        // Joins the two arguments with a space, for example "collection root".
        return args.getString("type") + " " + args.getString("id");
    }

    private static WorkActivity work(String link) {
        return Robolectric.buildActivity(WorkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
    }
}
