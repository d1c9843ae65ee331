/*
 * Shows one work on an end page: its cover, name, sub-name and a progress button that follows the
 * work's purchase or download state. bind stores the WorkItem, registers this view as its Observer
 * and refreshes the button. Each later notification rebinds the button through update, and unbind
 * removes the observer. Button and cover clicks build an Intent and pass it to the IntentListener
 * instead of starting activities here. Read clicks branch on the download status into purchase,
 * update prompt, reading or cancelling.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.graphicindia.reader.R;
import com.cyrelor.base.BaseItemObservable;
import com.cyrelor.base.WorkItem;
import com.cyrelor.base.bundle.AssetProvider;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.ClosestSizeResolver;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.views.TextView;
import com.cyrelor.base.views.WorkProgressButton;
import com.cyrelor.reader.CollectionActivity;
import com.cyrelor.reader.ReaderActivity;
import com.cyrelor.reader.SeriesActivity;
import com.cyrelor.reader.WorkActivity;
import com.squareup.picasso.Picasso;

import java.util.Observable;
import java.util.Observer;

public class EndPageItemView extends LinearLayout implements Observer {

  /**
   * Receives the intents the view wants launched, so the host decides how navigation happens.
   */
  public interface IntentListener {
    void onIntentReady(Intent intent);
  }

  private WorkItem itemState;

  private IntentListener intentListener;

  private FrameLayout frame;

  private ImageView coverView;

  private TextView nameView;

  private TextView subNameView;

  private WorkProgressButton readButton;

  /**
   * Constructor context, used when building cover-click intents.
   */
  private Context context;

  public EndPageItemView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
  }

  public void bind(WorkItem itemState, Work work, boolean showReadButton, IntentListener listener) {
    this.itemState = itemState;
    this.intentListener = listener;

    // Views, click listeners, the button's first bind and the showReadButton choice are applied
    // only on the first bind. Later binds keep those first values.
    if (frame == null) {
      frame = (FrameLayout) findViewById(R.id.end_page_frame);
      coverView = (ImageView) findViewById(R.id.end_page_cover);
      coverView.setOnClickListener(new OnClickListener() {
                                   @Override public void onClick(View view) {
                                   onCoverClicked();
                                   }
                                   });
      nameView = (TextView) findViewById(R.id.end_page_name);
      subNameView = (TextView) findViewById(R.id.end_page_sub_name);

      readButton = (WorkProgressButton) findViewById(R.id.end_page_read);
      readButton.bind(itemState);
      readButton.setOnClickListener(new OnClickListener() {
        @Override public void onClick(View v) {
          onReadClicked();
        }
      });
      if (!showReadButton) {
        readButton.setVisibility(GONE);
      }
    }

    if (work.cover != null) {
      // The cover URL is resolved against the view's measured width, which stays 0 until the view
      // has been measured.
      String url = ClosestSizeResolver.resolve(work.cover, 0.75, coverView.getMeasuredWidth());
      Picasso.with(getContext()).load(url).into(coverView);
    }
    if (work.name != null && !work.name.isEmpty()) {
      nameView.setText(work.name);
    }
    // The sub-name falls back to the name when missing or empty, so this line is always set on
    // every bind.
    String subName = work.subName != null && !work.subName.isEmpty() ? work.subName : work.name;
    subNameView.setText(subName);

    // Observable skips an observer it already holds, so repeated binds on the same item register
    // this view once.
    itemState.addObserver(this);
    // Brings the button up to date at once instead of waiting for the next change.
    update(itemState, null);
  }

  public void unbind() {
    if (itemState != null) {
      // Clearing itemState after removing the observer makes a second unbind do nothing.
      itemState.deleteObserver(this);
      itemState = null;
    }
  }

  @Override public void update(Observable observable, Object data) {
    // Rebinds the button from the stored itemState field, not from the observable argument.
    readButton.bind(itemState);
  }

  public void onReadClicked() {
    // Disabled first so repeated taps don't start a second action while one is pending.
    readButton.setEnabled(false);

    AssetProvider.LoadStatus status = itemState.downloadStatus;
    final Context context = getContext();
    // A null status starts the purchase flow.
    if (status == null) {
      itemState.startPurchase();

      Analytics.getInstance().trackPurchaseStarted(itemState.work.id);
    } else if (status.isReady()) {
      // A ready work with an update pending shows the update dialog first. Its callback opens the
      // reader once loading starts, or re-enables the button on error.
      if (itemState.updateAvailable) {
        itemState.showUpdateDialog(context, new BaseItemObservable.LoadingCallback() {
          @Override
          public void onLoadStarted() {
            Work work = itemState.work;
            Intent intent = ReaderActivity.newIntent(context, work.id, work.rightToLeft);
            intentListener.onIntentReady(intent);
            Analytics.getInstance().trackReadAfterUpdate(itemState.work.id);

            readButton.setEnabled(true);
          }

          @Override public void onEmpty() {
            Log.i("EndPageItemView", "startingDownload");

            Analytics.getInstance().trackUpdateDownloadStarted(itemState.work.id);
          }

          @Override public void onError() {
            readButton.setEnabled(true);
          }
        });

        Analytics.getInstance().trackUpdatePrompted(itemState.work.id);
      } else {
        Work work = itemState.work;
        Intent intent = ReaderActivity.newIntent(context, work.id, work.rightToLeft);
        intentListener.onIntentReady(intent);

        Analytics.getInstance().trackReadStarted(itemState.work.id);
      }
    } else {
      // Any status that exists but isn't ready cancels the current download.
      itemState.cancelDownload();

      Analytics.getInstance().trackDownloadCancelled(itemState.work.id);
    }
  }

  public void onCoverClicked() {
    Intent intent = null;
    // The item type picks the target: work and series get their own screens, bio gets none, and
    // collection, category or any other type opens the collection screen.
    switch (itemState.work.type) {
      case "work":
        intent = WorkActivity.newIntent(context, itemState.work.id);
        break;
      case "series":
        intent = SeriesActivity.newIntent(context, itemState.work.id);
        break;
      case "bio":
        break;
      case "collection":
      case "category":
      default:
        intent = CollectionActivity.createIntent(context, itemState.work.id, itemState.work.type);
        break;
    }

    if (intent != null) {
      intentListener.onIntentReady(intent);
    }

    // Analytics are sent only for collection and category taps that produced an intent, with the
    // work id passed as both arguments.
    if (intent != null) {
      switch(itemState.work.type) {
        case "collection":
          Analytics.getInstance().trackCollection(itemState.work.id, itemState.work.id);
          break;
        case "category":
          Analytics.getInstance().trackCategory(itemState.work.id, itemState.work.id);
          break;
      }
    }
  }
}
