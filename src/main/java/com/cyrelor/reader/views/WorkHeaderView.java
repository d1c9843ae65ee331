/*
 * Shows a work's header (cover, titles, release date, subscription label, read and remove buttons)
 * and keeps it in step with a WorkItem it observes. bind finds the child views, fills in the text,
 * loads the cover and subscribes to the controller. update then reruns on each controller
 * notification and posts to the UI thread to show the remove button or an unavailable banner.
 * onReadClicked and onRemoveClicked act through the same controller. aspectRatio links loadCover
 * to onMeasure, which sizes the cover from the layout's first column width; detaching or rebinding
 * unsubscribes from the old controller.
 */
package com.cyrelor.reader.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.graphicindia.reader.R;
import com.cyrelor.base.Application;
import com.cyrelor.base.BillingManager;
import com.cyrelor.base.BaseItemObservable;
import com.cyrelor.base.WorkItem;
import com.cyrelor.base.bundle.AssetProvider;
import com.cyrelor.base.bundle.ScriptProvider;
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

public class WorkHeaderView extends LinearLayout implements Observer {

  /**
   * Screen density, read once from the first instance and shared by all instances; -1 means it has
   * not been read yet. It turns 30 dp into pixels for the unavailable banner.
   */
  private static float sDensity = -1;

  private ImageView cover;
  private LinearLayout textArea;
  private TextView name;
  private TextView subName;
  private TextView date;
  private TextView subscriptionName;
  private FrameLayout headerFrame;
  private Button removeButton;
  private WorkProgressButton readButton;
  private TextView unavailableView;
  
  /**
   * The observed item whose state drives the buttons. It is null after clearController, and
   * update's posted task checks for that before touching views.
   */
  private WorkItem controller;
  private Work work;
  private LinearLayout.LayoutParams coverLayoutParams;
  private LinearLayout.LayoutParams textAreaLayoutParams;
  private LinearLayout.LayoutParams headerFrameLayoutParams;
  private LinearLayout.LayoutParams removeLayoutParams;
  private LinearLayout.LayoutParams readLayoutParams;
  private FrameLayout.LayoutParams unavailableLayoutParams;

  /**
   * Cover width divided by height. It is 0.75 until a work supplies a nonzero originalAspectRatio,
   * and it keeps an earlier work's value when a later work has none.
   */
  private float aspectRatio = 0.75f;

