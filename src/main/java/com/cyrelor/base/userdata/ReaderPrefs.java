/*
 * Keeps per-work reading state in one private SharedPreferences file. That state covers the
 * last-read position, the trail of linked pages, series details for offline grouping, one-shot
 * notification flags and the set of works whose download finished. Each piece is a small holder
 * type that builds its own key from an id and encodes its fields as one delimited string. Callers
 * create the holder, fill it, and pass it either an editor to save or the preferences to load.
 * Reading snapshots are written as JPEG files under the app's files/snapshots directory, and one
 * shared instance is bound to the context from its first request.
 */
package com.cyrelor.base.userdata;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.cyrelor.base.core.util.StringUtils;
import com.cyrelor.base.net.models.Item;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Locale;

public class ReaderPrefs {
    /**
     * Last-read position of one work, stored under last_read_page:<workId> as
     * pageId:chapterId:0-or-1:timestamp. Natural order is newest first.
     */
    public static final class DownloadRecord implements Comparable {
        public final String workId;
        public String pageId;
        public String chapterId;
        public long timestamp;
        public boolean finished;

        @Override
        public int compareTo(Object another) {
            return compareByTime((DownloadRecord) another);
        }

        private DownloadRecord(String workId) {
            this.workId = workId;
        }

        private DownloadRecord(String workId, String pageId, String chapterId, boolean finished, long timestamp) {
            this.workId = workId;
            this.pageId = pageId;
            this.chapterId = chapterId;
            this.timestamp = timestamp;
            this.finished = finished;
        }

        /**
         * Succeeds only when the stored string splits into exactly four parts, so an id containing
         * a colon makes the record unreadable. The text null maps back to a null id. A non-numeric
         * flag or timestamp part throws NumberFormatException.
         */
        private boolean load(SharedPreferences prefs) {
            boolean success = false;
            String data = prefs.getString(key(), null);
            if (data != null) {
                String[] results = data.split(":");
                if (results.length == 4) {
                    pageId = "null".equals(results[0]) ? null : results[0];
                    chapterId = "null".equals(results[1]) ? null : results[1];
                    finished = Integer.parseInt(results[2]) == 1;
                    timestamp = Long.parseLong(results[3]);
                    success = true;
                }
            }
            return success;
        }

        /**
         * Nothing is written when pageId is null, so any existing record for the work is kept.
         * Locale.US keeps the numbers in ASCII digits, which load can parse. Example: page p3,
         * chapter c1, finished, timestamp 1500 gives p3:c1:1:1500.
         */
        private SharedPreferences.Editor save(SharedPreferences.Editor editor) {
            if (pageId != null) {
                String data = String.format(Locale.US, "%s:%s:%d:%d", pageId, chapterId, finished ? 1 : 0, timestamp);
                editor = editor.putString(key(), data);
            }
            return editor;
        }

        public SharedPreferences.Editor remove(SharedPreferences.Editor editor) {
            return editor.remove(key());
        }

        private String key() {
            return String.format("last_read_page:%s", workId);
        }

        /**
         * Compares the other record's timestamp against this one, which gives descending order.
         * With this at 200 and another at 100, Long.compare(100, 200) is negative, so this record
         * sorts first.
         */
        public int compareByTime(final DownloadRecord another) {
            return Long.compare(another.timestamp, timestamp);
        }
    }

    /**
     * Series details under series_data:<id>, stored as six semicolon-separated fields.
     */
    public static final class SeriesData {
        public String id;
        public String name;
        public String subName;
        public String fullName;
        public String sortableName;
        public String lastWorkId;

        public SeriesData(final String id) {
            this.id = id;
        }

        /**
         * Returns false unless the value splits into exactly six parts. String.split drops
         * trailing empty parts, so an empty last field also makes the load fail. A successful load
         * overwrites id with the stored value.
         */
        public boolean load(SharedPreferences prefs) {
            boolean success = false;
            String data = prefs.getString(key(), null);
            if (data != null) {
                String[] results = data.split(";");
                if (results.length == 6) {
                    id = "null".equals(results[0]) ? null : results[0];
                    name = "null".equals(results[1]) ? null : results[1];
                    subName = "null".equals(results[2]) ? null : results[2];
                    fullName = "null".equals(results[3]) ? null : results[3];
                    sortableName = "null".equals(results[4]) ? null : results[4];
                    lastWorkId = "null".equals(results[5]) ? null : results[5];
                    success = true;
                }
            }
            return success;
        }

