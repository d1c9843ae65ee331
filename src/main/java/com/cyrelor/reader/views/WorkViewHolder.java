/*
 * Base list-row holder for a work with a cover and a read button. Subclasses assign cover and
 * readButton. onReadClicked then acts on the WorkItem the button is bound to, update rebinds the
 * button whenever an observed item changes, and bindCover loads the cover image.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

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

public abstract class WorkViewHolder extends RecyclerView.ViewHolder implements Observer{

  private static final String TAG = WorkViewHolder.class.getSimpleName();
  
  public ImageView cover; 
  public WorkProgressButton readButton;
  
  public WorkViewHolder(final View itemView) {
    super(itemView);
  }

  public void onReadClicked() {
    if (readButton == null) {
      return;
    }

    // The button's controller decides the action. No download status starts a purchase; a ready
    // download opens the reader or first offers a pending update; any other status cancels the
    // download.
    final WorkItem item = readButton.getController();
    final Context context = readButton.getContext();
    // Disabled against repeat taps. Within this method, only the update dialog's load-start and
    // error callbacks enable it again.
    readButton.setEnabled(false);

    AssetProvider.LoadStatus status = item.downloadStatus;
    if (status == null) {
      item.startPurchase();
      Analytics.getInstance().trackPurchaseStarted(item.work.id);
    } else if (status.isReady()) {
      if (item.updateAvailable) {
        item.showUpdateDialog(context, new BaseItemObservable.LoadingCallback() {
          @Override
          public void onLoadStarted() {
            Work work = item.work;
            context.startActivity(ReaderActivity.newIntent(context, work.id, work.rightToLeft));
            Analytics.getInstance().trackReadAfterUpdate(item.work.id);
            readButton.setEnabled(true);
          }

          @Override
          public void onEmpty() {
            Analytics.getInstance().trackUpdateDownloadStarted(item.work.id);
          }

          @Override
          public void onError() {
            readButton.setEnabled(true);
          }

        });
        Analytics.getInstance().trackUpdatePrompted(item.work.id);
      } else {
        Work work = item.work;
        context.startActivity(ReaderActivity.newIntent(context, work.id, work.rightToLeft));
        Analytics.getInstance().trackReadStarted(item.work.id);
      }
    } else {
      item.cancelDownload();
      Analytics.getInstance().trackDownloadCancelled(item.work.id);
    }
  }

  @Override
  public void update(final Observable observable, final Object data) {
    try {
      // An observable that isn't a WorkItem is logged and ignored instead of crashing the row.
      readButton.bind((WorkItem) observable);
    } catch (ClassCastException e) {
      Log.e(TAG, "Observable object was not a WorkController: ", e);
    }
  }

  public void bindCover(final Work work, final Context context) {
    
    if (work == null) {
      return;
    }
    
    Map<String, String> coverMap = null;

    if (work.originalCover != null) {
      coverMap = work.originalCover;
    } else if (work.cover != null) {
      coverMap = work.cover;
    }

    // Uses originalCover before cover, with a fixed 0.75 width-to-height ratio. fit and centerCrop
    // fill the view exactly, and the logo is shown while the image loads.
    if (coverMap != null) {
      ImageLayoutManager.Layout layout = ImageLayoutManager.getInstance().getLayout(context.getResources());
      String imageUrl = ClosestSizeResolver.resolveClosest(coverMap, 0.75, layout.column1Width);
      Picasso.with(context)
          .load(imageUrl)
          .fit()
          .centerCrop()  
          .placeholder(R.drawable.stat_notify_logo)
          .into(cover);
    }
  } 
}
