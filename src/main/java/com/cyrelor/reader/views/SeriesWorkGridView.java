/*
 * Displays one work in a grid of series items: a cover, a sub-name, a release date and a read
 * button that follows the state of a WorkItem. bind fills the views, subscribes to the item as an
 * Observer and syncs the button at once. unbind drops the subscription, and detaching from the
 * window calls it. Depending on the item's download status, a button click starts a purchase,
 * opens the reader (through an update prompt when one is due) or cancels a download. Static row
 * heights, sized by setColumns, let onMeasure give every cell in a row the same height and pin its
 * button to the bottom.
 */
package com.cyrelor.reader.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.graphicindia.reader.R;
import com.cyrelor.base.BaseItemObservable;
import com.cyrelor.base.WorkItem;
import com.cyrelor.base.bundle.AssetProvider;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.ClosestSizeResolver;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.views.WorkProgressButton;
import com.cyrelor.reader.ReaderActivity;
import com.cyrelor.reader.layout.ImageLayoutManager;
import com.squareup.picasso.Picasso;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class SeriesWorkGridView extends LinearLayout implements Observer {

    /**
     * Shared by every instance. density is read once by the first constructor, and columnHeights
     * holds the tallest measured height of each row, indexed by row number.
     */
    private static float density = -1.0f;
    private static int[] columnHeights;
    private static int columnCount;

    private WorkProgressButton readButton;
    private ImageView coverView;
    private TextView subNameView;
    private TextView dateView;

    private FrameLayout.LayoutParams coverParams;
    private LayoutParams buttonParams;

    private Work work;
    private WorkItem workItem;

    private float aspectRatio;

    public SeriesWorkGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Width over height, as loadCover and onMeasure use it. It stays 0.75 unless a work
        // supplies its own non-zero ratio.
        aspectRatio = 0.75f;

        if (density == -1.0f) {
            Resources res = getResources();
            density = res.getDisplayMetrics().density;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unbind();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void bind(Work work, WorkItem workItem) {
        // Unbinding first stops this view from observing the previously bound item when views are
        // reused.
        unbind();

        this.work = work;
        this.workItem = workItem;

        // The children and their layout params are looked up on the first bind only.
        if (coverView == null) {
            coverView = (ImageView) findViewById(R.id.cover);
            subNameView = (TextView) findViewById(R.id.subname);
            dateView = (TextView) findViewById(R.id.date);
            readButton = (WorkProgressButton) findViewById(R.id.read);

            coverParams = (FrameLayout.LayoutParams) coverView.getLayoutParams();
            buttonParams = (LayoutParams) readButton.getLayoutParams();
        }

        coverView.setContentDescription(work.fullName);

        loadCover(work);

        subNameView.setText(work.subName);
        dateView.setText(DateFormat.format("MMMM d, yyyy", work.released));

        readButton.bind(workItem);
        readButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onReadClicked();
            }
        });

        workItem.addObserver(this);
        // update is called directly so the button shows the item's current state without waiting
        // for a notification.
        update(workItem, null);
    }

    public void unbind() {
        if (workItem != null) {
            workItem.deleteObserver(this);
            workItem = null;
        }
    }

    public String getWorkId() {
        return (work != null && work.id != null) ? work.id : null;
    }

    public void loadCover(Work work) {
        if (work != null) {
            // A zero ratio keeps the value the view already has, which is either the 0.75 default
            // or a ratio from an earlier bind.
            if (work.originalAspectRatio != 0) {
                aspectRatio = work.originalAspectRatio;
            }

            Map<String, String> cover = null;
            // The original cover map wins over the regular one when both exist.
            if (work.originalCover != null) {
                cover = work.originalCover;
            } else if (work.cover != null) {
                cover = work.cover;
            }

            if (cover != null) {
                ImageLayoutManager manager = ImageLayoutManager.getInstance();
                Resources res = getResources();
                if (res != null) {
                    ImageLayoutManager.Layout layout = manager.getLayout(res);
                    if (layout != null) {
                        // A placeholder of the column width and ratio fills the cover until
                        // Picasso delivers the image. The URL is the stored size closest to that
                        // width at this ratio.
                        Bitmap bitmap = manager.createPlaceholder(res, layout.column1Width, aspectRatio);
                        coverView.setImageBitmap(bitmap);
                        String url = ClosestSizeResolver.resolveClosest(cover, aspectRatio, layout.column1Width);
                        Picasso.with(getContext()).load(url).into(coverView);
                    }
                }
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only notifications from the bound item count. The rebind is posted to the UI thread, so
        // update can be called on any thread, and the context must be an Activity.
        if (workItem == observable) {
            Activity activity = (Activity) getContext();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    readButton.bind(workItem);
                }
            });
        }
    }

    public void onReadClicked() {

        if (workItem != null) {

            // Blocks repeated taps; opening the reader and each end of the update dialog enable it
            // again, a purchase or a cancel through update() once the item's state changes.
            readButton.setEnabled(false);

            // A null status starts a purchase. A ready status opens the reader, going through the
            // update dialog when an update is available. Any other status cancels the download.
            AssetProvider.LoadStatus loadStatus = workItem.downloadStatus;
            final Context context = getContext();

            if (loadStatus == null) {
                workItem.startPurchase();
                Analytics.getInstance().trackPurchaseStarted(workItem.work.id);

            } else if (loadStatus.isReady()) {

                if (workItem.updateAvailable) {

                    // The reader opens only from onLoadStarted; onEmpty and onError re-enable the
                    // button without opening it.
                    workItem.showUpdateDialog(context, new BaseItemObservable.LoadingCallback() {
                        @Override
                        public void onLoadStarted() {
                            Work w = workItem.work;
                            context.startActivity(ReaderActivity.newIntent(context, w.id, w.rightToLeft));
                            Analytics.getInstance().trackReadAfterUpdate(workItem.work.id);
                            readButton.setEnabled(true);
                        }

                        @Override
                        public void onEmpty() {
                            Analytics.getInstance().trackUpdateDownloadStarted(workItem.work.id);
                            readButton.setEnabled(true);
                        }

                        @Override
                        public void onError() {
                            readButton.setEnabled(true);
                        }
                    });

                    Analytics.getInstance().trackUpdatePrompted(workItem.work.id);

                } else {
                    Work w = workItem.work;
                    context.startActivity(ReaderActivity.newIntent(context, w.id, w.rightToLeft));
                    Analytics.getInstance().trackReadStarted(workItem.work.id);
                    readButton.setEnabled(true);
                }
            } else {
                workItem.cancelDownload();
                Analytics.getInstance().trackDownloadCancelled(workItem.work.id);
            }
        }
    }

    /**
     * Until this runs, or with one column, onMeasure leaves the measured size unchanged.
     * aNumOfRows has to cover every row an item's position can fall in, and each call drops all
     * stored heights.
     */
    public static void setColumns(int aColumnCount, int aNumOfRows) {
        columnHeights = new int[aNumOfRows];
        columnCount = aColumnCount;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Every item in a row takes the height of the tallest item measured in that row
        if (columnCount > 1 && columnHeights != null && columnHeights.length != 0) {
            int i = 0;
            // The row index comes from the item position: position 7 with 3 columns is row 2. With
            // no item bound, row 0 is used.
            if (workItem != null)
                i = workItem.position / columnCount;

            int h = getMeasuredHeight();
            // Heights only grow, so a row keeps its tallest cell until setColumns resets the
            // array.
            if (h > columnHeights[i]) {
                columnHeights[i] = h;
            }

            ImageLayoutManager manager = ImageLayoutManager.getInstance();
            ImageLayoutManager.Layout layout = manager.getLayout(getResources());
            // For example, a 300px column at the default 0.75 gives a 400px cover.
            float coverHeight = layout.column1Width / aspectRatio;

            coverParams.width = layout.column1Width;
            coverParams.height = (int) coverHeight;
            coverView.setLayoutParams(coverParams);

            if (buttonParams != null) {
                int buttonHeight = readButton.getHeight();
                // Puts the button at the bottom of the row height: a 600px row, a 96px button and
                // a 16px margin put its top at 488px.
                int ty = columnHeights[i] - buttonHeight - buttonParams.bottomMargin;
                readButton.setY(ty);
            }

            setMeasuredDimension(getMeasuredWidth(), columnHeights[i]);
        }
    }
}
