/*
 * Downloads a script bundle into a fresh temporary folder under the app cache: the work metadata
 * and cover images, the encrypted index, each page file and every asset the pages reference, then
 * hands the folder to a listener. A manager thread does setup and issues the work request; the
 * index is parsed inside that request's callback. Page and asset files are fetched by a
 * four-thread executor that takes tasks from a shared queue. A shared pending counter tells which
 * task finished the last item, and that task runs the next stage through a Continuation. Progress
 * and per-page readiness go out through a LoadStatus, and a cancelled flag checked between steps
 * stops the chain, whether it was set by a cancel or by an error.
 */
package com.cyrelor.base.bundle;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.cyrelor.base.bundle.AssetProvider.LoadStatus;
import com.cyrelor.base.bundle.AssetProvider.LoadStatus.LoadState;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.ClosestSizeResolver;
import com.cyrelor.base.core.util.FileUtils;
import com.cyrelor.base.net.BackgroundApiClient;
import com.cyrelor.base.net.models.Work;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Single-use: start() starts the manager thread, so calling it a second time makes Thread.start
 * throw IllegalThreadStateException.
 */
public final class ScriptDownloader {

    private static final String TAG = "ScriptDownloader";
    /**
     * Passed to ClosestSizeResolver as the resolution bound when picking the portrait and
     * landscape cover URLs.
     */
    private static final double IMAGE_MAX_RESOLUTION = 2048;

    ///--------------------------------------------------------------------------------------------
    // interfaces
    //---------------------------------------------------------------------------------------------


    public interface ScriptListener {

        /**
         * Called once, from onComplete, with the filled working directory; the returned folder
         * becomes finalDirectory, which readAsset falls back to, and an IOException here turns
         * completion into an error.
         */
        File moveWorkingDirectory(File workingDirectory) throws IOException;

        /**
         * Called when the download ends in any way: after a successful move, on the first error,
         * or on cancel.
         */
        void onFinished();
    }

    /**
     * The next stage of the chain; whichever thread takes the pending counter to zero runs it.
     */
    private interface Continuation {
        void proceed();
    }


    ///--------------------------------------------------------------------------------------------
    // internal classes
    //---------------------------------------------------------------------------------------------


    private static final class ScriptPage {

        /**
         * Filled from the node's "id" field, which can differ from the key the page is stored
         * under in pages.
         */
        String pageId;
        String name;
        /**
         * Id of the following page; downloadAssets follows these links from the first page to
         * order asset downloads.
         */
        String next = null;
        /**
         * Relative path of the page's own file under baseUrl or cacheDirectory; null means there
         * is no file to fetch.
         */
        String src = null;

        /**
         * Concurrent sets, because workers remove finished entries while reportProgress reads
         * their sizes; once both sets of a page are empty, the page counts as ready.
         */
        final ConcurrentSkipListSet<String> previewUrls = new ConcurrentSkipListSet<>();
        final ConcurrentSkipListSet<String> elementAssets = new ConcurrentSkipListSet<>();
    }


    ///--------------------------------------------------------------------------------------------
    // members
    //---------------------------------------------------------------------------------------------


    private final Context appContext;
    /**
     * Shared with observers; every state change ends with notifyObservers.
     */
    final LoadStatus progress;
    private final ScriptListener listener;

    public final String downloadId;
    public final String scriptUrl;
    /**
     * Everything up to and including the last '/' of scriptUrl; page and asset paths are appended
     * to it.
     */
    public final String baseUrl;
    public Work work = null;

    /**
     * Random UUID-named folder under the app cache; created in runDownload and deleted in cleanup.
     */
    private final File workingDirectory;
    /**
     * Checked before the network: a file present here under the same relative path is copied
     * instead of downloaded.
     */
    private final File cacheDirectory;
    /**
     * Stays null until listener.moveWorkingDirectory succeeds.
     */
    private File finalDirectory;

    private OkHttpClient httpClient;

    private Thread managerThread;
    private ThreadPoolExecutor executor;
    private LinkedBlockingQueue<Runnable> taskQueue;

