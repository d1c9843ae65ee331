/*
 * Shows one bundle in a BundleFragment inside the drawer layout. The bundle id comes from a VIEW
 * deep link's first path segment, else saved state, else the "extra_bundle_id" extra. When the
 * fragment reports its cover URLs, one is chosen and blurred into the background image after a 500
 * ms Timer delay. A newer cover cancels the pending blur, and onDestroy cancels both the task and
 * the timer.
 */
package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.widget.ImageView;

import com.graphicindia.reader.R;
import com.cyrelor.base.core.util.ClosestSizeResolver;
import com.cyrelor.reader.image.blur.BlurTask;

import java.util.List;
import java.util.Map;
import java.util.Timer;

public class BundleActivity extends DrawerActivity implements BundleFragment.BundleListener {

    private BundleFragment bundleFragment;
    private String bundleId;

    private ImageView blurredBackground;
    private Timer timer;
    private BlurTask blurTask;

    /**
     * Returns null when id is null, so callers must check the result before starting it.
     */
    public static Intent createIntent(Context source, String id) {
        Intent intent = null;

        if (null != id) {
            intent = new Intent(source, BundleActivity.class);
            intent.putExtra("extra_bundle_id", id);
        }

        return intent;
    }

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onCreate(Bundle savedInstanceState) {
        // initDrawer stands in for super.onCreate and sets the layout, so findViewById works
        // afterwards.
        super.initDrawer(savedInstanceState, R.layout.activity_bundle);

        final Intent intent = getIntent();
        final String action = intent.getAction();
        final Uri data = intent.getData();

        if (Intent.ACTION_VIEW.equals(action) && data != null && !data.getPathSegments().isEmpty()) {
            // The first path segment of a VIEW deep link is the bundle id; a link with none names
            // no bundle and takes the branches below.
            List<String> segments = data.getPathSegments();
            bundleId = segments.get(0);
            showBundleFragment(bundleId);

        } else if (savedInstanceState != null) {
            showBundleFragment(savedInstanceState.getString("extra_bundle_id"));

        } else {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                showBundleFragment(bundle.getString("extra_bundle_id"));
            }
        }

        blurredBackground = (ImageView) findViewById(R.id.blurred_background);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (blurTask != null) {
            blurTask.cancel();
        }

        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false shows no options menu for this screen.
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("extra_bundle_id", bundleId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results with request code 42 go straight to the bundle fragment while it exists; all
        // others take the base handling.
        if (requestCode == 42 &&
                bundleFragment != null) {
            bundleFragment.onActivityResult(requestCode, resultCode, intent);
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * A fragment is added only when none is registered under the tag. After a restore the
     * re-created one is reused, and the id passed in is ignored.
     */
    private void showBundleFragment(String bundleId) {
        final FragmentManager fragmentManager = getFragmentManager();
        bundleFragment = (BundleFragment) fragmentManager.findFragmentByTag("bundle_fragment_tag");
        if (bundleFragment == null) {
            bundleFragment = BundleFragment.newInstance(bundleId, "bundle");
            fragmentManager
                    .beginTransaction()
                    .add(R.id.bundle_fragment_container, bundleFragment, "bundle_fragment_tag")
                    .commit();
        }
    }

    /**
     * Debounces blurs: the earlier timer and task are cancelled first, so only the latest URL is
     * blurred.
     */
    private void scheduleBlur(String url) {
        if (timer != null) {
            timer.cancel();
        }

        if (blurTask != null) {
            blurTask.cancel();
        }

        blurTask = new BlurTask(this, blurredBackground, url);

        timer = new Timer();
        timer.schedule(blurTask, 500); // 500ms delay
    }


    @Override
    public void onCoverLoaded(Map<String, String> urls) {
        if (urls != null) {
            // A null map skips the blur. Otherwise the resolver picks from the size-keyed URLs
            // using a 16:9 ratio and a size of 640.0.
            scheduleBlur(ClosestSizeResolver.resolveClosest(urls, 16f / 9f, 640.0));
        }
    }
}
