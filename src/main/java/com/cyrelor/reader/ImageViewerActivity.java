/*
 * Shows images full screen by hosting one viewer fragment. createIntent packs an ImageMapList into
 * the intent, and onCreate reads it back and places the fragment in the layout container.
 */
package com.cyrelor.reader;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.graphicindia.reader.R;
import com.cyrelor.base.BaseActivity;
import com.cyrelor.base.ImageViewerFragment;
import com.cyrelor.base.net.models.ImageMapList;

/**
 * Presents an image full screen.
 */
public class ImageViewerActivity extends BaseActivity {
    /**
     * @param list Image or list of images used to create the viewer.
     * @return new intent to start an ImageViewerActivity
     */
    public static Intent createIntent(Context context, ImageMapList list) {
        Intent intent = new Intent(context, ImageViewerActivity.class);
        // The key "imageMapList" must match the one read in onCreate.
        intent.putExtra("imageMapList", list);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        FragmentManager fragmentManager = getFragmentManager();
        // Only on a fresh start, because after recreation the fragment manager restores the
        // existing fragment. If the intent carries no list, the container stays empty.
        if (savedInstanceState == null) {
            ImageMapList list = getIntent().getParcelableExtra("imageMapList");
            if (list != null) {
                ImageViewerFragment viewerFragment = ImageViewerFragment.newInstance(list);
                fragmentManager.beginTransaction()
                    .replace(R.id.image_viewer_fragment, viewerFragment, "image viewer")
                        .commit();
            }
        }
    }
}