    private boolean started = false;
    /**
     * Set once by abort and never reset; each stage checks it before going on.
     */
    private boolean cancelled = false;

    /**
     * Denominator of the ASSETS progress share; set only once the asset list is known to be
     * non-empty.
     */
    private int totalAssets;
    /**
     * Reused by the stages: it first counts pages still to parse, then assets still to fetch.
     * Tasks decrement it, and the one that reaches 0 runs the continuation.
     */
    private AtomicInteger pendingCount;
    private String firstPageId;
    /**
     * Keyed by the page keys of the index; filled by parsePages before any download task runs.
     */
    private HashMap<String, ScriptPage> pages;


    ///--------------------------------------------------------------------------------------------
    // public interface
    //---------------------------------------------------------------------------------------------


    public ScriptDownloader(Context context, final String id, String scriptUrl, File cacheDir,
                            ScriptListener listener) {

        this.appContext = context.getApplicationContext();

        this.downloadId = id;
        this.scriptUrl = scriptUrl;
        // For example, "x/y/index.json" gives "x/y/"; a URL with no '/' gives lastIndexOf of -1
        // and so an empty prefix.
        this.baseUrl = scriptUrl.substring(0, scriptUrl.lastIndexOf('/') + 1);

        this.listener = listener;
        this.progress = new LoadStatus(0, false);

        // A fresh random name, so several downloaders can share the cache folder without
        // colliding.
        this.workingDirectory = new File(context.getCacheDir(), UUID.randomUUID().toString());
        this.cacheDirectory = cacheDir;
        this.finalDirectory = null;

        this.managerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runDownload();
            }
        });
        this.managerThread.setName(String.format(Locale.US, "manager-%s", id));

        this.pendingCount = new AtomicInteger(0);

        this.taskQueue = new LinkedBlockingQueue<>();
        // Core and maximum size are both 4, and the queue is unbounded, so the pool never grows
        // past four threads. Tasks are added straight to taskQueue rather than through execute(),
        // so nothing runs until prestartAllCoreThreads starts the workers.
        this.executor = new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS, this.taskQueue);

        final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
        this.executor.setThreadFactory(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = defaultFactory.newThread(r);
                // The suffix is a random number from 0 to 999 padded to four digits, so two
                // workers can get the same name.
                t.setName(String.format(Locale.US, "worker-%s-%04d",
                        id, (int) (Math.random() * 1000)));
                return t;
            }
        });

        this.firstPageId = null;
        this.pages = new HashMap<>();

        Analytics.getInstance().trackDownloadCreated(id);
    }

    /**
     * Tries the working directory first, then the moved folder. It shares the instance lock with
     * onComplete, so a read waits while the folder is being moved and the new path stored.
     */
    public synchronized InputStream readAsset(String assetName) throws IOException {

        InputStream assetStream;

        try {
            assetStream = readWhole(resolveChild(workingDirectory, assetName));
        } catch (FileNotFoundException e) {
            // Before the move there is nowhere else to look, so the not-found error goes to the
            // caller.
            if (finalDirectory == null) throw e;

            Log.d(TAG, "getAsset: file not found in workingDirectory=" + workingDirectory +
                    ", trying with finalDirectory=" + finalDirectory);

            assetStream = readWhole(resolveChild(finalDirectory, assetName));
        }

        return assetStream;
    }

    /**
     * Loads the whole file into a byte array sized by File.length() and closes the file before
     * returning, so the stream returned holds no file handle.
     */
    private static InputStream readWhole(File assetFile) throws IOException {
        RandomAccessFile file = new RandomAccessFile(assetFile, "r");
        byte[] data = new byte[(int) assetFile.length()];
        try {
            file.readFully(data);
        } finally {
            file.close();
        }
        return new ByteArrayInputStream(data);
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Always returns true; the download itself runs on the manager thread.
     */
    public boolean start() {
        this.started = true;
        managerThread.start();

        Analytics.getInstance().trackDownloadStarted(downloadId);

        return true;
    }

    public void cancel() {
        // A download that already failed, was cancelled or completed has been reported once.
        if (cancelled || progress.getState() == LoadState.COMPLETE) return;

        // With true, abort goes on to onCancel, which tells the listener, reports CANCELED and
        // deletes the working directory.
        abort(true);
        Analytics.getInstance().trackDownloadCancelled(downloadId);
    }


    ///--------------------------------------------------------------------------------------------
    // internal implementation
    //---------------------------------------------------------------------------------------------


    private void abort(boolean callListener) {
        // Clearing the queue drops tasks not yet taken by a worker; tasks already running carry
        // on, but writeToFile stops writing once this flag is set.
        this.cancelled = true;

        if (taskQueue != null) {
            taskQueue.clear();
        }

        if (callListener) {
            onCancel();
        }
    }


    ///--------------------------------------------------------------------------------------------
    // step 0: setup download

    protected void runDownload() {

        // STARTED is worth 0.025 of the overall progress.
        reportProgress(LoadState.STARTED);

        httpClient = new OkHttpClient();

        if (cancelled) return;

        // mkdirs returns false if it cannot create the folder; the name is new each time, so the
        // folder should not exist yet.
        if (!workingDirectory.mkdirs()) {
            Log.e(TAG, "start: failed to create workingDirectory=" + workingDirectory);
            onError(new IOException("failed to create tmp workingDirectory"));
            return;
        }

        if (cancelled) return;

        // The steps up to parsePages run one after another inside this callback. downloadPages
        // only queues tasks and returns; the worker that finishes the last page then queues the
        // assets, and the worker that finishes the last asset calls onComplete.
        BackgroundApiClient.getInstance(appContext).workRaw(
                downloadId,
                new Callback<Response>() {
                    @Override
                    public void success(Response obj, Response response) {
                        handleSuccess(obj, response);
                    }

                    public void handleSuccess(Response response, Response r) {
                        // Any status other than 200 fails the whole download, even if the call
                        // reported success.
                        if (response.getStatus() != 200) {
                            onError(new Exception("failed to get work script"));
                            return;
                        }

                        JsonNode indexNode = null;

                        reportProgress(LoadState.WORK);

                        try {
                            // Each step is guarded, so a cancel skips the rest; parsePages is
                            // never reached with a null indexNode because downloadIndex is skipped
                            // by the same check.
                            if (!cancelled) parseWork(response);

                            if (!cancelled) indexNode = downloadIndex();

                            if (!cancelled) parsePages(indexNode);

                            if (!cancelled) downloadPages(new Continuation() {
                                @Override
                                public void proceed() {
                                    try {
                                        if (!cancelled) downloadAssets(new Continuation() {
                                            @Override
                                            public void proceed() {
                                                if (!cancelled) onComplete();
                                            }
                                        });
                                    } catch (IOException e) {
                                        // This continuation runs on a worker thread, outside the
                                        // outer try, so the IOException from downloadAssets has to
                                        // be caught here.
                                        onError(e);
                                    }
                                }
                            });
                        } catch (IOException e) {
                            onError(e);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        onError(error);
                    }
                }
        );

    }

    ///--------------------------------------------------------------------------------------------
    // step 1: process work info

    private void parseWork(Response r) throws IOException {

        InputStream input = null;
        File workFile = new File(workingDirectory, "work.json");
        try {
            // The raw body is stored as work.json and parsed from disk; a RetrofitError while
            // reading it is rewrapped as IOException so the caller's single catch handles it.
            writeToFile(r.getBody().in(), workFile);
        } catch (RetrofitError e) {
            throw new IOException("failed to get work data", e);
        }

        this.work = ScriptProvider.readWork(workFile);
        if (this.work == null) {
            throw new IOException("failed to load/parse workFile");
        }

        // download portrait cover
        if (work.cover != null) {
            // Asks for the cover URL closest to a 3:4 aspect, and below for 16:9, each bounded by
            // IMAGE_MAX_RESOLUTION; a null URL skips that file.
            String url = ClosestSizeResolver.resolveClosest(work.cover, 3.0 / 4.0, IMAGE_MAX_RESOLUTION);
            if (url != null) {
                try {
                    Request req = new Request.Builder()
                            .url(url)
                            .build();
                    input = httpClient.newCall(req).execute().body().byteStream();
                    File out = new File(workingDirectory, "cover.jpg");
                    writeToFile(input, out);
                } finally {
                    if (input != null) input.close();
                }
            }

            // download landscape cover
            url = ClosestSizeResolver.resolveClosest(work.cover, 16.0 / 9.0, IMAGE_MAX_RESOLUTION);
            if (url != null) {
                try {
                    Request req = new Request.Builder()
                            .url(url)
                            .build();
                    input = httpClient.newCall(req).execute().body().byteStream();
                    File out = new File(workingDirectory, "cover_landscape.jpg");
                    writeToFile(input, out);
                } finally {
                    if (input != null) input.close();
                }
            }

        }

        // download a share preview image for share functionality
        if (this.work.previewImages != null && this.work.previewImages.size() > 0) {
            // Only the first preview entry is used, and only its "480x480" key; without that key
            // no share image is written.
            String url = work.previewImages.get(0).get("480x480");
            if (url != null) {
                try {
                    Request req = new Request.Builder()
                            .url(url)
                            .build();
                    input = httpClient.newCall(req).execute().body().byteStream();
                    File out = new File(workingDirectory, "share.jpg");
                    writeToFile(input, out);
                } finally {
                    if (input != null) input.close();
                }
            }
        }
    }

    ///--------------------------------------------------------------------------------------------
    // step 2: process index data

    private JsonNode downloadIndex() throws IOException {

        // The index is stored as downloaded, still encrypted; only the tree returned here is
        // decrypted.
        File indexFile = new File(workingDirectory, "index.json");

        InputStream input = null;
        try {
            Request req = new Request.Builder()
                    .url(scriptUrl)
                    .build();
            input = httpClient.newCall(req).execute().body().byteStream();
            writeToFile(input, indexFile);
        } finally {
            if (input != null) input.close();
        }

        // decrypt & return the JSON node
        input = StreamDecryptor.decrypt(new FileInputStream(indexFile));
        ObjectMapper mapper = new ObjectMapper();

        return mapper.readTree(input);
    }

    private void parsePages(JsonNode indexNode) {
        reportProgress(LoadState.SCRIPT);

        // The first page decides the order of asset downloads and which page's assets gate overall
        // readiness.
        firstPageId = indexNode.path("firstPage").asText();

        Iterator<Map.Entry<String, JsonNode>> itc = indexNode.path("pages").fields();
        while (itc.hasNext()) {
            Map.Entry<String, JsonNode> entry = itc.next();
            String pageId = entry.getKey();
            JsonNode node = entry.getValue();

            ScriptPage pageData = new ScriptPage();
            // Stored under the index key, which is also what addEntries registers; readiness
            // updates later use the page's "id" field.
            pages.put(pageId, pageData);

            // This first parse, from the index entry, sets src; downloadPage parses the page file
            // into the same object again, overwriting the fields and adding to both sets.
            parsePage(pageData, node);
        }

        progress.addEntries(pages.keySet());
    }

    private void parsePage(ScriptPage page, JsonNode pageNode) {
        page.pageId = pageNode.path("id").asText();
        page.name = pageNode.path("name").asText();

        // hasNonNull turns a JSON null into a Java null; asText on a null node would give the text
        // "null".
        page.next = pageNode.hasNonNull("next") ? pageNode.path("next").asText() : null;
        page.src = pageNode.hasNonNull("src") ? pageNode.path("src").asText() : null;

        // collect the preview images
        for (JsonNode src : pageNode.path("previewImages")) {
            String p = src.path("src").asText();
            page.previewUrls.add(p);
        }

        // store all asset data
        for (JsonNode element : pageNode.path("elements")) {
            collectAssets(page.elementAssets, element);
        }
    }

    /**
     * Adds at most one image, plus its mask, per element, preferring the 2x one. For
     * {"src":"a.png","alphaMask":"m.png","src2x":"b.png"} only b.png is added; m.png is skipped
     * because there is no alphaMask2x to pair with b.png.
     */
    private void collectAssets(ConcurrentSkipListSet<String> out, JsonNode node) {

        String src1x = null;
        String mask1x = null;
        String src2x = null;
        String mask2x = null;

        if (node.hasNonNull("src")) {
            JsonNode value = node.path("src");
            if (value.isObject()) {
                // cubemap object... ie: {"left" -> "...", "right" ...}
                collectCubeFaces(out, value);
            } else {
                src1x = value.asText();
            }
        }

        if (node.hasNonNull("alphaMask")) {
            mask1x = node.path("alphaMask").asText();
        }

        if (node.hasNonNull("src2x")) {
            src2x = node.path("src2x").asText();
        }

        if (node.hasNonNull("alphaMask2x")) {
            mask2x = node.path("alphaMask2x").asText();
        }

        // recursively collect children
        if (node.hasNonNull("children")) {
            for (JsonNode childNode : node.path("children")) {
                collectAssets(out, childNode);
            }
        }

        // only add one src, opt for 2x if available
        if (src2x != null) {
            out.add(src2x);
            if (mask2x != null) out.add(mask2x);
        } else if (src1x != null) {
            out.add(src1x);
            if (mask1x != null) out.add(mask1x);
        }

        // Sprite frames are collected in addition to any src chosen above.
        if (node.hasNonNull("sprite")) {
            collectSpriteFrames(out, node);
        }
    }

    private void collectCubeFaces(ConcurrentSkipListSet<String> out, JsonNode cubeMap) {
        // order does not matter here
        String[] names = {"up", "left", "front", "right", "back", "down"};
        for (String name : names) {
            if (cubeMap.hasNonNull(name)) {
                String val = cubeMap.path(name).asText();
                out.add(val);
            }
        }
    }

    private void collectSpriteFrames(ConcurrentSkipListSet<String> out, JsonNode elementNode) {
        JsonNode spriteNode = elementNode.get("sprite");
        if (spriteNode.hasNonNull("frames")) {
            // The cast requires "frames" to be a JSON array; any other node type throws
            // ClassCastException.
            ArrayNode frames = (ArrayNode) spriteNode.get("frames");
            for (JsonNode frame : frames) {
                if (frame.hasNonNull("src")) {
                    out.add(frame.get("src").asText());
                }
            }
        }
    }

    ///--------------------------------------------------------------------------------------------
    // download nodes

    private void downloadPages(final Continuation continuation) {
        // Set to the full page count before any task runs; pages without a file are counted down
        // inline below.
        this.pendingCount.set(this.pages.size());

        reportProgress(LoadState.PAGES);

        for (final ScriptPage page : this.pages.values()) {
            if (cancelled) return;

            // page without a source file: count it as done
            if (page.src == null) {
                // Workers have not started yet, so inline decrements come first; if no page has a
                // file, the last one reaches 0 here and the asset stage starts on this thread.
                if (this.pendingCount.decrementAndGet() == 0) {
                    continuation.proceed();
                } else if (!cancelled) {
                    reportProgress(LoadState.PAGES);
                }
                continue;
            }

            // queue up download all pages and add to executor workers
            this.taskQueue.add(new Runnable() {
                @Override
                public void run() {
                    // downloadPage returns the pages still pending, or -1 on failure; only the
                    // task that leaves 0 goes on to the asset stage.
                    int result = downloadPage(page);
                    if (result == 0) {
                        continuation.proceed();
                    } else if (!cancelled) {
                        reportProgress(LoadState.PAGES);
                    }
                }
            });
        }

        if (cancelled) {
            this.taskQueue.clear();
            return;
        } else {
            // For the page stage this starts the four workers. Starting them only after the loop
            // has queued every task means no worker can run the last decrement before all inline
            // decrements are done.
            this.executor.prestartAllCoreThreads();
        }
    }

    private int downloadPage(ScriptPage page) {
        File pageNodeFile;
        InputStream input = null;
        InputStream decryptInput = null;

        // download page json to working directory
        try {
            // resolveChild rejects any src that would resolve outside the working directory or the
            // cache directory.
            pageNodeFile = resolveChild(workingDirectory, page.src);
            File sourcePageFile = resolveChild(this.cacheDirectory, page.src);
            if (sourcePageFile.exists()) {
                input = new FileInputStream(sourcePageFile);
                writeToFile(input, pageNodeFile);
            } else {
                Request req = new Request.Builder()
                        .url(baseUrl + page.src)
                        .build();
                input = httpClient.newCall(req).execute().body().byteStream();
                writeToFile(input, pageNodeFile);
            }

        } catch (IOException e) {
            onError(e);
            return -1;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
        }

        // Checked after the copy, because writeToFile returns without writing once cancelled, so
        // the file may be empty.
        if (cancelled) return -1;

        // decrypt and parse the page json
        InputStream pageInput = null;
        try {
            pageInput = new FileInputStream(pageNodeFile);
            decryptInput = StreamDecryptor.decrypt(pageInput);
            ObjectMapper mapper = new ObjectMapper();
            JsonNode pageNode = mapper.readTree(decryptInput);

            // Re-parsing the page file fills in its real elements, so its assets are known before
            // downloadAssets builds the list.
            parsePage(page, pageNode);
        } catch (IOException e) {
            onError(e);
            return -1;
        } finally {
            InputStream opened = decryptInput != null ? decryptInput : pageInput;
            if (opened != null) {
                try {
                    opened.close();
                } catch (IOException ignored) {
                }
            }
        }

        // Counted only after a successful parse; a failed page returns -1 above and never counts
        // down, so the asset stage is not reached.
        return pendingCount.decrementAndGet();
    }

    ///--------------------------------------------------------------------------------------------
    // download assets

    private void downloadAssets(final Continuation continuation) throws IOException {
        // queue all preview images first, then the assets of the page chain starting at the
        // first page, then the assets of all remaining pages

        HashSet<String> collectedNodes = new HashSet<>();
        // Shared by the three loops, so an asset used by several pages is fetched once, at its
        // first position in the order.
        HashSet<String> collectedAssets = new HashSet<>();
        LinkedList<String> todoList = new LinkedList<>();

        for (ScriptPage page : this.pages.values()) {
            for (String preview : page.previewUrls) {
                if (!collectedAssets.contains(preview)) {
                    collectedAssets.add(preview);
                    todoList.add(preview);
                }
            }
        }

        ScriptPage node;
        String nid = this.firstPageId;
        // Follows next links from the first page until they leave the pages or come back to one
        // already visited; each visited id is recorded so the loop below skips it.
        while (nid != null && this.pages.containsKey(nid) && !collectedNodes.contains(nid)) {
            // For example, with pages A→B, B→A and C, starting at A: A and B are visited, the loop
            // stops on seeing A again, and C is picked up by the next loop.
            collectedNodes.add(nid);
            node = this.pages.get(nid);

            for (String a : node.elementAssets) {
                if (!collectedAssets.contains(a)) {
                    collectedAssets.add(a);
                    todoList.add(a);
                }
            }

            nid = node.next;
        }

        for (Map.Entry<String, ScriptPage> entry : this.pages.entrySet()) {
            if (entry == null || collectedNodes.contains(entry.getKey())) {
                continue;
            }

            node = entry.getValue();
            for (String a : node.elementAssets) {
                if (!collectedAssets.contains(a)) {
                    collectedAssets.add(a);
                    todoList.add(a);
                }
            }
        }

        if (cancelled) return;

        // The counter is reset from the page count to the asset count before any asset task is
        // queued.
        this.totalAssets = todoList.size();
        this.pendingCount.set(this.totalAssets);

        // With no asset to fetch no worker finishes a last one, so the download completes here.
        if (todoList.isEmpty()) {
            continuation.proceed();
            return;
        }

        // Reported only with a non-empty list, so the ASSETS share never divides by a zero
        // totalAssets.
        reportProgress(LoadState.ASSETS);

        for (final String asset : todoList) {
            this.taskQueue.add(new Runnable() {
                @Override
                public void run() {
                    int remaining = downloadAsset(asset);
                    if (remaining == 0) {
                        continuation.proceed();
                    } else if (!cancelled) {
                        reportProgress(LoadState.ASSETS);
                    }
                }
            });
        }

        if (cancelled) {
            this.taskQueue.clear();
            return;
        } else {
            // In this stage the code runs on a worker, so the four threads already exist and are
            // polling the queue; they take each task as soon as it is added, and this call starts
            // none.
            this.executor.prestartAllCoreThreads();
        }
    }

    /**
     * Fetches one asset, preferring the cache copy, and returns the assets still pending, or -1
     * after reporting an error.
     */
    public int downloadAsset(String asset) {
        InputStream input = null;
        try {
            File assetFile = resolveChild(workingDirectory, asset);

            File sourcePageFile = resolveChild(this.cacheDirectory, asset);
            if (sourcePageFile.exists()) {
                input = new FileInputStream(sourcePageFile);
                writeToFile(input, assetFile);
            } else {
                Request req = new Request.Builder()
                        .url(baseUrl + asset)
                        .build();
                input = httpClient.newCall(req).execute().body().byteStream();
                writeToFile(input, assetFile);
            }
        } catch (IOException e) {
            onError(e);
            return -1;
        } finally {
            try {
                if (input != null) input.close();
            } catch (IOException ignored) {
            }
        }

        // remove from all lists after download
        for (ScriptPage page : this.pages.values()) {
            page.previewUrls.remove(asset);
            page.elementAssets.remove(asset);
        }

        return this.pendingCount.decrementAndGet();
    }

    ///--------------------------------------------------------------------------------------------
    // helpers

    private static File resolveChild(File base, String name) throws IOException {
        // Canonical paths resolve ".." and links. With base "/d/w", the name "../x" gives "/d/x"
        // and is rejected; the separator is appended so that "/d/w2/x" does not pass as a child of
        // "/d/w".
        File file = new File(base, name);
        String basePath = (base != null ? base : new File("")).getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (!filePath.startsWith(basePath.endsWith(File.separator)
                ? basePath : basePath + File.separator)) {
            throw new IOException("invalid file name: " + name);
        }
        return file;
    }

    private void writeToFile(InputStream src, File dst) throws IOException {
        // Returns without writing when cancelled, so callers cannot take a normal return as proof
        // the file was written.
        if (cancelled) return;

        // createNewFile returns false if dst already exists and throws if its parent folder is
        // missing, so each destination can be written only once and its folder must already exist.
        if (!dst.createNewFile()) {
            throw new IOException("failed to create destination file");
        }

        FileOutputStream output = null;
        try {
            output = new FileOutputStream(dst);

            int length;
            // Copies in 32 KiB chunks.
            byte[] buff = new byte[0x8000];
            while ((length = src.read(buff)) != -1) {
                output.write(buff, 0, length);
            }
        } catch (OutOfMemoryError e) {
            // The error is turned into an IOException so it goes to onError like any other write
            // failure.
            Log.e(TAG, "writeStreamToFile: out of memory. handling, but probably going south", e);
            throw new IOException("failed to write data to destination file");
        } finally {
            if (output != null) output.close();
        }
    }

    private void cleanup() {
        // shutdown stops new work but does not interrupt tasks already running; clearing the queue
        // then drops any that were still waiting.
        executor.shutdown();
        managerThread = null;
        taskQueue.clear();

        try {
            FileUtils.deleteRecursive(workingDirectory);
        } catch (IOException e) {
            Log.e(TAG, "cleanup: failed, workingDirectory=" + workingDirectory);
        }
    }


    ///--------------------------------------------------------------------------------------------
    // delegates

    protected void reportProgress(LoadState state) {
        // The stage weights add up to 1: STARTED 0.025, WORK 0.025, SCRIPT 0.10, PAGES 0.15,
        // ASSETS 0.70. The cases fall through, so each stage includes every earlier one in full.
        // CANCELED matches no case, starts at 0 and is raised to the last value below.
        this.progress.setState(state);
        float progress = 0;

        switch (state) {
            // NOTE: the stage cases fall through, each stage adds the weights of the earlier ones
            case COMPLETE:
                this.progress.setReady(true);
                progress = 1.0f;
                break;

            case ASSETS: // .7
                // For example, 10 assets with 4 pending gives 0.70 × 0.6 = 0.42, plus 0.15 + 0.10
                // + 0.025 + 0.025, for 0.72.
                progress += 0.70 * ((float) (this.totalAssets - this.pendingCount.get()) / (float) this.totalAssets);

            case PAGES: // .15
                int total = this.pages.size();
                float inc = 1;
                // Only the PAGES state uses a fraction, so 4 pages with 1 pending adds 0.15 × 0.75
                // = 0.1125; later stages add the full 0.15.
                if (state == LoadState.PAGES && total > 0)
                    inc = (float) (total - this.pendingCount.get()) / total;
                progress += 0.15 * inc;

            case SCRIPT: // .1
                progress += 0.10;

            case WORK: // .025
                progress += 0.025;

            case STARTED: // .025
                progress += 0.025;
        }

        // Keeps reported progress from going down, for instance on CANCELED or when updates from
        // several workers arrive out of order.
        if (progress < this.progress.getProgress()) {
            progress = this.progress.getProgress();
        }

        this.progress.setProgress(progress);

        if (this.cancelled) {
            this.progress.setReady(false);
        } else if (state == LoadState.ASSETS) {
            // parse readiness based on pages
            boolean allReady = true;
            for (Map.Entry<String, ScriptPage> entry : this.pages.entrySet()) {
                ScriptPage page = entry.getValue();

                boolean hasPreviews = page.previewUrls.size() > 0;
                boolean hasAssets = page.elementAssets.size() > 0;
                // The download counts as ready once no page has pending previews and the first
                // page has no pending assets; other pages may still be loading.
                this.progress.setEntryReady(page.pageId, !hasPreviews && !hasAssets);

                if (hasPreviews) {
                    allReady = false;
                } else if (this.firstPageId.equals(entry.getKey()) && hasAssets) {
                    allReady = false;
                }
            }
            this.progress.setReady(allReady);
        } else if (state == LoadState.COMPLETE) {
            for (String nid : this.pages.keySet()) {
                this.progress.setEntryReady(nid, true);
            }
        }

        Log.v(TAG, "onProgress: progress=" + progress + ", ready=" + this.progress.isReady());

        this.progress.notifyObservers();
    }

    /**
     * Synchronized, so of several failures at once, or a failure after a cancel, only the first is
     * reported.
     */
    private synchronized void onError(Throwable throwable) {
        Log.e(TAG, "onError:", throwable);
        if (cancelled) return;

        // false skips onCancel, which would otherwise tell the listener and clean up a second
        // time.
        abort(false);

        if (listener != null) {
            this.listener.onFinished();
        }

        // The error goes out with the progress notification, without a reportProgress state
        // change.
        this.progress.setError(throwable);
        this.progress.notifyObservers();

        cleanup();

        Analytics.getInstance().trackDownloadFailed(downloadId, throwable);
    }

    private void onCancel() {
        if (this.listener != null) {
            listener.onFinished();
        }

        // Reported after the listener is told and before cleanup; ready was already set false,
        // since cancelled is true by now.
        reportProgress(LoadState.CANCELED);

        cleanup();
    }

    private synchronized void onComplete() {
        // Shares the lock with onError, so after an error has been handled a late completion
        // returns here.
        if (this.cancelled) return;

        if (listener != null) {
            try {
                File o = this.workingDirectory;
                // The listener may move the folder elsewhere; readAsset then finds files under the
                // returned path.
                this.finalDirectory = this.listener.moveWorkingDirectory(
                        this.workingDirectory);

                Log.d(TAG, "moved from orig=" + o + ", to=" + this.finalDirectory);

                this.listener.onFinished();
            } catch (IOException e) {
                Log.e(TAG, "onComplete: listener error", e);
                onError(e);
                return;
            }
        }

        // COMPLETE sets progress to 1 and marks every page ready.
        this.reportProgress(LoadState.COMPLETE);

        // Deletes the working directory, which by now is empty or gone if the listener moved its
        // contents.
        cleanup();

        Analytics.getInstance().trackDownloadCompleted(downloadId);
    }
}
