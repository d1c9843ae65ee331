/*
 * Builds the detail page of a work: a blurred cover behind a vertical list of sections, plus
 * loading and error views. bind recycles the previous content and schedules the cover load. It
 * then inflates and binds a header, a description and, when the work has the data, feature,
 * preview, series and related sections, and finally shows the list. setViewState fades one group
 * in and the rest out, and onMeasure narrows and centers the list before the normal measure.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.graphicindia.reader.R;
import com.cyrelor.base.WorkItem;
import com.cyrelor.base.core.util.ClosestSizeResolver;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.views.HorizontalImageViewer;
import com.cyrelor.reader.image.blur.BlurTask;
import com.cyrelor.reader.layout.ImageLayoutManager;

import java.util.Timer;

public class WorkFragmentView extends FrameLayout {

    public enum ViewState {
        LOADING,
        LIST,
        EMPTY_LIST,
        ERROR
    }

    private View loadingView;
    private View errorView;
    private LinearLayout listContainer;

    private ImageView coverView;
    private WorkHeaderView headerView;
    private WorkFeatureView featureView;
    private ItemDescriptionView descriptionView;
    private WorkPreviewView previewView;
    private WorkSeriesView seriesView;
    private WorkRelatedView relatedView;

    private FrameLayout.LayoutParams listParams;

    private Timer coverTimer;

    public WorkFragmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isLoading() {
        // Before the first bind loadingView is null, which counts as loading.
        return loadingView == null || loadingView.getVisibility() == VISIBLE;
    }

    public void bind(Work work,
                     WorkItem workItem,
                     OnClickListener loadNextWorkListener,
                     HorizontalImageViewer.ItemClickListener imageClickListener,
                     OnClickListener seriesListener,
                     WorkRelatedView.IntentLauncher relatedClickListener) {
        // Recycling first empties the list and releases the previous work's sections before new
        // ones are added.
        recycle();

        // Views and the list's layout params are looked up on the first bind only; onMeasure uses
        // listParams once it is set.
        if (listContainer == null) {
            loadingView = findViewById(R.id.loading);
            errorView = findViewById(R.id.error);
            listContainer = (LinearLayout) findViewById(android.R.id.list);
            coverView = (ImageView) findViewById(R.id.cover);

            listParams = (FrameLayout.LayoutParams) listContainer.getLayoutParams();
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());

        if (work.cover != null) {
            // The cover URL is the 16:9 size closest to a fixed 640 width, independent of the
            // screen layout.
            String url = ClosestSizeResolver.resolveClosest(work.cover, 16f / 9f, 640.0);
            scheduleCoverLoad(url);
        }

        headerView = (WorkHeaderView) inflater.inflate(R.layout.view_work_header, listContainer, false);
        headerView.bind(work, workItem, loadNextWorkListener);
        // Sections are added in a fixed top-to-bottom order: header, features, description,
        // preview, series, related.
        listContainer.addView(headerView);

        if (work.features != null && work.features.numberOfFeatures() > 0) {
            Log.i("WorkFragmentView", "work num features = " + work.features.numberOfFeatures());
            featureView = (WorkFeatureView) inflater.inflate(R.layout.view_work_feature, listContainer, false);
            featureView.bind(work.features);
            listContainer.addView(featureView);
        } else {
            Log.i("WorkFragmentView", "work is null OR num features = 0");
        }

        descriptionView = (ItemDescriptionView) inflater.inflate(R.layout.view_work_description, listContainer, false);
        descriptionView.bind(work);
        descriptionView.setDetailMode(true);
        listContainer.addView(descriptionView);

        if (work.previewImages != null) {
            previewView = (WorkPreviewView) inflater.inflate(R.layout.view_work_preview, listContainer, false);
            previewView.bind(work, imageClickListener);
            previewView.setSeparatorVisible(true);
            listContainer.addView(previewView);
        }

        if (work.series != null) {
            seriesView = (WorkSeriesView) inflater.inflate(R.layout.view_work_series, listContainer, false);
            seriesView.bind(work.series);
            seriesView.setOnClickListener(seriesListener);
            seriesView.setSeparatorVisible(true);
            listContainer.addView(seriesView);
        }

        if (work.related != null && !work.related.isEmpty()) {
            relatedView = (WorkRelatedView) inflater.inflate(R.layout.view_work_related, listContainer, false);
            relatedView.bind(work, relatedClickListener);
            relatedView.setSeparatorVisible(true);
            listContainer.addView(relatedView);
        }

        setViewState(ViewState.LIST);
    }

    public void recycle() {
        clearList();

        // Section fields keep the views of the last bind, so each is released here even though
        // clearList has already detached it.
        if (headerView != null) {
            headerView.clearController();
        }

        if (featureView != null) {
            featureView.clear();
        }

        if (descriptionView != null) {
            descriptionView.unbind();
        }

        if (previewView != null) {
            previewView.releaseViewer();
        }

        if (seriesView != null) {
            seriesView.clear();
        }

        if (relatedView != null) {
            relatedView.clear();
        }
    }

    public void clearList() {
        if (listContainer != null) {
            listContainer.removeAllViews();
        }
    }

    private void scheduleCoverLoad(String url) {
        // Cancelling the old Timer discards its pending task, so when binds follow each other
        // within 500ms only the latest cover is blurred and shown.
        if (coverTimer != null) {
            coverTimer.cancel();
        }

        coverTimer = new Timer();
        // BlurTask runs on the Timer's own thread after a 500ms delay.
        coverTimer.schedule(new BlurTask(getContext(), coverView, url), 500);
    }

    public void setViewState(ViewState state) {

        // Everything is faded out first and then the state's views are faded in, with the later
        // fade-in replacing the fade-out. EMPTY_LIST has no case, so it leaves all four views
        // hidden.
        fadeView(loadingView, false);
        fadeView(errorView, false);
        fadeView(coverView, false);
        fadeView(listContainer, false);

        switch (state) {
            case LOADING:
                fadeView(loadingView, true);
                break;
            case LIST:
                fadeView(coverView, true);
                fadeView(listContainer, true);
                break;
            case ERROR:
                fadeView(errorView, true);
                break;
        }
    }

    private void fadeView(View view, boolean visible) {
        if (view != null) {
            view.startAnimation(AnimationUtils.loadAnimation(getContext(), visible ? android.R.anim.fade_in : android.R.anim.fade_out));
            view.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The sections size their covers from the column widths of this screen's size.
        ImageLayoutManager.getInstance().updateLayout(getResources(), w, h);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = MeasureSpec.getSize(widthMeasureSpec);

        if (listParams != null) {

            // Center the list; in landscape it is at least 480px wide
            Resources res = getResources();
            // Example: a 1920px landscape width gives max(480, 1536) = 1536px and an offset of
            // 192px, while a 1080px portrait width keeps 1080px at offset 0.
            float w = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 480 : width;
            w = Math.max(w, width * 0.8f);
            int translateX = (width - (int) w) / 2;

            listParams.width = (int) w;
            listContainer.setLayoutParams(listParams);
            listContainer.setX(translateX);
        }

        // The params are changed before super.onMeasure so the children are measured with the new
        // list width in this same pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