        /** The six fields in the order load reads them; a null is stored as "null". */
        public SharedPreferences.Editor save(SharedPreferences.Editor editor) {
            return editor.putString(key(), String.format("%s;%s;%s;%s;%s;%s",
                    id, name, subName, fullName, sortableName, lastWorkId));
        }

        private String key() {
            return String.format("series_data:%s", id);
        }
    }

    /**
     * Ordered page ids for one work under linked_from_pages:<workId>, joined with semicolons.
     */
    public static final class SavedHistory {

        public SavedHistory(final String workId) {
            this.id = workId;
            this.pages = new LinkedList<String>();
        }

        public SavedHistory(final String workId, LinkedList<String> pageIds) {
            this.id = workId;
            this.pages = pageIds;
        }

        /**
         * Any stored string succeeds: pages is cleared and refilled with every split part,
         * including empty parts in the middle.
         */
        public boolean load(SharedPreferences prefs) {
            boolean success = false;
            String data = prefs.getString(key(), null);
            if (data != null) {
                String[] results = data.split(";");
                pages.clear();
                Collections.addAll(pages, results);
                success = true;
            }
            return success;
        }

        /**
         * A null pages list leaves the editor untouched; when the join yields null, the key is
         * removed instead of written.
         */
        public SharedPreferences.Editor save(SharedPreferences.Editor editor) {
            if (pages != null) {
                String data = StringUtils.join(pages, ';');
                if (data != null) {
                    editor.putString(key(), data);
                } else {
                    editor.remove(key());
                }
            }
            return editor;
        }

        private final String id;

        public LinkedList<String> pages;

        private String key() {
            return String.format("linked_from_pages:%s", id);
        }
    }

