/*
 * Displays one series page. onCreate builds a scrolling column of header, progress bar, error text
 * and grid, then starts loader 0, which onCreateLoader backs with a SeriesLoader for the intent's
 * series id. onLoadFinished hides the progress bar and either shows the error text or waits for
 * the grid's layout. It then sizes the shared image layout from the grid width, binds the header
 * and fills the grid with a SeriesWorkAdapter. A tap on a cell opens WorkActivity for that cell's
 * work id.
 */
package com.cyrelor.reader;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.graphicindia.reader.R;
import com.cyrelor.base.BaseActivity;
import com.cyrelor.base.SeriesLoader;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.reader.layout.ImageLayoutManager;
import com.cyrelor.reader.views.ExpandableHeightGridView;
import com.cyrelor.reader.views.SeriesHeaderView;
import com.cyrelor.reader.views.SeriesWorkGridView;

/**
 * Shows one series: its header, then its works in a three-column grid. A cover opens the work's
 * screen. The views are built here in code.
 */
public class SeriesActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks<SeriesLoader.SeriesResult> {

    private static final String EXTRA_SERIES_ID = "extra_series_id";
    private static final int COLUMNS = 3;

    private String seriesId;
    private SeriesHeaderView headerView;
    private ExpandableHeightGridView gridView;
    private ProgressBar progressView;
    private TextView errorView;

    public static Intent newIntent(Context context, String id) {
        Intent intent = new Intent(context, SeriesActivity.class);
        intent.putExtra(EXTRA_SERIES_ID, id);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before initLoader below, because onCreateLoader uses it.
        seriesId = getIntent().getStringExtra(EXTRA_SERIES_ID);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);

        headerView = new SeriesHeaderView(this, null);
        headerView.setOrientation(LinearLayout.VERTICAL);
        ImageView coverView = new ImageView(this);
        coverView.setId(R.id.cover);
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        headerView.addView(coverView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView nameView = new TextView(this);
        nameView.setId(R.id.name);
        headerView.addView(nameView);
        TextView subNameView = new TextView(this);
        subNameView.setId(R.id.subname);
        headerView.addView(subNameView);
        // Stays hidden until a series has been bound into it.
        headerView.setVisibility(View.GONE);
        content.addView(headerView);

        progressView = new ProgressBar(this);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressParams.gravity = Gravity.CENTER_HORIZONTAL;
        content.addView(progressView, progressParams);

        errorView = new TextView(this);
        errorView.setGravity(Gravity.CENTER);
        // Hidden until a load fails.
        errorView.setVisibility(View.GONE);
        content.addView(errorView);

        gridView = new ExpandableHeightGridView(this);
        gridView.setNumColumns(COLUMNS);
        // Expanded and not a scroll container, so inside the outer ScrollView the grid measures to
        // all its rows and the whole page scrolls as one.
        gridView.setExpanded(true);
        gridView.setScrollContainer(false);
        content.addView(gridView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(content);
        setContentView(scrollView);

        // With id 0 the loader manager reuses an existing loader after recreation and delivers its
        // last result instead of loading again.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<SeriesLoader.SeriesResult> onCreateLoader(int id, Bundle args) {
        return new SeriesLoader(this, seriesId);
    }

    @Override
    public void onLoadFinished(Loader<SeriesLoader.SeriesResult> loader, final SeriesLoader.SeriesResult result) {
        progressView.setVisibility(View.GONE);
        // A missing series counts as a failure even without an error. The header and grid then
        // stay hidden and empty.
        if (result.error != null || result.series == null) {
            errorView.setText(R.string.error_page_load);
            errorView.setVisibility(View.VISIBLE);
            return;
        }

        final Series series = result.series;
        setTitle(series.name);

        // The grid's width is known only after layout: the column widths, the cells' row heights
        // and the covers all wait for it.
        gridView.post(new Runnable() {
            @Override
            public void run() {
                ImageLayoutManager.getInstance().updateLayout(getResources(),
                        gridView.getWidth(), getWindow().getDecorView().getHeight());
                headerView.bindSeries(series);
                headerView.setVisibility(View.VISIBLE);

                // Rounds up: 7 works in 3 columns give (7 + 2) / 3 = 3 rows, and the last row
                // holds one cell.
                int rows = (result.works.size() + COLUMNS - 1) / COLUMNS;
                // Set on the class rather than on one view, so every SeriesWorkGridView sees these
                // counts.
                SeriesWorkGridView.setColumns(COLUMNS, rows);
                SeriesWorkAdapter adapter = new SeriesWorkAdapter(SeriesActivity.this, result.works,
                        series.works, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String workId = ((SeriesWorkGridView) v).getWorkId();
                                // Cells without a work id ignore the tap.
                                if (workId != null) {
                                    startActivity(WorkActivity.newIntent(SeriesActivity.this, workId));
                                }
                            }
                        });
                // Every cell of a row takes the row's tallest height, so all are measured first.
                adapter.measureAll(ImageLayoutManager.getInstance().getLayout(getResources()).column1Width);
                gridView.setAdapter(adapter);
            }
        });
    }

    /**
     * Does nothing: the views keep whatever the last result bound.
     */
    @Override
    public void onLoaderReset(Loader<SeriesLoader.SeriesResult> loader) {
    }
}
