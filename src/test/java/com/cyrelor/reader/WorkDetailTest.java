/*
 * Robolectric tests of the work detail screen against the shared API server. They cover its
 * sections and the download a read tap starts, a failed purchase, the geo banner, SKU choice, the
 * subscription limit dialog, the one-time sign-up prompt and its form, and navigation to the image
 * viewer, search and collections. Much of the state they touch is process-wide: ScriptProvider
 * downloads, ReaderPrefs, PurchaseConfig sign-in and flags on Application. So each test that
 * starts a download stops it with stopDownload, and each that signs in or changes a flag restores
 * it in a finally block.
 */
package com.cyrelor.reader;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.Button;
import android.widget.EditText;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrelor.base.bundle.AssetProvider.LoadStatus;
import com.cyrelor.base.bundle.AssetProvider.LoadStatus.LoadState;
import com.cyrelor.base.bundle.ScriptProvider;
import com.cyrelor.base.Application;
import com.cyrelor.base.BillingManager;
import com.cyrelor.base.WorkItem;
import com.cyrelor.base.net.models.CyrelorPurchase;
import com.cyrelor.base.SignUpDialogFragment;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.notifications.NotificationScheduler;
import com.cyrelor.base.userdata.PurchaseConfig;
import com.cyrelor.base.userdata.ReaderPrefs;
import com.cyrelor.base.userdata.SeriesData;
import com.cyrelor.base.views.HorizontalImageViewer;
import com.cyrelor.base.views.WorkProgressButton;
import com.cyrelor.reader.views.WorkPreviewView;
import com.cyrelor.reader.views.WorkRelatedView;
import com.cyrelor.reader.views.WorkSeriesView;
import com.graphicindia.reader.R;
import com.google.gson.Gson;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WorkDetailTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.server();
    }

    @Test
    public void freeWorkShowsItsSectionsAndReadStartsTheDownload() throws Exception {
        // openWork returns only once the read button exists.
        final WorkActivity activity = TestSupport.openWork("w-work-a");
        // Notifications for the work are held back while its screen is in front.
        assertTrue(NotificationScheduler.getInstance().isTagSuppressed("w-work-a"));
        final View root = activity.getWindow().getDecorView();
        final List<String> texts = TestSupport.texts(root);
        assertTrue(texts.toString(), texts.contains("Skyline Runner"));
        assertTrue(texts.toString(), texts.contains("Issue 1: Rooftops"));
        // Searching inside the preview section first keeps covers elsewhere on the screen, such as
        // the related row, out of the count. The preview row is expected to hold three covers.
        final HorizontalImageViewer previews = TestSupport.find(TestSupport.find(root, WorkPreviewView.class), HorizontalImageViewer.class);
        assertEquals(3, countCovers(previews));
        assertNotNull(TestSupport.find(root, WorkSeriesView.class));
        final WorkRelatedView related = TestSupport.find(root, WorkRelatedView.class);
        assertTrue(TestSupport.texts(related).toString(), TestSupport.texts(related).size() >= 2);

        // Read on a free work goes straight to the download, with no purchase step.
        activity.findViewById(R.id.read).performClick();
        // The script request answered with its redirect starts the download, which records the
        // work and keeps its series on the device for grouping My Books offline. ReaderPrefs is
        // process-wide, so the download's own status shows that this test started it.
        final ReaderPrefs prefs = ReaderPrefs.getInstance(activity);
        TestSupport.waitFor(() -> ScriptProvider.getInstance().getStatus("w-work-a") != null
                && prefs.isFinished("w-work-a") && prefs.getSeriesData("series_skyline") != null);
        assertEquals("Skyline Runner", prefs.getSeriesData("series_skyline").name);

        stopDownload("w-work-a");
    }

    /**
     * Counts CoverViews in the tree. The search does not go into a CoverView's own children, so
     * each counts once.
     */
    private static int countCovers(View view) {
        if (view instanceof com.cyrelor.base.views.CoverView) {
            return 1;
        }
        int count = 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                count += countCovers(((ViewGroup) view).getChildAt(i));
            }
        }
        return count;
    }

    @Test
    public void paidWorkPurchaseEndsUnpaid() throws Exception {
        final WorkActivity activity = TestSupport.openWork("w-paid-1");
        // The billing loader answers before the purchase can reach it.
        TestSupport.waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.work)
                .getLoaderManager().getLoader(1) != null);
        activity.findViewById(R.id.read).performClick();
        // The purchase ends in the in-app billing error dialog, whose message names the work.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.error_iab), shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Skyline Runner"));

        // Reported just before the screen's fragment goes, the answer shows nothing.
        final WorkFragment fragment = (WorkFragment) activity.getFragmentManager().findFragmentById(R.id.work);
        final Work work = new Work();
        work.name = "Skyline Runner";
        // The unavailable report comes just before the fragment goes. commitNow removes the
        // fragment synchronously, and idle runs whatever the report posted to the main looper.
        fragment.onUnavailable(work);
        activity.getFragmentManager().beginTransaction().remove(fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is still the billing one, so the late report opened no second dialog.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void previewTapOpensTheImageViewer() throws Exception {
        final WorkActivity activity = TestSupport.openWork("w-work-a");
        final View root = activity.getWindow().getDecorView();
        final HorizontalImageViewer previews = TestSupport.find(TestSupport.find(root, WorkPreviewView.class), HorizontalImageViewer.class);
        // Tapping the first preview cover starts ImageViewerActivity. Building it from the
        // recorded intent must show the same three images.
        TestSupport.find(previews, com.cyrelor.base.views.CoverView.class).performClick();

        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), intent.getComponent().getClassName());
        final ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
        assertEquals(3, countCovers(viewer.findViewById(R.id.image_viewer)));
    }

    @Test
    public void geoRestrictedWorkShowsTheUnavailableBanner() throws Exception {
        final WorkActivity activity = TestSupport.openWork("w-restricted");
        // The geo check needs the country from the config, so the test waits for it before looking
        // at the banner.
        TestSupport.waitFor(() -> Application.configObservable.country != null);
        final TextView banner = (TextView) activity.findViewById(R.id.unavailable);
        TestSupport.waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.series_unavailable_geo), banner.getText().toString());
        // A restricted work's read button is disabled as well as the banner being shown.
        assertTrue(!activity.findViewById(R.id.read).isEnabled());
    }

    @Test
    public void workWhoseRestrictionsNameNoCountryCanBeDownloaded() throws Exception {
        final android.content.Context context = RuntimeEnvironment.getApplication();
        // The country is awaited because the button's state can depend on it. Empty includedGeos
        // and null excludedGeos must not count as a restriction.
        TestSupport.waitFor(() -> Application.configObservable.country != null);
        final Work work = new Gson().fromJson("{\"id\": \"w-open\", \"availableForDevice\": true, \"paid\": false,"
                + " \"restrictions\": {\"includedGeos\": [], \"excludedGeos\": null}}", Work.class);
        final WorkProgressButton button = new WorkProgressButton(context, null);
        button.bind(new WorkItem(context, null, 0, work));
        // An open, free, device-available work is labelled Download.
        assertEquals(context.getString(R.string.download), button.getText().toString());
    }

    @Test
    public void skuChoice() throws Exception {
        final List<String> skus = Arrays.asList("reader.series.series_skyline", "reader.work.w-paid-1");
        // The work's own SKU is chosen even though it comes second in the list; another id falls
        // back to the series SKU; an empty list gives null.
        assertEquals("reader.work.w-paid-1", BillingManager.findSku("w-paid-1", skus));
        assertEquals("reader.series.series_skyline", BillingManager.findSku("work_other", skus));
        assertNull(BillingManager.findSku("w-paid-1", Arrays.<String>asList()));

        final Work work = new Work();
        work.id = "w-paid-1";
        final WorkItem item = new WorkItem(RuntimeEnvironment.getApplication(), null, 0, work);
        final BillingManager.ItemResult priced = new BillingManager.ItemResult("$0.99", null, null);
        final BillingManager.ItemResult unknown = new BillingManager.ItemResult(null, null, "unknown product");
        final BillingManager.ItemResult owned = new BillingManager.ItemResult(null, new CyrelorPurchase(), null);
        // findBestSku ranks the results: a price alone gives null, a result with an error beats
        // it, and an owned purchase beats both.
        item.putSku("a", priced);
        assertNull(item.findBestSku());
        item.putSku("b", unknown);
        assertSame(unknown, item.findBestSku());
        item.putSku("c", owned);
        assertSame(owned, item.findBestSku());
    }

    @Test
    public void subscriberPastTheLimitGetsTheLimitDialogWhoseRemoveOpensTheLibrary() throws Exception {
        final Application application = (Application) RuntimeEnvironment.getApplication();
        // Signs in and loads the server's subscriptions, then fills the cache up to the limit so
        // that the next download goes past it.
        TestSupport.signIn("subscriber@reader.example", "subscribe123");
        TestSupport.loadSubscriptions();
        try {
            final SeriesData seriesData = application.getSubscriptionCache();
            final int limit = Application.appProperties.getSubscriptionLimit();
            // Adds exactly limit placeholder works; with a limit of 3 they are w-held-0 to
            // w-held-2.
            for (int i = 0; i < limit; i++) {
                final Work work = new Work();
                work.id = "w-held-" + i;
                seriesData.addSubscription(work);
            }
            // The count is polled rather than asserted at once.
            TestSupport.waitFor(() -> seriesData.getSubscriptionCount() >= limit);

            final WorkActivity activity = TestSupport.openWork("w-paid-1");
            TestSupport.waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.work)
                    .getLoaderManager().getLoader(1) != null);
            activity.findViewById(R.id.read).performClick();
            // The limit dialog; WorkItem also reports the work unavailable, whose dialog shows above it.
            final String title = activity.getString(R.string.error_download, "Skyline Runner");
            final AlertDialog[] dialog = new AlertDialog[1];
            TestSupport.waitFor(() -> {
                // Every shown dialog is searched, because getLatestAlertDialog would return the
                // unavailable dialog that shows above the limit dialog.
                for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
                    if (shown instanceof AlertDialog && title.equals(shadowOf((AlertDialog) shown).getTitle().toString())) {
                        dialog[0] = (AlertDialog) shown;
                    }
                }
                return dialog[0] != null;
            });
            // The positive button is the one that leads to My Books.
            dialog[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();

            // peek leaves the intent in the queue for getNextStartedActivity to take next.
            TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
            final Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(MyBooksActivity.class.getName(), intent.getComponent().getClassName());
            final MyBooksActivity myBooks = Robolectric.buildActivity(MyBooksActivity.class, intent).setup().get();
            // The library child fragment, looked up by tag inside My Books, must be the one shown.
            final android.app.Fragment shown = myBooks.getFragmentManager().findFragmentById(R.id.my_books)
                    .getChildFragmentManager().findFragmentByTag("my_books_library");
            assertTrue(!shown.isHidden());
        } finally {
            // Clears the subscription cache and signs out, so later tests start with neither.
            application.setSubscriptionData(null);
            PurchaseConfig.getInstance(application).signOut();
        }
    }

    @Test
    public void firstDownloadSignedOutOffersTheSignUpPromptOnce() throws Exception {
        final Application application = (Application) RuntimeEnvironment.getApplication();
        // Signing out first makes this a signed-out first download, whatever earlier tests left
        // behind.
        PurchaseConfig.getInstance(application).signOut();
        // The prompt's per-run flag is process-wide: this run has not offered it yet.
        final boolean offered = Application.signUpPromptShown;
        Application.signUpPromptShown = false;
        try {
            final String title = application.getString(R.string.sign_up_title);

            final WorkActivity activity = TestSupport.openWork("w-work-a");
            activity.findViewById(R.id.read).performClick();
            TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            final AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(title, shadowOf(prompt).getTitle().toString());
            // Choosing Sign up opens a SignUpDialogFragment in the work fragment's child manager,
            // tagged dialog.
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            final android.app.Fragment work = activity.getFragmentManager().findFragmentById(R.id.work);
            TestSupport.waitFor(() -> work.getChildFragmentManager().findFragmentByTag("dialog") != null);
            assertTrue(work.getChildFragmentManager().findFragmentByTag("dialog") instanceof SignUpDialogFragment);
            // The first read tap also started w-work-a's download; stopping it means the next
            // status check sees only w-work-b's.
            stopDownload("w-work-a");

            // A later run of the app: Sign up was chosen, so the next download asks nothing.
            Application.signUpPromptShown = false;
            // With the flag reset as on a fresh run, the missing prompt can come only from the
            // saved Sign up choice.
            final WorkActivity second = TestSupport.openWork("w-work-b");
            final Button read = (Button) second.findViewById(R.id.read);
            TestSupport.waitFor(() -> "Download".equals(read.getText().toString()));
            read.performClick();
            TestSupport.waitFor(() -> ScriptProvider.getInstance().getStatus("w-work-b") != null);
            // The latest dialog is still the first prompt, so starting the second download showed
            // none.
            assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
            stopDownload("w-work-b");

            // The prompt's form: a refused e-mail shows the server's message and stays; a new one
            // makes the account, asks for its verification and closes.
            final SignUpDialogFragment form = (SignUpDialogFragment) work.getChildFragmentManager().findFragmentByTag("dialog");
            assertEquals("An account with this e-mail already exists.", signUpOn(form.getView(), "reader@reader.example"));
            assertTrue(form.isAdded());
            assertEquals(application.getString(R.string.sign_up_verify_body), signUpOn(form.getView(), "pia.bar@example.test"));
            TestSupport.waitFor(() -> !form.isAdded());
            // Making the account signs the user in; the finally block signs out again.
            assertTrue(PurchaseConfig.getInstance(application).isLoggedIn());
        } finally {
            // Later tests find the flag as this one found it, and no one signed in.
            Application.signUpPromptShown = offered;
            PurchaseConfig.getInstance(RuntimeEnvironment.getApplication()).signOut();
        }
    }

    /** Fills the sign-up form for the e-mail, taps Sign up and returns the toast it shows. */
    private static String signUpOn(View form, String email) throws Exception {
        // Only the e-mail, entered twice, changes between tries; the name and password stay the
        // same. fields and ids pair up by index.
        final String[] fields = {"Pia", email, email, "x7-pass", "x7-pass"};
        final int[] ids = {R.id.signup_user_name, R.id.signup_email, R.id.signup_email_again,
                R.id.signup_password, R.id.signup_password_again};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) form.findViewById(ids[i])).setText(fields[i]);
        }
        return TestSupport.toastAfterClick(form.findViewById(R.id.signup_button));
    }

    @Test
    public void menuSearchOpensTheSearchScreen() throws Exception {
        final WorkActivity activity = TestSupport.openWork("w-work-a");
        final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.action_search));
        // performIdentifierAction runs the item through the menu's callbacks, as a tap on it
        // would.
        toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void relatedItemWithoutATypeOpensAsACollection() throws Exception {
        final WorkActivity activity = TestSupport.openWork("w-work-a");
        final Work work = ((WorkProgressButton) activity.findViewById(R.id.read)).getController().work;
        final Work related = work.related.get(0);
        // The first related item of the loaded work has its type cleared before the tap, so the
        // screen must treat it as a collection.
        related.type = null;
        final View row = TestSupport.find(activity.getWindow().getDecorView(), WorkRelatedView.class);
        TestSupport.find(row, com.cyrelor.base.views.CoverView.class).performClick();
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CollectionActivity.class.getName(), intent.getComponent().getClassName());
        // The collection screen receives the related item's id as its id extra.
        assertEquals(related.id, intent.getStringExtra("id"));
    }

    /**
     * A download outlives its test in the process-wide ScriptProvider: stop it so that no other
     * test meets it.
     */
    private static void stopDownload(final String id) throws Exception {
        // After cancelling, the wait ends when the status is gone or COMPLETE, so a download that
        // had already finished also ends it.
        ScriptProvider.getInstance().cancelDownload(id);
        TestSupport.waitFor(() -> {
            final LoadStatus status = ScriptProvider.getInstance().getStatus(id);
            return status == null || status.getState() == LoadState.COMPLETE;
        });
    }
}
