/*
 * Builds one padded ImageView per page into a horizontal LinearLayout from the relay map and page
 * order of setScrubberItems, rebuilding it whenever setNeighbors yields a different order. Each
 * item observes its StateRelay, so a relay change repaints it and may start preview loading;
 * previews are decoded on an AsyncTask through the ScriptProvider and cached per page key for the
 * current work. No preview loads until both setScriptProvider and setNeighbors have run.
 */
package com.cyrelor.base.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyrelor.base.bundle.BundleInfo.StateRelay;
import com.cyrelor.base.bundle.ScriptProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeMap;

/**
 * A strip with one item per page, showing the page's preview once its assets are downloaded and
 * dimmed until then. The current page is framed and scrolled into view; a tap on an item goes to
 * the listener.
 */
public class ScrubberView extends HorizontalScrollView {

    /**
     * Receives the tapped item's relay, the same object held in the items map.
     */
    public interface ScrubberListener {
        void onItemClick(StateRelay item);
    }

    /**
     * Opacity of an item whose relay's isPaused() is false; items where it is true are drawn fully
     * opaque.
     */
    private static final float NOT_LOADED_ALPHA = 0.35f;

    private final LinearLayout strip;
    /**
     * Item sizes in pixels from 60 by 80 dp, rounded; at density 1.5, 60 * 1.5 + 0.5 = 90.5
     * truncates to 90.
     */
    private final int itemWidth;
    private final int itemHeight;
    private final int framePadding;

    private ScrubberListener listener;
    private ScriptProvider scriptProvider;
    private String workId;
    /**
     * Page key to relay, replaced wholesale by setScrubberItems; keys in order that are missing
     * here are skipped when the strip is built.
     */
    private HashMap<String, StateRelay> items = new HashMap<>();
    private List<String> order = new ArrayList<>();
    private boolean rightToLeft;

    /**
     * Each relay's observer, kept so rebuild can detach it; otherwise an old relay would keep
     * posting updates for views already removed.
     */
    private final HashMap<StateRelay, Observer> observers = new HashMap<>();
    /**
     * Page key to scaled preview; a key mapped to null was already requested, either still loading
     * or decoded to nothing, and is not asked for again while the work stays the same.
     */
    private final HashMap<String, Bitmap> previews = new HashMap<>();

    public ScrubberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        itemWidth = (int) (60 * density + 0.5f);
        itemHeight = (int) (80 * density + 0.5f);
        framePadding = (int) (2 * density + 0.5f);

