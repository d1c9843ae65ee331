package com.cyrelor.reader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.cyrelor.base.userdata.PurchaseConfig;
import com.cyrelor.reader.activities.MainActivity;
import com.graphicindia.reader.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BundleTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.server();
    }

    @Test
    public void bundleShowsHeaderAndSectionsAndSignedOutButtonOpensSignIn() throws Exception {
        PurchaseConfig.getInstance(RuntimeEnvironment.getApplication()).signOut();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> TestSupport.textView(main.getWindow().getDecorView(), "Starter Pack") != null);
        View item = TestSupport.textView(main.getWindow().getDecorView(), "Starter Pack");
        while (!item.hasOnClickListeners()) {
            item = (View) item.getParent();
        }
        item.performClick();
        final Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BundleActivity.class.getName(), intent.getComponent().getClassName());

        final BundleActivity bundle = Robolectric.buildActivity(BundleActivity.class, intent).setup().get();
        final View root = bundle.getWindow().getDecorView();
        TestSupport.waitFor(() -> TestSupport.texts(root).containsAll(Arrays.asList("Starter Pack",
                "Two works and two videos", "Works", "Extras")));
        System.out.println(TestSupport.texts(root));
        assertTrue(TestSupport.texts(root).toString().contains("A second issue, a mystery and two short films"));
        TestSupport.waitFor(() -> ((ImageView) bundle.findViewById(R.id.bundle_cover)).getDrawable() != null);
        final View button = bundle.findViewById(R.id.bundle_button);
        assertEquals(View.VISIBLE, button.getVisibility());

        button.performClick();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final Intent signIn = shadowOf(bundle).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals("extra_signin", signIn.getStringExtra("extra_account_intent"));
    }
}
