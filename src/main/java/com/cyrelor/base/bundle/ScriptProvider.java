/*
 * Keeps one shared registry of per-work script downloads and tells callers where a work's files
 * live. In-flight downloaders sit in a map keyed by work id, guarded by this object's monitor, and
 * at most two of them are started at once. When a downloader completes, its working directory
 * replaces the work's folder under the app's files/content directory, the work is marked finished
 * in ReaderPrefs and a completion notification is posted; the entry then leaves the map and queued
 * downloads start. Asset, status and work-list reads check the map first and fall back to the
 * content directory, so a work can be read while it is still downloading. Deleting a work removes
 * its folder, its notification, its analytics state and its subscription row.
 */
package com.cyrelor.base.bundle;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.cyrelor.base.Application;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.FileUtils;
import com.cyrelor.base.core.util.ListUtils;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.notifications.NotificationScheduler;
import com.cyrelor.base.userdata.ReaderPrefs;
import com.cyrelor.base.userdata.SeriesData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public final class ScriptProvider implements AssetProvider {
    /**
     * Lazily creates the single provider; the synchronized modifier stops two first callers from
     * each building one.
     */
    public static synchronized ScriptProvider getInstance() {
        if (instance == null) {
            instance = new ScriptProvider();
        }
        return instance;
    }

    private ScriptProvider() {
    }

    /**
     * Returns the progress object callers observe. A repeat request for the same work and URL
     * reuses the running downloader. A different URL cancels the old downloader, and the new
     * downloader then overwrites its map entry. Throws NullPointerException if scriptUrl is null
     * while a downloader for the work exists.
     */
    public synchronized LoadStatus downloadWork(final String workId, final String scriptUrl) {
        ScriptDownloader downloader = downloaders.get(workId);
        if (downloader != null) {
            if (scriptUrl.equals(downloader.scriptUrl)) {
                // downloader already in progress, just return it
                return downloader.progress;
            } else {
                // downloader for a different url, cancel it
                downloader.cancel();
            }
        }

        // Stays null if the content directory cannot be created; the downloader is still built
        // with it.
        File workDir = null;
        try {
            workDir = getWorkDirectory(workId);
        } catch (IOException e) {
            // ignored
        }

        // The callbacks run outside the provider lock, so each one takes the monitor only for the
        // map removal and relies on startQueuedDownloads to lock itself.
        ScriptDownloader.ScriptListener listener = new ScriptDownloader.ScriptListener() {

            // Receives the downloader's finished working directory. After moving it into place and
            // freeing the slot, it returns the folder where the files now live.
            @Override
            public File moveWorkingDirectory(File workingDirectory) throws IOException {
                Log.i(TAG, "onComplete: workId=" + workId);
                onDownloadComplete(workId, scriptUrl, workingDirectory);
                synchronized (ScriptProvider.this) {
                    downloaders.remove(workId);
                }
                startQueuedDownloads();
                return getWorkDirectory(workId);
            }

            // Frees this work's slot so a queued downloader can start.
            @Override
            public void onFinished() {
                synchronized (ScriptProvider.this) {
                    downloaders.remove(workId);
                }
                startQueuedDownloads();
            }
        };

        // create new downloader and record it
        downloader = new ScriptDownloader(Application.getContext(), workId, scriptUrl, workDir, listener);
        // The entry must be recorded before startQueuedDownloads runs, so that the new downloader
        // counts as queued and may start at once.
        downloaders.put(workId, downloader);

        // start downloader if the limit has not been reached
        startQueuedDownloads();

        return downloader.progress;
    }

    /**
     * Downloaders stay in the map from creation until a listener callback removes them, so entries
     * that report started count against the limit. Example: with three entries, one started and
     * two not, toStart = 2 - (3 - 2) = 1, so one more starts. Candidates come from HashMap
     * iteration, whose order is unspecified, so queued downloads do not start in request order.
     */
    private synchronized void startQueuedDownloads() {
        int total = downloaders.size();
        if (total == 0) {
            // nothing to start
            return;
        }

        LinkedList<ScriptDownloader> queued = new LinkedList<>();
        for (ScriptDownloader d : downloaders.values()) {
            if (!d.isStarted()) {
                queued.add(d);
            }
        }

        // start download if the maximum allowed is not reached
        final int maxDownloads = 2;
        int toStart = maxDownloads - (total - queued.size());
        while (toStart > 0 && queued.size() > 0) {
            queued.pop().start();
            toStart -= 1;
        }
    }

    /**
     * Only asks a registered downloader to cancel; the entry is not removed here, and an unknown
     * work id is ignored.
     */
    public synchronized void cancelDownload(final String workId) {
        ScriptDownloader downloader = downloaders.get(workId);
        if (downloader != null) {
            downloader.cancel();
        }
    }

    /**
     * Deletes each work in turn and ignores the per-work results.
     */
    public void deleteSeries(final Series series) {
        for (Work work : ListUtils.nonNull(series.works)) {
            // clean-up old data
            deleteWork(work.id);
        }
    }

    /**
     * Notification and analytics state are cleared first, even if the folder cannot be deleted.
     * Returns false only when the content directory cannot be created or FileUtils.delete throws.
     * The subscription row is dropped only after the folder delete succeeds, and only when the
     * application's subscription cache is non-null.
     */
    public boolean deleteWork(final String workId) {
        boolean status = false;

        // clear local book data
        NotificationScheduler.getInstance().cancelNotification(Application.getContext(), workId);
        Analytics.getInstance().clearWork(workId);
        try {
            FileUtils.delete(getWorkDirectory(workId));

            // if subscription is enabled, clear up list
            if (Application.appProperties.isSubscriptionEnabled()) {
                SeriesData subscriptionCache = ((Application) Application.getContext()).getSubscriptionCache();
                if (subscriptionCache != null) {
                    subscriptionCache.removeSubscription(workId);
                }
            }
            status = true;
        } catch (IOException e) {
            Log.e(TAG, "deleteWork: failed to delete workId=" + workId);
        }

        return status;
    }

    /**
     * Runs on the downloader's callback path. The old folder is deleted before renameTo, because a
     * rename onto an existing non-empty directory fails. If the rename still fails, the
     * IOException leaves the work unmarked and no notification is sent.
     */
    private void onDownloadComplete(String workId, String scriptUrl, File downloadDirectory) throws IOException {
        Log.d(TAG, "onDownloadComplete: workId=" + workId);

        // clear existing directory
        File workDirectory = getWorkDirectory(workId);
        FileUtils.delete(workDirectory);

        // move downloaded directory into place
        if (!downloadDirectory.renameTo(workDirectory)) {
            throw new IOException("failed to rename downloadDirectory to workDirectory");
        }

        // record this work in the reader data once its download has finished
        ReaderPrefs.getInstance(Application.getContext()).markFinished(workId);

        // start a notification that this work is complete
        NotificationScheduler.getInstance().notifyDownloadComplete(Application.getContext(), workId);
    }

    /**
     * Creates files/content on first use. An IOException here makes every method that needs a work
     * directory fail or fall back.
     */
    private File getContentDirectory() throws IOException {
        File contentDir = new File(Application.getContext().getFilesDir(), "content");
        if (!contentDir.exists()) {
            Log.i(TAG, "getContentDirectory: creating=" + contentDir);
            if (!contentDir.mkdirs()) {
                Log.e(TAG, "getContentDirectory: failed to create=" + contentDir);
                throw new IOException("failed to create content directory");
            }
        }
        return contentDir;
    }

    /**
     * The work id is used directly as the folder name under the content directory.
     */
    private File getWorkDirectory(final String workId) throws IOException {
        return new File(getContentDirectory(), workId);
    }

    /**
     * A live downloader's progress takes precedence over anything on disk; otherwise an existing
     * folder means complete. Returns null when neither holds, or when the content directory cannot
     * be created.
     */
    @Override
    public synchronized LoadStatus getStatus(final String workId) {
        LoadStatus status = null;

        // check if it's downloading
        ScriptDownloader downloader = downloaders.get(workId);
        if (downloader != null) {
            status = downloader.progress;
        } else {
            try {
                // check if works is ready
                File workDir = getWorkDirectory(workId);
                if (workDir.exists()) {
                    status = LoadStatus.complete;
                }
            } catch (IOException e) {
                Log.e(TAG, "getStatus: failed", e);
            }
        }

        return status;
    }

    /**
     * Reads index.json through the same downloader-then-disk lookup and decryption as any other
     * asset.
     */
    @Override
    public InputStream openIndex(String workId) throws IOException {
        return openFile(workId, "index.json");
    }

    /**
     * The lock covers only the map lookup, so slow reads from the downloader or disk do not block
     * other provider calls. A failed read from the downloader is logged and the disk copy is tried
     * instead. A missing file on disk surfaces as FileNotFoundException from FileInputStream.
     */
    @Override
    public InputStream openFile(final String workId, final String name) throws IOException {
        ScriptDownloader d;
        synchronized (this) {
            d = downloaders.get(workId);
        }
        if (d != null) {
            try {
                return StreamDecryptor.decrypt(d.readAsset(name));
            } catch (IOException e) {
                Log.i(TAG, "getAsset: have downloader, get from it failed", e);
            }
        }
        File workDirectory = getWorkDirectory(workId);
        File assetFile = new File(workDirectory, name);
        return StreamDecryptor.decrypt(new FileInputStream(assetFile));
    }

    /**
     * Same lookup order as openFile, but returns the raw stream without decryption; used for
     * work.json and the cover image.
     */
    private InputStream getPlainAsset(final String workId, final String name) throws IOException {
        ScriptDownloader d;
        synchronized (this) {
            d = downloaders.get(workId);
        }
        if (d != null) {
            try {
                return d.readAsset(name);
            } catch (IOException e) {
                Log.i(TAG, "getPlainAsset: have downloader, get from it failed", e);
            }
        }
        File workDirectory = getWorkDirectory(workId);
        File assetFile = new File(workDirectory, name);
        return new FileInputStream(assetFile);
    }

    /**
     * Checks only the finished work folder, not a running downloader. Returns null for a missing
     * file or a content directory that cannot be created.
     */
    public File getAssetFile(final String workId, final String name) {
        File assetFile;
        try {
            File workDirectory = getWorkDirectory(workId);
            assetFile = new File(workDirectory, name);
            if (!assetFile.exists()) {
                assetFile = null;
            }
        } catch (IOException e) {
            Log.e(TAG, "getAssetUri: failed", e);
            assetFile = null;
        }

        return assetFile;
    }

    /**
     * Unlike readWork, this lets failures propagate: an IOException when the asset cannot be
     * opened, and Gson's JsonParseException when work.json is malformed. The reader is closed in
     * every case.
     */
    public Work getWork(final String workId) throws IOException {
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(getPlainAsset(workId, "work.json"));
            return new Gson().fromJson(reader, Work.class);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // don't care
                }
            }
        }
    }

    public InputStream getCoverLandscape(final String workId) throws IOException {
        return getPlainAsset(workId, "cover_landscape.jpg");
    }

    /**
     * Lists works from every directory whose name starts with w- and holds a readable work.json.
     * It then adds the work object of each in-flight downloader whose progress reports ready.
     * Returns null only when the content directory cannot be created, so callers can tell that
     * apart from an empty list.
     */
    public LinkedList<Work> getWorksOnDevice() {
        LinkedList<Work> works = new LinkedList<Work>();

        boolean success = true;
        try {
            File contentDir = getContentDirectory();
            File[] files = contentDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.getName().startsWith("w-") &&
                            file.isDirectory()) {
                        File workFile = new File(file, "work.json");
                        Work work = readWork(workFile);
                        if (work != null) {
                            works.add(work);
                        }
                    }
                }
            }

            // add works not on disk
            synchronized (this) {
                for (Map.Entry<String, ScriptDownloader> e : downloaders.entrySet()) {
                    ScriptDownloader d = e.getValue();
                    if (d.progress.isReady()) {
                        works.add(d.work);
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "getWorksOnDevice: failed", e);
            success = false;
        }

        return success ? works : null;
    }

    /**
     * Same scan as getWorksOnDevice, but keeps only disk works with a non-empty subscriptions
     * list; ready downloader works are added without that filter. On failure it logs and returns
     * whatever was collected, never null.
     */
    public LinkedList<Work> getSubscribedWorksOnDevice() {
        LinkedList<Work> works = new LinkedList<Work>();

        try {
            File contentDir = getContentDirectory();
            File[] files = contentDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.getName().startsWith("w-") &&
                            file.isDirectory()) {
                        File workFile = new File(file, "work.json");
                        Work work = readWork(workFile);
                        if (work != null && !work.subscriptions.isEmpty()) {
                            works.add(work);
                        }
                    }
                }
            }

            // add works not on disk
            synchronized (this) {
                for (Map.Entry<String, ScriptDownloader> e : downloaders.entrySet()) {
                    ScriptDownloader d = e.getValue();
                    if (d.progress.isReady()) {
                        works.add(d.work);
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "getWorksOnDevice: failed", e);
        }

        return works;
    }

    private static final String TAG = "ScriptProvider";

    /**
     * Returns null when the file cannot be opened, read or parsed.
     */
    public static Work readWork(final File workFile) {
        Work work = null;
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(new FileInputStream(workFile));
            work = new Gson().fromJson(reader, Work.class);
        } catch (IOException | JsonParseException e) {
            Log.e(TAG, "failed to load work data", e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                // don't care
            }
        }
        return work;
    }

    // downloaders associated with each work on disk
    private final HashMap<String, ScriptDownloader> downloaders = new HashMap<>();

    /**
     * Set once by getInstance; all access goes through that synchronized method.
     */
    private static ScriptProvider instance;
}
