/*
 * Robolectric tests of a work's download lifecycle as seen from WorkActivity. A finished download
 * of a free work leaves its files under filesDir/content/<id> and switches the read button to
 * Read. A second tap while downloading cancels the download, clearing both the provider status and
 * the directory. Remove deletes the directory. The update check is tested by wrapping bare Work
 * objects whose latestVersion either matches or differs from the stored copy in WorkItems. Button
 * labels change asynchronously, so each test polls them with TestSupport.waitFor instead of
 * asserting at once.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.widget.Button;

import com.cyrelor.base.WorkItem;
import com.cyrelor.base.bundle.AssetProvider.LoadStatus;
import com.cyrelor.base.bundle.AssetProvider.LoadStatus.LoadState;
import com.cyrelor.base.bundle.ScriptProvider;
import com.cyrelor.base.net.models.Work;
import com.graphicindia.reader.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once before any test in the class, so every test shares whatever TestSupport.server
        // sets up.
        TestSupport.server();
    }

    private static File workDir(Context context, String id) {
        // Mirrors the layout the assertions rely on, filesDir/content/<work id>; for example,
        // w-work-b resolves to <filesDir>/content/w-work-b.
        return new File(new File(context.getFilesDir(), "content"), id);
    }

    @Test
    public void freeWorkDownloadsToTheDevice() throws Exception {
        final WorkActivity activity = TestSupport.downloadFromScreen("w-work-b");
        final File dir = workDir(activity, "w-work-b");
        // work.json, the index, the page files (the first page lies in the index) and assets.
        for (String name : new String[] {"work.json", "index.json", "p2.json", "p3.json", "sky.png"}) {
            // The file name is the assertion message, so a failure reports which file is missing.
            assertTrue(name, new File(dir, name).isFile());
        }
        final Button read = (Button) activity.findViewById(R.id.read);
        // The test polls until the label reads Read before checking that the button is enabled.
        TestSupport.waitFor(() -> "Read".equals(read.getText().toString()));
        assertTrue(read.isEnabled());

        // Update detection: the stored work.json's latestVersion against the catalogue's.
        final Work stored = ScriptProvider.getInstance().getWork("w-work-b");
        // A Work carrying only the id and a latestVersion is handed to refreshDownloadStatus,
        // which compares it with the stored copy.
        final Work same = new Work();
        same.id = "w-work-b";
        same.latestVersion = stored.latestVersion;
        final WorkItem current = new WorkItem(activity, null, 0, same);
        current.refreshDownloadStatus();
        assertFalse(current.updateAvailable);
        final Work newer = new Work();
        newer.id = "w-work-b";
        // Appending "1" makes the string differ from the stored one (a stored "3" would become
        // "31"), so the comparison must report an update.
        newer.latestVersion = stored.latestVersion + "1";
        final WorkItem outdated = new WorkItem(activity, null, 0, newer);
        outdated.refreshDownloadStatus();
        assertTrue(outdated.updateAvailable);
    }

    @Test
    public void tapWhileDownloadingCancels() throws Exception {
        final WorkActivity activity = TestSupport.openWork("w-work-a");
        final Button read = (Button) activity.findViewById(R.id.read);
        TestSupport.waitFor(() -> "Download".equals(read.getText().toString()));
        read.performClick();
        TestSupport.waitFor(() -> "Cancel".equals(read.getText().toString()));
        // The status object is captured before the cancelling tap because getStatus returns null
        // afterwards, so only this reference can be seen reaching CANCELED.
        final LoadStatus status = ScriptProvider.getInstance().getStatus("w-work-a");
        read.performClick();
        TestSupport.waitFor(() -> status.getState() == LoadState.CANCELED);
        TestSupport.waitFor(() -> "Download".equals(read.getText().toString()));
        assertEquals(null, ScriptProvider.getInstance().getStatus("w-work-a"));
        // Cancelling must also remove any partly downloaded files, not just reset the button.
        assertFalse(workDir(activity, "w-work-a").exists());
    }

    @Test
    public void removeDeletesTheDownloadedWork() throws Exception {
        final WorkActivity activity = TestSupport.downloadFromScreen("w-work-b");
        final Button remove = (Button) activity.findViewById(R.id.remove);
        TestSupport.waitFor(() -> remove.getVisibility() == android.view.View.VISIBLE);
        remove.performClick();
        // The directory is checked right after the click, without waiting, so deletion is expected
        // to be synchronous; only the button label is polled.
        assertFalse(workDir(activity, "w-work-b").exists());
        final Button read = (Button) activity.findViewById(R.id.read);
        TestSupport.waitFor(() -> "Download".equals(read.getText().toString()));
    }
}
