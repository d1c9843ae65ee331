/*
 * Tests of the series screen: reaching it from the store drawer, opening a work by tapping a
 * cover, rebinding cells the grid reuses, and keeping a cell's read button usable after it opens
 * the reader or an update prompt. cell() walks up from a text view to its SeriesWorkGridView, and
 * openSeries() builds the screen for series_skyline and waits for its issues. The update case
 * rewrites the downloaded work.json so the cell offers Update. It signs in inside try/finally so
 * that PurchaseConfig is signed out again afterwards.
 */
package com.cyrelor.reader;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import com.cyrelor.base.userdata.PurchaseConfig;
import com.cyrelor.reader.activities.MainActivity;
import com.cyrelor.reader.views.SeriesWorkGridView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.graphicindia.reader.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
        // tap's result is the wait condition, so the tap is retried until it reports success once
        // the series entry is present.
        TestSupport.waitFor(() -> TestSupport.tap(panel, "Skyline Runner"));
        final Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SeriesActivity.class.getName(), intent.getComponent().getClassName());

        final SeriesActivity series = Robolectric.buildActivity(SeriesActivity.class, intent).setup().get();
        final View root = series.getWindow().getDecorView();
        TestSupport.waitFor(() -> TestSupport.texts(root).containsAll(Arrays.asList(
                "Issue 1: Rooftops", "Issue 2: Undercity", "Issue 3: The Spire")));
        assertTrue(TestSupport.texts(root).contains("Skyline Runner"));

        // the cover has no listener of its own: a tap on it is the cell's
        View cover = cell(root, "Issue 2: Undercity").findViewById(R.id.cover);
        // Climbs from the cover to the nearest ancestor that has a click listener, the cell's, and
        // clicks that.
        while (!cover.hasOnClickListeners()) {
            cover = (View) cover.getParent();
        }
        cover.performClick();
        final Intent work = shadowOf(series).getNextStartedActivity();
        assertEquals(WorkActivity.class.getName(), work.getComponent().getClassName());
        // The Issue 2 cell belongs to work w-work-b, which is the id the work screen receives.
        assertEquals("w-work-b", work.getStringExtra("id"));

        // A cell the grid recycles shows the work of the position it is reused for.
        final GridView grid = TestSupport.find(root, GridView.class);
        // Passing position 0's view as convertView for position 1 checks that the adapter rebinds
        // both the work id and the text instead of keeping position 0's.
        final View first = grid.getAdapter().getView(0, null, grid);
        final SeriesWorkGridView reused = (SeriesWorkGridView) grid.getAdapter().getView(1, first, grid);
        assertEquals("w-work-b", reused.getWorkId());
        assertTrue(TestSupport.texts(reused).contains("Issue 2: Undercity"));
    }

    @Test
    public void cellReadButtonTakesTapsAgainAfterTheReaderOrTheUpdatePrompt() throws Exception {
        // A finished download is needed so the cell shows Read rather than Download.
        TestSupport.downloadFromScreen("w-work-b");
        SeriesActivity series = openSeries();
        final Button read = (Button) cell(series.getWindow().getDecorView(), "Issue 2: Undercity").findViewById(R.id.read);
        TestSupport.waitFor(() -> "Read".equals(read.getText().toString()));
        read.performClick();
        assertEquals(ReaderActivity.class.getName(), shadowOf(series).getNextStartedActivity().getComponent().getClassName());
        // Right after starting the reader, the button must still be enabled for the next tap.
        assertTrue(read.isEnabled());

        // The stored copy is older than the catalogue's, so the cell offers the update. Signed in,
        // its Update loads nothing on this screen, which hands purchases to no one.
        final File stored = new File(new File(new File(series.getFilesDir(), "content"), "w-work-b"), "work.json");
        // Only latestVersion is rewritten, to "0", and the rest of the stored JSON is kept, so the
        // catalogue's version differs and the cell offers Update.
        final JsonObject json = new JsonParser().parse(new String(Files.readAllBytes(stored.toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        json.addProperty("latestVersion", "0");
        Files.write(stored.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        TestSupport.signIn("reader@reader.example", "reader123");
        try {
            // The screen is rebuilt so that the cell reads the edited file.
            series = openSeries();
            final Button update = (Button) cell(series.getWindow().getDecorView(), "Issue 2: Undercity").findViewById(R.id.read);
            TestSupport.waitFor(() -> "Update".equals(update.getText().toString()));
            // The previous latest dialog, possibly null, is kept so the wait can tell when the
            // update tap shows a new one.
            final AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            update.performClick();
            TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
            final AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // Accepting the prompt dismisses it; once it has closed, the Update button must accept
            // taps again.
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestSupport.waitFor(() -> !prompt.isShowing());
            assertTrue(update.isEnabled());
        } finally {
            PurchaseConfig.getInstance(RuntimeEnvironment.getApplication()).signOut();
        }
    }

    private static SeriesActivity openSeries() throws Exception {
        // Builds the screen from newIntent for series_skyline and waits for an issue title, so
        // callers get a loaded grid.
        final SeriesActivity series = Robolectric.buildActivity(SeriesActivity.class,
                SeriesActivity.newIntent(RuntimeEnvironment.getApplication(), "series_skyline")).setup().get();
        TestSupport.waitFor(() -> TestSupport.texts(series.getWindow().getDecorView()).contains("Issue 2: Undercity"));
        return series;
    }

    /** The grid cell that holds the text. */
    private static SeriesWorkGridView cell(View root, String text) {
        // Starts at the view that shows the text and walks up its parents until it reaches the
        // enclosing cell.
        View view = TestSupport.textView(root, text);
        while (!(view instanceof SeriesWorkGridView)) {
            view = (View) view.getParent();
        }
        return (SeriesWorkGridView) view;
    }
}