        strip = new LinearLayout(context);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        addView(strip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnItemClickListener(ScrubberListener listener) {
        this.listener = listener;
    }

    /**
     * Previews are read through the provider, so they are loaded once it is set.
     */
    public void setScriptProvider(ScriptProvider scriptProvider) {
        this.scriptProvider = scriptProvider;
        loadPreviews();
    }

    /**
     * Without an order (a work whose page chain is broken) the pages follow their names until
     * setNeighbors gives the chain of the current page.
     */
    public void setScrubberItems(HashMap<String, StateRelay> items, List<String> order, boolean rightToLeft) {
        this.items = items;
        this.rightToLeft = rightToLeft;
        // The order is copied, so later changes to the caller's list do not reach the strip; with
        // no order a TreeMap sorts the keys, e.g. p10, p2, p1 become p1, p10, p2.
        this.order = order != null ? new ArrayList<>(order) : new ArrayList<>(new TreeMap<>(items).keySet());
        rebuild();
    }

    /**
     * The strip follows the current page's reading order. Pages the reader left through links
     * (history) and are off that order come first, and the work's last page closes the strip if
     * the order lacks it.
     */
    public void setNeighbors(String workId, String lastPageId, List<String> history, List<String> pageNames) {
        if (!workId.equals(this.workId)) {
            // workId must be non-null, since equals is called on it; bitmaps belong to one work,
            // so a new work drops them all.
            previews.clear();
        }
        this.workId = workId;

        ArrayList<String> names = new ArrayList<>();
        if (history != null) {
            for (String page : history) {
                // History pages are kept once and only when off the reading order; e.g. history
                // [a, b, a], pageNames [b, c] and lastPageId d give [a, b, c, d].
                if (!names.contains(page) && (pageNames == null || !pageNames.contains(page))) {
                    names.add(page);
                }
            }
        }
        if (pageNames != null) {
            names.addAll(pageNames);
        }
        if (lastPageId != null && !names.contains(lastPageId)) {
            names.add(lastPageId);
        }
        // An unchanged order keeps the existing views and only looks for new previews.
        if (!names.equals(order)) {
            order = names;
            rebuild();
        } else {
            loadPreviews();
        }
    }

    private void rebuild() {
        for (java.util.Map.Entry<StateRelay, Observer> entry : observers.entrySet()) {
            entry.getKey().deleteObserver(entry.getValue());
        }
        observers.clear();
        strip.removeAllViews();

        // Right-to-left pushes each shown key to the front, so [a, b, c] runs c, b, a from left to
        // right.
        LinkedList<String> shown = new LinkedList<>();
        for (String key : order) {
            if (items.containsKey(key)) {
                if (rightToLeft) {
                    shown.addFirst(key);
                } else {
                    shown.addLast(key);
                }
            }
        }

        for (String key : shown) {
            final StateRelay relay = items.get(key);
            final FrameLayout item = new FrameLayout(getContext());
            item.setPadding(framePadding, framePadding, framePadding, framePadding);
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackgroundColor(Color.DKGRAY);
            item.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            item.setTag(relay);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(relay);
                    }
                }
            });
            strip.addView(item, new LinearLayout.LayoutParams(itemWidth, itemHeight));

            Observer observer = new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    // Download flags change on the downloader's thread.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            updateItem(item);
                            loadPreviews();
                        }
                    });
                }
            };
            relay.addObserver(observer);
            observers.put(relay, observer);
            updateItem(item);
        }
        loadPreviews();
    }

    private void updateItem(final FrameLayout item) {
        StateRelay relay = (StateRelay) item.getTag();
        item.setAlpha(relay.isPaused() ? 1f : NOT_LOADED_ALPHA);
        // A white background shows through the padding as a frame around the active page.
        item.setBackgroundColor(relay.isActive() ? Color.WHITE : Color.TRANSPARENT);
        // A missing or still-loading preview leaves whatever image the view already shows.
        Bitmap preview = previews.get(relay.key);
        if (preview != null) {
            ((ImageView) item.getChildAt(0)).setImageBitmap(preview);
        }
        if (relay.isActive()) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Centres the item: with left 600, view width 400 and item width 90 the target
                    // is 600 - 155 = 445, and items near the start clamp to 0. Posted so the
                    // layout positions are set first.
                    smoothScrollTo(Math.max(0, item.getLeft() - (getWidth() - item.getWidth()) / 2), 0);
                }
            });
        }
    }

    /**
     * Reads, off the main thread, the preview of each downloaded page that has none yet.
     */
    private void loadPreviews() {
        // Without a provider or a work id there is nothing to read from, so loading waits for
        // setScriptProvider or setNeighbors.
        if (scriptProvider == null || workId == null) {
            return;
        }
        final HashMap<String, String> wanted = new HashMap<>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            StateRelay relay = (StateRelay) strip.getChildAt(i).getTag();
            // Only pages whose relay's isPaused() is true, that have no entry yet and that list at
            // least one parameter are wanted.
            if (relay.isPaused() && !previews.containsKey(relay.key) && !relay.parameters.isEmpty()) {
                // The first preview by name stands for the page.
                wanted.put(relay.key, new TreeMap<>(relay.parameters).firstEntry().getValue());
            }
        }
        if (wanted.isEmpty()) {
            return;
        }
        // The null markers make the keys count as requested at once, so another call before this
        // task ends does not queue them twice.
        for (String key : wanted.keySet()) {
            previews.put(key, null);
        }
        final ScriptProvider provider = scriptProvider;
        final String work = workId;
        new AsyncTask<Void, Void, HashMap<String, Bitmap>>() {
            @Override
            protected HashMap<String, Bitmap> doInBackground(Void... params) {
                HashMap<String, Bitmap> result = new HashMap<>();
                for (java.util.Map.Entry<String, String> entry : wanted.entrySet()) {
                    InputStream in = null;
                    try {
                        in = provider.openFile(work, entry.getValue());
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        if (bitmap != null) {
                            // Scales to the item width keeping the aspect: a 600 by 800 bitmap at
                            // width 90 gets height 90 * 800 / 600 = 120, and both max(1, ...)
                            // guard a zero width or height.
                            result.put(entry.getKey(), Bitmap.createScaledBitmap(bitmap, itemWidth,
                                    Math.max(1, itemWidth * bitmap.getHeight() / Math.max(1, bitmap.getWidth())), true));
                        }
                    } catch (IOException e) {
                        // A failed page is logged and skipped so the others still load; it keeps
                        // its null marker.
                        Log.w("ScrubberView", "preview load failed: " + entry.getValue(), e);
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {}
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(HashMap<String, Bitmap> result) {
                // A result for a work that has since changed is dropped, since its keys were
                // cleared with the old previews.
                if (!work.equals(workId)) {
                    return;
                }
                previews.putAll(result);
                for (int i = 0; i < strip.getChildCount(); i++) {
                    updateItem((FrameLayout) strip.getChildAt(i));
                }
            }
        }.execute();
    }
}
