/*
 * Shows a work in a reader. onCreate builds two stacked full-screen containers, adds a
 * ReaderFragment for the intent's work id and reading direction, and makes itself that fragment's
 * host. The fragment later passes the loaded Work to onWorkReady, which may add an EndPageFragment
 * to the upper container, and reads it back through getEndPage by its tag.
 */
package com.cyrelor.reader;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cyrelor.base.BaseActivity;
import com.cyrelor.base.bundle.ScriptProvider;
import com.cyrelor.base.net.models.Work;

import java.io.IOException;

/**
 * Reads a downloaded work: hosts the ReaderFragment and, once the work is known, the end page
 * over it. Keys go to the player first.
 */
public class ReaderActivity extends BaseActivity implements ReaderFragment.ReaderHost {

    /**
     * Extra keys that newIntent writes and onCreate reads back; the two must match.
     */
    private static final String EXTRA_WORK_ID = "extra_work_id";
    private static final String EXTRA_RIGHT_TO_LEFT = "extra_right_to_left";
    private static final String TAG_READER = "reader_fragment";
    private static final String TAG_END_PAGE = "end_page_fragment";

    private ReaderFragment readerFragment;

    public static Intent newIntent(Context context, String workId, boolean rightToLeft) {
        Intent intent = new Intent(context, ReaderActivity.class);
        intent.putExtra(EXTRA_WORK_ID, workId);
        intent.putExtra(EXTRA_RIGHT_TO_LEFT, rightToLeft);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The reader fills the screen; the end page lies over it.
        FrameLayout root = new FrameLayout(this);
        FrameLayout readerContainer = new FrameLayout(this);
        readerContainer.setId(android.R.id.primary);
        root.addView(readerContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout endPageContainer = new FrameLayout(this);
        // Added after the reader's container, so a fragment placed here draws on top of the
        // reader.
        endPageContainer.setId(android.R.id.custom);
        root.addView(endPageContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        FragmentManager fragmentManager = getFragmentManager();
        // After a configuration change the fragment manager has already restored the reader under
        // this tag. Only a first start builds and adds one.
        readerFragment = (ReaderFragment) fragmentManager.findFragmentByTag(TAG_READER);
        if (readerFragment == null) {
            Intent intent = getIntent();
            String workId = intent.getStringExtra(EXTRA_WORK_ID);
            // A missing extra reads as left to right.
            boolean rightToLeft = intent.getBooleanExtra(EXTRA_RIGHT_TO_LEFT, false);

            // The page loader needs the motion flag before the work's own loader has delivered it.
            boolean motionBook = false;
            // A failed read is logged and leaves motionBook false, so the reader still opens.
            try {
                Work work = ScriptProvider.getInstance().getWork(workId);
                motionBook = work != null && work.features != null && work.features.motion;
            } catch (IOException e) {
                Log.w("ReaderActivity", "work data read failed", e);
            }

            readerFragment = ReaderFragment.newInstance(workId, null, rightToLeft, motionBook);
            fragmentManager.beginTransaction()
                    .add(android.R.id.primary, readerFragment, TAG_READER)
                    .commit();
        }
        // Runs on every create, so a restored fragment also gets this activity as its host.
        readerFragment.setHost(this);
    }

    @Override
    public void onWorkReady(Work work) {
        // One end page a screen, for a work with a next or related work.
        if (getEndPage() == null && (work.hasNextWork() || work.hasRelatedWork())) {
            // The tag check keeps a repeated onWorkReady from adding a second end page.
            // commitAllowingStateLoss does not throw when the callback arrives after the
            // activity's state was saved, but that add is then not kept across recreation.
            getFragmentManager().beginTransaction()
                    .add(android.R.id.custom, EndPageFragment.newInstance(work), TAG_END_PAGE)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public EndPageFragment getEndPage() {
        return (EndPageFragment) getFragmentManager().findFragmentByTag(TAG_END_PAGE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Gives true when the reader consumed the key. A null reader or an unhandled key falls
        // through to the default handling.
        return (readerFragment != null && readerFragment.handleKey(keyCode, event))
                || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return (readerFragment != null && readerFragment.handleKeyUp(keyCode, event))
                || super.onKeyUp(keyCode, event);
    }
}
