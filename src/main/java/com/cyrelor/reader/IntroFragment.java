package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.graphicindia.reader.R;
import com.cyrelor.base.Application;
import com.cyrelor.base.PlayerFragment;
import com.cyrelor.base.ScriptLoader;
import com.cyrelor.base.bundle.BundleInfo;
import com.cyrelor.base.bundle.BundledAssetProvider;
import com.cyrelor.base.core.util.Analytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The fragment that shows the app intro
 */
public class IntroFragment extends PlayerFragment {

    /**
     * Interface that's notified when the completion of the intro has happened
     */
    public interface OnFinishListener {
        /**
         * Callback for when the intro has been finished (all pages swiped or the skip button pressed)
         */
        void onFinished();
    }

    /**
     * The callback for the completion of the intro
     */
    private OnFinishListener finishListener=null;

    /**
     * Cached value of the shareable intent for the provided collection item. This is cached here
     * since it's published to the menu (when shown)
     */
    private Intent shareIntent;

    /**
     * Factory method for creating an instance of this fragment
     *
     * @param workId The work id to use
     * @return A ready-to-use {@link IntroFragment}
     */
    public static IntroFragment newInstance(String workId) {
        // The key "workId" holds the id of the work to play.
        IntroFragment myFragment = new IntroFragment();
        Bundle args = new Bundle();
        args.putString("workId", workId);
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // get access to our bundle providers
        assetProvider = BundledAssetProvider.getInstance();

        View root = inflater.inflate(R.layout.fragment_intro, container, false);

        Button skip=(Button)root.findViewById(R.id.skip);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishIntro();
            }
        });

        // The player views are set up before the touch listener and hint, which act on them.
        super.setupViews(root, null);
        root.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return IntroFragment.this.handleTouch(v, event);
            }
        });

        // show the user how to interact with page
        showHint();

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Activity context=getActivity();
        // The hosting activity must implement OnFinishListener, otherwise this cast throws
        // ClassCastException.
        finishListener=(OnFinishListener)context;

        // associate a loader with this fragment
        LoaderManager mgr=getLoaderManager();

        final BundledAssetProvider assetProvider = BundledAssetProvider.getInstance();
        mgr.initLoader(0, null, new LoaderManager.LoaderCallbacks<BundleInfo>() {

            @Override
            public void onLoadFinished(Loader<BundleInfo> loader, BundleInfo data) {
                handleLoadFinished(loader, data);
            }

            @Override
            public Loader<BundleInfo> onCreateLoader(int id, Bundle args) {
                return new ScriptLoader(context, workId, assetProvider);
            }

            public void handleLoadFinished(Loader<BundleInfo> loader, BundleInfo data) {
                onWorkLoaded(data);
            }

            @Override
            public void onLoaderReset(Loader<BundleInfo> loader) {
            }
        });

    }

    /**
     * Called by the player; here it simply finishes the intro
     */
    @Override
    protected boolean isBlocked() {
        // simply finish the intro
        finishIntro();
        // Returning true reports the player as blocked once the intro has finished.
        return true;
    }

    /**
     * Method used to finish the intro. This is called when all pages have been shown or the skip button has
     * been pressed
     */
    private void finishIntro() {
        // restore UI controls
        showControls();

       // The listener is only set in onActivityCreated, so a finish before that notifies nobody.
       if(finishListener!=null) {
            finishListener.onFinished();
        }
    }

    /**
     * Sharing of the intro can be a bit complicated, since we have an image that we can share
     */
    @Override
    protected void share() {
        if (shareIntent != null) {

            // create the image for the receiver
            File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            // A fixed file name means each share overwrites the same file in the public pictures
            // directory.
            final String fileName="Inkpanel.jpg";
            File file=new File(root, fileName);

            InputStream in = null;
            OutputStream out = null;

            try {
                // write the provided image to the directory
                in = ((BundledAssetProvider)assetProvider).openShareImage(workId);
                out = new FileOutputStream(file);

                byte[] buf = new byte[4096];
                // Copies in 4096-byte chunks until read returns -1 at end of stream.
                for(int len = in.read(buf); len!=-1; len=in.read(buf)) {
                    out.write(buf, 0, len);
                }

                // The type and stream are only set after the whole image was written. An
                // IOException leaves a text-only share instead.
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

            } catch (IOException e) {
                Log.e("IntroFragment", "share image copy failed", e);
                // we can still share a basic intent
                shareIntent.setType("text/plain");
            } finally {
                // Close failures are ignored so that closing one stream cannot stop the other from
                // closing.
                if(in!=null) {
                    try { in.close(); } catch (IOException e) {}
                }
                if(out!=null) {
                    try { out.close(); } catch (IOException e) {}
                }
            }
        }

        // amend this event for choosing the appropriate way to share this content
        Resources res = getResources();
        // the picker is shared in place of the cached intent, which stays for the next share
        Intent sendIntent = shareIntent;
        shareIntent = Intent.createChooser(sendIntent, res.getString(R.string.share_intro_choose_title));
        super.share();
        shareIntent = sendIntent;

        // track this event
        Analytics.getInstance().trackShare(workId, pageId, null);
    }

    @Override
    protected Intent createShareIntent() {
        // do not cache an intent until we have the appropriate resources!
        if(shareIntent==null && getActivity()!=null) {
            // for prettiness, we always replace the name in the publisher strings
            String appName="Inkpanel";
            // APP_NAME from the app properties replaces the default name when it is set.
            String name=Application.appProperties.getString("APP_NAME");
            if(name!=null) {
                appName=name;
            }

            // create our share as a result
            Resources res = getResources();

            // simply send an intent with the appropriate text
            shareIntent = new Intent(Intent.ACTION_SEND);
            // With this flag, the target activity is cleared when the task is reset.
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            // Both strings are format patterns that take the app name as their argument.
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(res.getString(R.string.share_intro_subject), appName));
            shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(res.getString(R.string.share_intro_text), appName));
        }

        return shareIntent;
    }
}
