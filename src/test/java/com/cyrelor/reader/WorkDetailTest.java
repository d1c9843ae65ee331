package com.cyrelor.reader;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrelor.base.Application;
import com.cyrelor.base.BillingManager;
import com.cyrelor.base.WorkItem;
import com.cyrelor.base.net.models.CyrelorPurchase;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.userdata.ReaderPrefs;
import com.cyrelor.base.views.HorizontalImageViewer;
import com.cyrelor.reader.views.WorkPreviewView;
import com.cyrelor.reader.views.WorkRelatedView;
import com.cyrelor.reader.views.WorkSeriesView;
import com.graphicindia.reader.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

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

    private static WorkActivity open(String id) throws Exception {
        final WorkActivity activity = Robolectric.buildActivity(WorkActivity.class,
                WorkActivity.newIntent(RuntimeEnvironment.getApplication(), id)).setup().get();
        TestSupport.waitFor(() -> activity.findViewById(R.id.read) != null);
        return activity;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void freeWorkShowsItsSectionsAndReadStartsTheDownload() throws Exception {
        final WorkActivity activity = open("work_free_1");
        final View root = activity.getWindow().getDecorView();
        final List<String> texts = TestSupport.texts(root);
        assertTrue(texts.toString(), texts.contains("Skyline Runner"));
        assertTrue(texts.toString(), texts.contains("Issue 1: Rooftops"));
        final HorizontalImageViewer previews = find(find(root, WorkPreviewView.class), HorizontalImageViewer.class);
        assertEquals(3, countCovers(previews));
        assertNotNull(find(root, WorkSeriesView.class));
        final WorkRelatedView related = find(root, WorkRelatedView.class);
        assertTrue(TestSupport.texts(related).toString(), TestSupport.texts(related).size() >= 2);

        activity.findViewById(R.id.read).performClick();
        // The script request answered with its redirect starts the download, which records the work.
        TestSupport.waitFor(() -> ReaderPrefs.getInstance(activity).isFinished("work_free_1"));
        // Its series is kept on the device for grouping My Books offline.
        assertEquals("Skyline Runner", ReaderPrefs.getInstance(activity).getSeriesData("series_skyline").name);
    }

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
        final WorkActivity activity = open("work_paid_1");
        // The billing loader answers before the purchase can reach it.
        TestSupport.waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.work)
                .getLoaderManager().getLoader(1) != null);
        activity.findViewById(R.id.read).performClick();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.error_iab), shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Skyline Runner"));
        assertTrue(!ReaderPrefs.getInstance(activity).isFinished("work_paid_1"));
    }

    @Test
    public void previewTapOpensTheImageViewer() throws Exception {
        final WorkActivity activity = open("work_free_1");
        final View root = activity.getWindow().getDecorView();
        final HorizontalImageViewer previews = find(find(root, WorkPreviewView.class), HorizontalImageViewer.class);
        find(previews, com.cyrelor.base.views.CoverView.class).performClick();

        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), intent.getComponent().getClassName());
        final ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
        assertEquals(3, countCovers(viewer.findViewById(R.id.image_viewer)));
    }

    @Test
    public void geoRestrictedWorkShowsTheUnavailableBanner() throws Exception {
        final WorkActivity activity = open("work_restricted");
        TestSupport.waitFor(() -> Application.configObservable.country != null);
        final TextView banner = (TextView) activity.findViewById(R.id.unavailable);
        TestSupport.waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.series_unavailable_geo), banner.getText().toString());
        assertTrue(!activity.findViewById(R.id.read).isEnabled());
    }

    @Test
    public void skuChoice() throws Exception {
        final List<String> skus = Arrays.asList("reader.series.series_skyline", "reader.work.work_paid_1");
        assertEquals("reader.work.work_paid_1", BillingManager.findSku("work_paid_1", skus));
        assertEquals("reader.series.series_skyline", BillingManager.findSku("work_other", skus));
        assertNull(BillingManager.findSku("work_paid_1", Arrays.<String>asList()));

        final Work work = new Work();
        work.id = "work_paid_1";
        final WorkItem item = new WorkItem(RuntimeEnvironment.getApplication(), null, 0, work);
        final BillingManager.ItemResult priced = new BillingManager.ItemResult("$0.99", null, null);
        final BillingManager.ItemResult unknown = new BillingManager.ItemResult(null, null, "unknown product");
        final BillingManager.ItemResult owned = new BillingManager.ItemResult(null, new CyrelorPurchase(), null);
        item.putSku("a", priced);
        assertNull(item.findBestSku());
        item.putSku("b", unknown);
        assertSame(unknown, item.findBestSku());
        item.putSku("c", owned);
        assertSame(owned, item.findBestSku());
    }
}