    /**
     * The context from the first call opens the preferences; contexts passed later are ignored.
     */
    public static synchronized ReaderPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new ReaderPrefs(context);
        }
        return instance;
    }

    private ReaderPrefs(Context context) {
        prefs = context.getSharedPreferences(DATA_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Works are kept as one string under key p, each translated id followed by a semicolon, newest
     * first. Example: with p holding a; and id b, the new value is b;a;. The check is a substring
     * test on that whole string, so an id already contained is not added again.
     */
    @SuppressLint("CommitPrefEdits")
    public synchronized void markFinished(final String workId) {
        final String key = "p";
        String finishedIds = prefs.getString(key, "");

        String id = StringUtils.translate(workId);
        if (!finishedIds.contains(id)) {
            final String fmt = "%s;%s";
            String value = String.format(fmt, id, finishedIds);

            prefs.edit().putString(key, value).apply();
        }
    }

    /**
     * Uses the same substring test on the key p string as markFinished, and returns false when
     * nothing has been stored.
     */
    public synchronized boolean isFinished(final String workId) {
        final String key = "p";

        String id = StringUtils.translate(workId);
        String finishedIds = prefs.getString(key, "");
        return finishedIds.contains(id);
    }

    /**
     * The timestamp is taken at call time. A null pageId makes this a no-op, because
     * DownloadRecord.save skips the write.
     */
    @SuppressLint("CommitPrefEdits")
    public void saveLastRead(final String workId, final String pageId, final String chapterId, final boolean finished) {
        DownloadRecord record = new DownloadRecord(workId, pageId, chapterId, finished, System.currentTimeMillis());
        record.save(prefs.edit()).apply();
    }

    public DownloadRecord getLastRead(final String workId) {
        return loadLastRead(workId, false);
    }

    /**
     * Returns null when no well-formed record exists. With removeAfterLoad, the record is deleted
     * only after a successful load, so a malformed entry stays.
     */
    @SuppressLint("CommitPrefEdits")
    public DownloadRecord loadLastRead(final String workId, boolean removeAfterLoad) {
        DownloadRecord record = new DownloadRecord(workId);
        if (record.load(prefs)){
            if (removeAfterLoad) {
                record.remove(prefs.edit()).apply();
            }
        } else {
            record = null;
        }
        return record;
    }

    /**
     * Replaces any earlier trail for the work; see SavedHistory.save for the null cases.
     */
    @SuppressLint("CommitPrefEdits")
    public void saveLinkedPages(final String workId, LinkedList<String> pageIds) {
        SavedHistory history = new SavedHistory(workId, pageIds);
        history.save(prefs.edit()).apply();
    }

    /**
     * Returns null only when nothing is stored under the work's key.
     */
    public SavedHistory getLinkedPages(String workId) {
        SavedHistory history = new SavedHistory(workId);
        return history.load(prefs) ? history : null;
    }

    /**
     * The finish_notify flag defaults to true. When save is set, the first enabled call clears the
     * flag even if it returns false, so later calls return false. The result is true only when a
     * last-read record exists and is not finished.
     */
    public boolean isTagNotified(String workId, boolean save) {
        boolean result = false;

        String key = String.format("finish_notify:%s", workId);
        boolean enabled = prefs.getBoolean(key, true);
        if (enabled) {
            if (save) {
                prefs.edit().putBoolean(key, false).apply();
            }

            // get pointer to the last page read in this workId
            DownloadRecord lastRead = getLastRead(workId);

            if (lastRead != null && !lastRead.finished) {
                result = true;
            }
        }

        return result;
    }

    /**
     * True when the continue_series_notify flag for workId is unset or true, the last read of
     * workId is finished, and newWorkId has never been read. The flag is cleared only when save is
     * set and the result is true, so a negative answer can be asked again later.
     */
    public boolean shouldNotifyContinue(String workId, String newWorkId, boolean save) {
        boolean result = false;

        String key = String.format("continue_series_notify:%s", workId);
        // get pointer to the last page read in this workId
        DownloadRecord lastRead = getLastRead(workId);

        boolean enabled = prefs.getBoolean(key, true);
        if (enabled && lastRead != null && lastRead.finished) {
            DownloadRecord newWorkRead = getLastRead(newWorkId);
            if (newWorkRead == null) {
                result = true;
            }
            if (save && result) {
                prefs.edit().putBoolean(key, false).apply();
            }
        }

        return result;
    }

    /**
     * Creates files/snapshots on first use; the snapshot is <workId>.jpg inside it.
     */
    private File getSnapshotFile(Context context, String workId) throws IOException {
        File snapshotDir = new File(context.getFilesDir(), "snapshots");
        if (!snapshotDir.exists()) {
            Log.i(TAG, "getSnapshotFile: creating=" + snapshotDir);
            if (!snapshotDir.mkdirs()) {
                Log.e(TAG, "getContentDirectory: failed to create=" + snapshotDir);
                throw new IOException("failed to create snapshots directory");
            }
        }

        return new File(snapshotDir, String.format("%s.jpg", workId));
    }

    /**
     * A null bitmap writes nothing. On an IOException, the partly written file is deleted. Both
     * streams are closed in finally, and close errors are ignored.
     */
    public void saveSnapshot(Context context, String workId, Bitmap snapshot) {
        if (snapshot != null) {
            BufferedOutputStream bout = null;
            FileOutputStream fout = null;
            File snapshotFile = null;
            try {
                snapshotFile = getSnapshotFile(context, workId);
                fout = new FileOutputStream(snapshotFile);
                bout = new BufferedOutputStream(fout);
                snapshot.compress(Bitmap.CompressFormat.JPEG, SNAPSHOT_REVIEW_QUALITY, bout);
                bout.flush();
            } catch (IOException e) {
                Log.e(TAG, "setSnapshot: failed", e);
                if (snapshotFile != null) {
                    snapshotFile.delete();
                }
            } finally {
                if (bout != null) {
                    try {
                        bout.close();
                    } catch (IOException e) {
                        // don't care
                    }
                }
                if (fout != null) {
                    try {
                        fout.close();
                    } catch (IOException e) {
                        // don't care
                    }
                }
            }
        }
    }

    /** Stores the series of a work on the device, for grouping My Books offline. */
    public void saveSeriesData(Item series, String workId) {
        SeriesData info = new SeriesData(series.id);
        info.name = series.name;
        info.subName = series.subName;
        info.fullName = series.fullName;
        info.sortableName = series.sortableName;
        // Overwrites any earlier entry for the series, recording workId as its latest work.
        info.lastWorkId = workId;
        info.save(prefs.edit()).apply();
    }

    /**
     * Returns null when the series has no stored entry or the entry does not split into six
     * fields.
     */
    public SeriesData getSeriesData(String seriesId) {
        SeriesData info = new SeriesData(seriesId);
        return info.load(prefs) ? info : null;
    }

    /**
     * Opened once from DATA_NAME in private mode; every holder reads and writes through it.
     */
    private final SharedPreferences prefs;

    private static ReaderPrefs instance;

    private static final String DATA_NAME = "ReaderData";
    private static final String TAG = "ReaderData";

    /**
     * JPEG quality on Android's 0 to 100 scale, used by saveSnapshot.
     */
    private static final int SNAPSHOT_REVIEW_QUALITY = 75;

}