  public WorkHeaderView(final Context context, final AttributeSet attrs) {
    super(context, attrs);

    if (sDensity == -1) {
      sDensity = getResources().getDisplayMetrics().density;
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Stops the controller from notifying a view that has left the window.
    clearController();
  }

  @TargetApi(16)
  public void bind(final Work work, final WorkItem controller, final OnClickListener clickListener) {
    // Unsubscribes from the previous controller so a reused view doesn't react to an old work's
    // changes.
    clearController();
    
    this.work = work;

    this.controller = controller;
    
    // Child views and their layout params are looked up once per instance. onMeasure uses these
    // fields, so bind must run before the first measure pass.
    if (this.cover == null) {
      this.cover = (ImageView) findViewById(R.id.cover);
      this.cover.setOnClickListener(clickListener);
      this.textArea = (LinearLayout) findViewById(R.id.text_area);
      this.name = (TextView) findViewById(R.id.name);
      this.subName = (TextView) findViewById(R.id.subname);
      this.date = (TextView) findViewById(R.id.date);
      this.subscriptionName = (TextView) findViewById(R.id.subscription_name);
      this.headerFrame = (FrameLayout) findViewById(R.id.work_header_frame);
      this.removeButton = (Button) findViewById(R.id.remove);
      this.readButton = (WorkProgressButton) findViewById(R.id.read);
      this.unavailableView = (TextView) findViewById(R.id.unavailable);
      this.coverLayoutParams = (LayoutParams) this.cover.getLayoutParams();
      this.textAreaLayoutParams = (LayoutParams) this.textArea.getLayoutParams();
      this.headerFrameLayoutParams = (LayoutParams) this.headerFrame.getLayoutParams();
      this.removeLayoutParams = (LayoutParams) this.removeButton.getLayoutParams();
      this.readLayoutParams = (LayoutParams) this.readButton.getLayoutParams();
      this.unavailableLayoutParams = (android.widget.FrameLayout.LayoutParams) this.unavailableView.getLayoutParams();
    }
    
    this.cover.setContentDescription(work.fullName);
    
    loadCover(work);
    
    this.name.setText(work.name);
    this.subName.setText(work.subName);
    this.date.setText(DateFormat.format("MMMM d, yyyy", work.released));
    // Stays hidden until update sees a completed download.
    this.removeButton.setVisibility(INVISIBLE);
    
    removeButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        onRemoveClicked();
      }
    });
    
    readButton.bind(controller);
    readButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        onReadClicked();
      }
    });
    
    // The label is only ever made visible here, so a later bind to a work without subscriptions
    // leaves it as it was.
    if (Application.appProperties.isSubscriptionEnabled() && !work.subscriptions.isEmpty()) {
      final String name = Application.appProperties.getSubscriptionTitle();
      subscriptionName.setText(name);
      subscriptionName.setVisibility(View.VISIBLE);
    }

    // Subscribes first, then calls update directly so the current state is drawn without waiting
    // for a change.
    controller.addObserver(this);
    update(controller, null);

    // One-shot listener that runs after the first layout and then unregisters itself. It sets the
    // frame's height to the gap between the date's bottom and the cover's bottom; for example, a
    // cover bottom of 400 and a date bottom of 120 give 280.
    this.headerFrame.getViewTreeObserver().addOnGlobalLayoutListener(
        new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            int newHeight = cover.getBottom() - date.getBottom();
            headerFrameLayoutParams.height = newHeight;
            headerFrame.setLayoutParams(headerFrameLayoutParams);
            headerFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          }
        } );
  }
  
  public void clearController() {
    if (this.controller != null) {
      this.controller.deleteObserver(this);
      this.controller = null;
    }
  }
  
  /**
   * Prefers originalCover over cover and asks ClosestSizeResolver for the image closest to the
   * current aspect ratio at the first column width. When neither map exists, nothing is loaded.
   */
  public void loadCover(Work work) {
    if (work == null) {
      return;
    }
    
    if (work.originalAspectRatio != 0) {
      aspectRatio = work.originalAspectRatio;
    }

    Map<String, String> coverMap = null;

    if (work.originalCover != null) {
      coverMap = work.originalCover;
    } else if (work.cover != null) {
      coverMap = work.cover;
    }

    if (coverMap != null) {
      ImageLayoutManager.Layout layout = ImageLayoutManager.getInstance().getLayout(getResources());
      String imageUrl = ClosestSizeResolver.resolveClosest(coverMap, aspectRatio, layout.column1Width);
      Picasso.with(getContext())
          .load(imageUrl)
          .into(cover);
    }
  }
  
  @Override
  public void update(Observable observable, Object data) {
    // Ignores notifications from any controller other than the one currently bound.
    if (controller != observable) {
      return;
    }
    
    // The view's context must be an Activity, or this cast fails.
    final Activity context = (Activity) getContext();
    
    context.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The task may run after clearController or before bind has found the views, so both are
        // checked again here.
        if (controller == null || readButton == null) {
          return;
        }
        
        readButton.bind(controller);
        
        // With no download status, the banner is shown in two cases. One is an available paid work
        // whose best SKU is found, not owned and has no price once loading is over. The other is
        // an unavailable work that isn't a pre-release, with text chosen by region or general
        // unavailability.
        if (controller.downloadStatus == null) {
          Work work = controller.work;
          Work.Availability status = work.availability();
          if (status == Work.Availability.AVAILABLE) {
            if (work.paid) {
            BillingManager.ItemResult result = controller.findBestSku();
              if (!controller.loading &&
                  result != null &&
                  !result.isOwned() &&
                  result.price == null) {
                unavailableView.setVisibility(VISIBLE);
              }
            }
          } else if (!work.preRelease()) {
            unavailableView.setVisibility(VISIBLE);
            if (status == Work.Availability.NOT_AVAILABLE_REGION) {
              unavailableView.setText(R.string.series_unavailable_geo);
            } else if (status == Work.Availability.NOT_AVAILABLE) {
              unavailableView.setText(R.string.series_unavailable_default);
            }
          }
        } else if (controller.downloadStatus.getState() == AssetProvider.LoadStatus.LoadState.COMPLETE) {
          removeButton.setVisibility(VISIBLE);
        }
      }
    });
  }
  
  /**
   * Routes a tap by the controller's download status. No status starts a purchase; a ready
   * download opens the reader, or first offers a pending update; any other status cancels the
   * download in progress.
   */
  public void onReadClicked() {
    // Blocks repeat taps. Opening the reader and each end of the update dialog enable it again; a
    // purchase or a cancel does so through update() once the item's state changes.
    readButton.setEnabled(false);

    AssetProvider.LoadStatus status = controller.downloadStatus;
    final Context context = this.getContext();
    if (status == null) {
      controller.startPurchase();
      Analytics.getInstance().trackPurchaseStarted(controller.work.id);
    } else if (status.isReady()) {
      if (controller.updateAvailable) {
        // The reader opens only when the update's loading starts; an empty result only records
        // that an update download began.
        controller.showUpdateDialog(context, new BaseItemObservable.LoadingCallback() {
          @Override
          public void onLoadStarted() {
            Work work = controller.work;
            context.startActivity(ReaderActivity.newIntent(context, work.id, work.rightToLeft));
            Analytics.getInstance().trackReadAfterUpdate(controller.work.id);
            readButton.setEnabled(true);
          }

          @Override
          public void onEmpty() {
            Analytics.getInstance().trackUpdateDownloadStarted(controller.work.id);
            readButton.setEnabled(true);
          }

          @Override
          public void onError() {
            readButton.setEnabled(true);
          }

        });
        Analytics.getInstance().trackUpdatePrompted(controller.work.id);
      } else {
        Work work = controller.work;
        context.startActivity(ReaderActivity.newIntent(context, work.id, work.rightToLeft));
        Analytics.getInstance().trackReadStarted(controller.work.id);
        readButton.setEnabled(true);
      }
    } else {
      controller.cancelDownload();
      Analytics.getInstance().trackDownloadCancelled(controller.work.id);
    }
  }
  
  public void onRemoveClicked() {
    // Guards against a tap that arrives before bind or after clearController.
    if (work == null || controller == null || removeButton == null) {
      Log.e("WorkHeaderView", "work, controller or removeButton is null onRemoveClicked()");
      return;
    }
    
    final ScriptProvider provider = ScriptProvider.getInstance();
    provider.deleteWork(work.id);
    Analytics.getInstance().trackRemoveClicked(work.id);
    Analytics.getInstance().trackWorkDeleted(work.id);
    
    // Refreshes the status, then redraws. Clicks arrive on the UI thread, so update's task runs at
    // once here. The button is hidden afterwards because update only ever shows it.
    this.controller.refreshDownloadStatus();
    update(this.controller, null);
    removeButton.setVisibility(INVISIBLE);
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    // Sizes the cover from the first column width and aspectRatio; for example, width 300 at 0.75
    // gives a height of 400. The buttons and the banner share that width, and the banner is 30 dp
    // high.
    ImageLayoutManager.Layout layout = ImageLayoutManager.getInstance().getLayout(getResources());
    float coverHeight = layout.column1Width / aspectRatio;
    coverLayoutParams.width = layout.column1Width;
    coverLayoutParams.height = (int) coverHeight;
    cover.setLayoutParams(coverLayoutParams);

    // The column width in pixels is used as the text area's layout weight.
    textAreaLayoutParams.weight = layout.column1Width;
    textArea.setLayoutParams(textAreaLayoutParams);

    removeLayoutParams.width = layout.column1Width;
    removeButton.setLayoutParams(removeLayoutParams);

    readLayoutParams.width = layout.column1Width;
    readButton.setLayoutParams(readLayoutParams);

    unavailableLayoutParams.width = layout.column1Width;
    unavailableLayoutParams.height = (int) (30 * sDensity);
    unavailableView.setLayoutParams(unavailableLayoutParams);

    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

}
