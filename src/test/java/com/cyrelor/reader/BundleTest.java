/*
 * Robolectric tests of BundleActivity opened from bundle deep links, run against the test server
 * and a test InAppBilling. The first test checks the header texts, both list sections, the cover
 * image, and the buy button showing the store price. It then checks that a signed-out tap asks to
 * sign in, that an unknown bundle shows the load error, and that a link without an id creates no
 * bundle fragment. The second test detaches and reattaches the header, rebinds it to a new
 * ItemObservable, and expects the button to follow results put into that observable. The third
 * stores an owned purchase that must be rejected, taps buy, and expects the button to end up
 * priced and enabled again. InAppBilling's owned state and the sign-in are static, so they are
 * undone in a finally block.
 */
package com.cyrelor.reader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ImageView;

import com.android.vending.billing.InAppBilling;

import com.cyrelor.base.BillingManager;
import com.cyrelor.base.ItemObservable;
import com.cyrelor.base.net.models.ItemBundle;
import com.cyrelor.base.userdata.PurchaseConfig;
import com.graphicindia.reader.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BundleTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once before the class's tests so the bundle and its cover load from it.
        TestSupport.server();
    }

    @Test
    public void bundleShowsHeaderAndSectionsAndSignedOutButtonOpensSignIn() throws Exception {
        // Signs out explicitly, since a user left signed in by another test would change the
        // button's behaviour.
        PurchaseConfig.getInstance(RuntimeEnvironment.getApplication()).signOut();
        final BundleActivity bundle = Robolectric.buildActivity(BundleActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("graphicindia://bundle/bundle_starter"))).setup().get();
        final View root = bundle.getWindow().getDecorView();
        // The header and the first section load without blocking, so the test waits for all four
        // texts together.
        TestSupport.waitFor(() -> TestSupport.texts(root).containsAll(Arrays.asList("Starter Pack",
                "Two works and two videos", "A second issue, a mystery and two short films to start your shelf.",
                "Works")));
        // the second section lies below the fold: the list's rows as it would draw them
        final ListView list = TestSupport.find(root, ListView.class);
        final List<String> rows = new ArrayList<>();
        // Asking the adapter for every row's view renders rows the list has not laid out, and
        // collects the texts they would show.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.addAll(TestSupport.texts(list.getAdapter().getView(i, null, list)));
        }
        assertTrue(rows.containsAll(Arrays.asList("Works", "Extras")));
        // The cover loads separately from the texts, so it gets its own wait.
        TestSupport.waitFor(() -> ((ImageView) bundle.findViewById(R.id.bundle_cover)).getDrawable() != null);
        final Button button = bundle.findViewById(R.id.bundle_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        // signed out too, the first load shows the store's price for the bundle's SKU
        TestSupport.waitFor(() -> "$1.99".contentEquals(button.getText()) && button.isEnabled());

        button.performClick();
        // For a signed-out user the tap only shows a dialog; its positive button is what leads to
        // sign in.
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The sign-in activity may start after the click returns, so the test polls with peek
        // before consuming the intent.
        TestSupport.waitFor(() -> shadowOf(bundle).peekNextStartedActivity() != null);
        final Intent signIn = shadowOf(bundle).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals("extra_signin", signIn.getStringExtra("extra_account_intent"));

        // An unknown bundle shows the load error, and its screen closes cleanly.
        final ActivityController<BundleActivity> unknown = Robolectric.buildActivity(BundleActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("graphicindia://bundle/no_such_bundle"))).setup();
        TestSupport.waitFor(() -> TestSupport.texts(unknown.get().getWindow().getDecorView())
                .contains(bundle.getString(R.string.error_load)));
        // Pausing, stopping and destroying the activity while the error shows must not throw.
        unknown.pause().stop().destroy();

        // A bundle link that names no bundle opens without one.
        final BundleActivity none = Robolectric.buildActivity(BundleActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("graphicindia://bundle"))).setup().get();
        // With no bundle id in the link, the activity never adds the fragment under this tag.
        assertNull(none.getFragmentManager().findFragmentByTag("bundle_fragment_tag"));
    }

    @Test
    public void headerLeavesTheWindowAndComesBackBoundAgainOrNeverBound() throws Exception {
        final BundleActivity bundle = Robolectric.buildActivity(BundleActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("graphicindia://bundle/bundle_starter"))).setup().get();
        final Button button = bundle.findViewById(R.id.bundle_button);
        // Waiting for the price ensures the header is bound to the loaded bundle before it is
        // moved.
        TestSupport.waitFor(() -> "$1.99".contentEquals(button.getText()));
        // The buy button sits directly inside the header view, so its parent is the header.
        final BundleItemHeaderView header = (BundleItemHeaderView) button.getParent();
        final ViewGroup parent = (ViewGroup) header.getParent();
        // Removing the header and adding it back at the top makes it leave the window and attach
        // again.
        parent.removeView(header);
        parent.addView(header, 0);

        final ItemBundle again = new ItemBundle();
        again.name = "Starter Pack";
        again.paid = true;
        final ItemObservable observable = new ItemObservable(0, again, new Handler());
        // Binding replaces both the bundle shown and the observable the button listens to.
        header.bind(again, observable);
        assertTrue(TestSupport.texts(header).contains("Starter Pack"));
        // the button follows the new observable's results
        final BillingManager.ItemResult priced = new BillingManager.ItemResult("$2.99", null, null);
        // Marked as queried before it is put, so the observable receives a result that already has
        // its price queried.
        priced.priceQueried.set(true);
        observable.putResult("sku", priced);
        // The button must switch to the price from the new observable, which shows it no longer
        // follows the earlier one.
        TestSupport.waitFor(() -> "$2.99".contentEquals(button.getText()));

        // A header that leaves the window before any bind leaves cleanly.
        final BundleItemHeaderView unbound = new BundleItemHeaderView(bundle);
        // A header that was never bound is attached and detached at once; the test passes if
        // neither step throws.
        parent.addView(unbound);
        parent.removeView(unbound);
    }

    @Test
    public void signedInTapTriesThePurchaseAndEndsUnpaidWhateverAForgedReceiptSays() throws Exception {
        TestSupport.signIn("reader@reader.example", "reader123");
        final String sku = "reader.work.bundle_starter.tier2";
        // Marks the SKU as owned with a receipt and signature that must not pass the receipt
        // check.
        InAppBilling.setOwned(sku, "{\"orderId\":\"forged\",\"productId\":\"" + sku + "\"}", "Zm9yZ2Vk");
        try {
            final BundleActivity bundle = Robolectric.buildActivity(BundleActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("graphicindia://bundle/bundle_starter"))).setup().get();
            final Button button = bundle.findViewById(R.id.bundle_button);
            // the forged receipt fails the key check: priced, not Owned
            TestSupport.waitFor(() -> "$1.99".contentEquals(button.getText()) && button.isEnabled());

            button.performClick();
            // The button is disabled as soon as it is clicked, before any purchase result arrives.
            assertFalse(button.isEnabled());
            // The refusal can only be seen in BillingManager's log, so the test waits for the line
            // naming this SKU as not available.
            TestSupport.waitFor(() -> ShadowLog.getLogsForTag("BillingManager").stream()
                    .anyMatch(log -> log.msg.startsWith("purchase: " + sku + " not available")));
            // After the refusal, the button must show the price and be enabled again rather than
            // showing Owned.
            TestSupport.waitFor(() -> "$1.99".contentEquals(button.getText()) && button.isEnabled());
        } finally {
            // Runs even when an assertion fails, so the owned entry and the signed-in user never
            // reach later tests.
            InAppBilling.setOwned(sku, null, null);
            PurchaseConfig.getInstance(RuntimeEnvironment.getApplication()).signOut();
        }
    }
}
