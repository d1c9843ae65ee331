/*
 * Fragment that shows an image list in a horizontal viewer. The list arrives in the arguments
 * under imageMapList and is saved under the same key, so after recreation the saved state takes
 * priority over the original arguments.
 */
package com.cyrelor.base;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrelor.base.net.models.ImageMapList;
import com.cyrelor.base.views.HorizontalImageViewer;

public class ImageViewerFragment extends Fragment {

    private ImageMapList imageMapList;
    private HorizontalImageViewer viewer;

    public static ImageViewerFragment newInstance(ImageMapList imageList){
        ImageViewerFragment fragment = new ImageViewerFragment();

        Bundle args = new Bundle();
        args.putParcelable("imageMapList", imageList);
        fragment.setArguments(args);
        // A retained fragment keeps its fields across configuration changes.
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_image_viewer, container, false);

        // Kept for onActivityCreated, which runs after this view exists.
        viewer = (HorizontalImageViewer) root.findViewById(R.id.image_viewer);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = getArguments();

        if (savedInstanceState != null) {//if we're restoring the activity, get the data from saved instance state
            imageMapList = savedInstanceState.getParcelable("imageMapList");
        } else if (bundle != null) {
            imageMapList = bundle.getParcelable("imageMapList");
        }

        // With no list from either source, the viewer gets no images.
        if (imageMapList != null){
            viewer.setImages(imageMapList, 1, null);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores null if no list was ever loaded.
        outState.putParcelable("imageMapList", imageMapList);
    }

}
