/*
 * Serves packaged content from the app's assets for the whole app through one lazily created
 * instance. The constructor picks a size subdirectory name from string resources by the memory
 * class. Each content path is resolved to path plus that subdirectory, and opened files pass
 * through StreamDecryptor. A path whose subdirectory exists reports the shared complete status.
 */
package com.cyrelor.base.bundle;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.cyrelor.base.AppResources;
import com.cyrelor.base.Application;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class BundledAssetProvider implements AssetProvider {
    final private String sizeDir;
    private static BundledAssetProvider instance;

    /**
     * Synchronized so concurrent first calls build only one instance.
     */
    static public synchronized BundledAssetProvider getInstance() {
        if (instance == null) {
            instance = new BundledAssetProvider();
        }
        return instance;
    }

    /**
     * Reads Application.isLargeMemory once, so the chosen directory holds for the instance's
     * lifetime.
     */
    private BundledAssetProvider() {
        Context ctx = Application.getContext();
        sizeDir = Application.isLargeMemory() ?
                ctx.getString(AppResources.StringRes.script_size) :
                ctx.getString(AppResources.StringRes.phone_size);
    }

    /**
     * Scans the path's asset listing for an entry equal to sizeDir; for path "p" and sizeDir "s"
     * it returns "p/s", and returns null when no entry matches.
     */
    private String findSizeDir(String path) throws IOException {
        boolean matched = false;
        String parts[] = Application.getContext().getAssets().list(path);
        for (String part : parts) {
            if (part.equals(sizeDir)) {
                matched = true;
            }
        }
        return !matched ? null : path + File.separator + sizeDir;
    }

    /**
     * getStatus for all bundled content is always complete
     */
    @Override
    public AssetProvider.LoadStatus getStatus(String path) {
        // Returns null both when the size directory is absent and when listing fails, which is
        // only logged.
        try {
            if (findSizeDir(path) != null) {
                return AssetProvider.LoadStatus.complete;
            }
        } catch (IOException e) {
            Log.e("BundledAssetProvider","getStatus: failed", e);
        }

        return null;
    }

    @Override
    public InputStream openIndex(String path) throws IOException {
        // The index is always the file named index.json in the size directory.
        return openFile(path, "index.json");
    }

    @Override
    public InputStream openFile(final String path, final String file) throws IOException {
        // Every file goes through the decryptor, so its stream must begin with the encryption
        // header.
        return StreamDecryptor.decrypt(openAsset(path, file));
    }

    private InputStream openAsset(String path, String asset) throws IOException {
        String fullPath = findSizeDir(path);
        AssetManager assetManager = Application.getContext().getAssets();
        return assetManager.open(fullPath + File.separator + asset);
    }

    /**
     * Opens share.jpg straight under the path, outside the size directory and without decryption.
     */
    public InputStream openShareImage(String path) throws IOException {
        return Application.getContext().getAssets().open(path + File.separator + "share.jpg");
    }
}
