/*
 * Reads a bundle's JSON index from an AssetProvider inside a background loader and exposes what it
 * finds through the BundleInfo getters. load() runs parseScript() and stores any Throwable in
 * loadError instead of throwing, so callers check getFailure() and isLoaded() on the returned
 * object. parseScript() fills the page, page-info and next-link maps, inverts the links into
 * previousPages, then walks the chain from firstPage to decide validity and to build pageOrder.
 * Pages whose index entry has "src" read their layout from a separate file only when buildLayout
 * is called.
 */
package com.cyrelor.base;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cyrelor.base.bundle.AssetProvider;
import com.cyrelor.base.bundle.BundleInfo;
import com.cyrelor.base.element.Page;
import com.cyrelor.base.ui.ContextLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public final class ScriptLoader extends ContextLoader implements BundleInfo {
    final private String assetPath;
    final private AssetProvider storage;
    
    /**
     * These hold -1 or null until parseScript() assigns them, and keep those values if parsing
     * throws before reaching them.
     */
    private String id = null;
    private int version = -1;
    private int schemaVersion = -1;
    private int width = -1;
    private int height = -1;
    private String firstPage = null;
    private String lastPage = null;
    
    /**
     * The getters hand out these maps and the list directly; each stays null if parsing fails
     * before it is created.
     */
    private HashMap<String, Page> pages = null;
    private HashMap<String, StateRelay> pageInfos = null;
    private HashMap<String, String> previousPages = null;
    private HashMap<String, String> nextPages = null;
    private ArrayList<String> pageOrder = null;
    
    /**
     * False by default; set only at the end of a parse that reached the chain check.
     */
    private boolean valid;
    private Throwable loadError = null;

    @Override
    public Object loadInBackground() {
        return load();
    }
    
    public ScriptLoader(Context context, String assetPath, AssetProvider storage) {
        super(context);
        this.assetPath = assetPath;
        this.storage = storage;
    }
    
    /**
     * Catching Throwable means malformed JSON, a size without "x" or a non-numeric size all end up
     * in loadError, and this object is returned either way, so the loader always delivers a
     * BundleInfo.
     */
    public BundleInfo load() {
        try {
            parseScript();
        } catch (Throwable e) {
            Log.e("ScriptLoader", "onStartLoading: script load failed", e);
            loadError = e;
        }
        return this;
    }
    
    private void parseScript() throws IOException {
        InputStream json = storage.openIndex(assetPath);
        JsonNode root = new ObjectMapper().readTree(json);
        
        // path() never returns null for a missing key, so an absent field gives a default value
        // here instead of a NullPointerException.
        id = root.path("id").asText();
        version = root.path("version").asInt();
        schemaVersion = root.path("schemaVersion").asInt();

        // The size must read WIDTHxHEIGHT: "768x1024" gives width 768 and height 1024, extra parts
        // such as "1x2x3" are ignored, and a value without "x" makes parts[1] throw, which load()
        // records.
        String size = root.path("size").asText();
        String[] parts = size.split("x");
        width = Integer.parseInt(parts[0]);
        height = Integer.parseInt(parts[1]);
        firstPage = root.path("firstPage").asText();

        pages = new HashMap<String, Page>();
        pageInfos = new HashMap<String, StateRelay>();
        nextPages = new HashMap<String, String>();
               
        // fields() yields the entries of the "pages" object; if "pages" is absent or not an object
        // the iterator is empty and pages stays empty.
        Iterator<Map.Entry<String, JsonNode>> iterator = root.path("pages").fields();
        while (iterator.hasNext()) {
            Map.Entry<String, JsonNode> entry = iterator.next();
            String name = entry.getKey();
            JsonNode page = entry.getValue();
            
            Page p;
            if (page.has("src")) {
                p = new SplitPage(assetPath, name, page);
            } else {
                p = new InlinePage(assetPath, name, page);
            }
            pages.put(name, p);
            
            // Only pages with a next link enter nextPages, so a page with no entry ends the chain.
            if (p.next != null) {
                nextPages.put(name, p.next);
            }
            
            StateRelay pageInfo = new StateRelay(name, p.previewImages);
            pageInfos.put(name, pageInfo);
        }
        
        // invert nextPages
        previousPages = new HashMap<String, String>();
        // A page named as next by two pages has no single previous page, so it is left out. For
        // example, a->c and b->c put c in dups, and c is then removed from previousPages.
        HashSet<String> dups = new HashSet<String>();
        for (Map.Entry<String, String> e : nextPages.entrySet()) {
            if (previousPages.containsKey(e.getValue())) {
                dups.add(e.getValue());
            }
            previousPages.put(e.getValue(), e.getKey());
        }
        for (String key : dups) {
            previousPages.remove(key);
        }
        
        // Follow next links from firstPage, counting each name visited. For example, a->b->c gives
        // count 3 and leaves prev at "c". A chain that runs into a cycle stops once it has visited
        // more names than there are pages.
        String next = firstPage;
        String prev = null;
        int count = 0;
        do {
            prev = next;
            next = nextPages.get(next);
            count++;
        } while (next != null && count <= pages.size());

        // With pages a, b and c, the links a->b->x give count 3, but x is not a page, so the
        // bundle is invalid. The cycle a->b->a stops at count 4, which does not equal 3.
        lastPage = prev;
        // The bundle is valid only when the chain from firstPage visits as many names as there are
        // pages and ends on a page of the index. Otherwise lastPage and pageOrder stay null.
        valid = (count == pages.size() && pages.containsKey(prev));
        
        if (!valid) {
            lastPage = null;
        } else {
            // A valid result means the first walk stopped on a missing link, since a count equal
            // to the size still passes the bound. This walk therefore ends, listing firstPage
            // through lastPage.
            pageOrder = new ArrayList<String>();
            next = firstPage;
            do {
                pageOrder.add(next);
                next = nextPages.get(next);
            } while (next != null);
        }
    }
        
    @Override
    public String getName() {
        return id;
    }
    
    /**
     * The first page name from the index.
     */
    @Override
    public String getFirstPage() {
        return firstPage;
    }
 
    @Override
    public boolean isLoaded() {
        return valid;
    }
    
    /**
     * Null unless the bundle is valid.
     */
    @Override
    public String getLastPage() {
        return lastPage;
    }
    
    @Override
    public HashMap<String, Page> getPages() {
        return pages;
    }
    
    @Override
    public HashMap<String, String> getPreviousPages() {
        return previousPages;
    }
    
    @Override
    public HashMap<String, String> getNextPages() {
        return nextPages;
    }
    
    @Override
    public HashMap<String, StateRelay> getPageInfos() {
        return pageInfos;
    }

    /**
     * Null unless the bundle is valid; otherwise it holds every page name in link order.
     */
    @Override
    public ArrayList<String> getOrder() {
        return pageOrder;
    }
    
    /**
     * Non-null only when load() caught an error; the other getters may then return partial or null
     * data.
     */
    @Override
    public Throwable getFailure() {
        return loadError;
    }
    
    
    /**
     * A page whose layout is embedded in its index entry; buildLayout parses the node kept at
     * construction.
     */
    private static final class InlinePage extends Page {
        private final JsonNode node;
        
        public InlinePage(String path, String name, JsonNode node) {
            super(path, name, node);
            this.node = node;
        }
        
        @Override
        public Layout buildLayout(String path, AssetProvider storage) {
            return parseLayout(node);
        }
    }
    
    /**
     * A page whose index entry names its layout file in "src". The file is opened relative to the
     * given path only when buildLayout runs.
     */
    private static final class SplitPage extends Page {
        private final String src;
        
        public SplitPage(String path, String name, JsonNode node) {
            super(path, name, node);
            this.src = node.path("src").asText();
        }
    
        @Override
        public Layout buildLayout(String path, AssetProvider storage) {
            // An IOException is logged and yields null, so callers must handle a page without a
            // layout.
            Layout layout = null;
            try {
                InputStream json = storage.openFile(path, src);
                JsonNode root = new ObjectMapper().readTree(json);
                layout = parseLayout(root);
            } catch (IOException e) {
                Log.e("ScriptLoader", "Parse SplitPage failed: " + e.getMessage());
            }
            return layout;
        }
    }

}
