/*
 * Checks ScriptDownloader and ScriptProvider against the local test server. Asset names that climb
 * out of the cache are refused with an error state, and a script without page images still
 * completes. The provider runs at most two downloads at once, reports a work ready before its
 * assets finish, and posts a notification for each completed work. Progress is read from each
 * LoadStatus as the downloads report it.
 */
package com.cyrelor.base.bundle;

import android.app.NotificationManager;
import android.content.Context;

import com.cyrelor.base.bundle.AssetProvider.LoadStatus;
import com.cyrelor.base.bundle.AssetProvider.LoadStatus.LoadState;
import com.cyrelor.base.notifications.NotificationScheduler;
import com.cyrelor.reader.TestSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScriptDownloaderTest {

    private static String scriptUrl(String workId) throws Exception {
        // Script URLs point at the loopback server's port, under content/works/<id>/index.json.
        return "http://127.0.0.1:" + TestSupport.server().getPort() + "/content/works/" + workId + "/index.json";
    }

    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.server();
    }

    @Test
    public void escapingPathIsRejectedAndAFailingAssetSetsError() throws Exception {
        final File cache = RuntimeEnvironment.getApplication().getCacheDir();
        final ScriptDownloader downloader = new ScriptDownloader(RuntimeEnvironment.getApplication(),
                "w-work-b", scriptUrl("w-work-b"), cache, null);
        try {
            // A name with ../ parts is refused with an IOException whose message starts with
            // "invalid file name".
            downloader.readAsset("../../work.json");
            fail("escaping name read");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("invalid file name"));
        }
        // downloadAsset returns -1 for the same kind of name and moves progress to ERROR.
        assertEquals(-1, downloader.downloadAsset("../escape.png"));
        assertEquals(LoadState.ERROR, downloader.progress.getState());
        // The file is looked for in the cache's parent, which is where "../escape.png" would have
        // landed.
        assertFalse(new File(cache.getParentFile(), "escape.png").exists());
        // A cancel after the failure leaves it reported as it was.
        downloader.cancel();
        assertEquals(LoadState.ERROR, downloader.progress.getState());
    }

    @Test
    public void aScriptWhosePagesHaveNoImagesCompletes() throws Exception {
        final File cache = RuntimeEnvironment.getApplication().getCacheDir();
        final ScriptDownloader downloader = new ScriptDownloader(RuntimeEnvironment.getApplication(),
                "w-work-b", scriptUrl("w-plain"), cache, null);
        downloader.start();
        TestSupport.waitFor(() -> downloader.progress.getState() == LoadState.COMPLETE);
    }

    @Test
    public void readyOnceTheFirstPageIsInAtMostTwoRunAndCompletionNotifies() throws Exception {
        // Off every work's screen: a work screen left open by an earlier test suppresses its work.
        NotificationScheduler.getInstance().suppressTags(RuntimeEnvironment.getApplication(), new HashSet<String>());
        final ScriptProvider provider = ScriptProvider.getInstance();
        final AtomicBoolean readyBeforeComplete = new AtomicBoolean();
        final LoadStatus a = provider.downloadWork("w-work-a", scriptUrl("w-work-a"));
        // The observer records whether the work ever reported ASSETS with isReady true, that is,
        // ready while its assets were still loading.
        a.addObserver((o, arg) -> {
            if (a.getState() == LoadState.ASSETS && a.isReady()) {
                readyBeforeComplete.set(true);
            }
        });
        provider.downloadWork("w-work-b", scriptUrl("w-work-b"));
        // This third download reuses w-work-b's script URL under its own id, w-paid-2.
        final LoadStatus third = provider.downloadWork("w-paid-2", scriptUrl("w-work-b"));
        // Two downloads run; the third waits for a free slot.
        assertEquals(LoadState.INITIAL, third.getState());

        TestSupport.waitFor(() -> a.getState() == LoadState.COMPLETE
                && third.getState() == LoadState.COMPLETE);
        assertTrue(readyBeforeComplete.get());
        // Off the work's screen, each completed download posts its notification.
        final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are looked up with the work id as tag and 1 as id.
        TestSupport.waitFor(() -> shadowOf(manager).getNotification("w-work-a", 1) != null
                && shadowOf(manager).getNotification("w-paid-2", 1) != null);
    }
}
