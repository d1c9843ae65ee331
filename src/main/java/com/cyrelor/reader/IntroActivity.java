/*
 * Shows the first-run intro. onCreate locks the screen to the current portrait orientation,
 * records that the intro was seen, and adds an IntroFragment built from the INTRO_ID app property
 * unless one with the tag already exists. When the fragment reports through onFinished that it is
 * done, the fragment is removed and the activity closes.
 */
package com.cyrelor.reader;

import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Surface;

import com.graphicindia.reader.R;
import com.cyrelor.base.BaseActivity;

/**
 * Shows the intro screens shown for users when installing the app for the first time.
 */
public class IntroActivity extends BaseActivity implements IntroFragment.OnFinishListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        // lock the orientation
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            // Rotations 0, 90 and 270 lock to plain portrait, and 180 locks to reverse portrait.
            case Surface.ROTATION_0:
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Surface.ROTATION_180:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            default:
                break;
        }

        // The flag is written as soon as the intro opens, not when it finishes, so leaving early
        // still counts as seen.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putBoolean("seen_intro", true).apply();

        FragmentManager fragmentManager = getFragmentManager();
        IntroFragment introFragment
                = (IntroFragment) fragmentManager.findFragmentByTag("intro_fragment_tag");
        // The tag lookup keeps a recreated activity from adding a second intro fragment.
        if (introFragment == null) {
            introFragment = IntroFragment.newInstance(
                    Application.appProperties.getString("INTRO_ID"));

            fragmentManager.beginTransaction()
                    .add(R.id.intro_fragment_container, introFragment, "intro_fragment_tag")
                    .commit();
        }
    }

    @Override
    public void onFinished() {
        // remove the fragment if it is still around
        FragmentManager fragmentManager = getFragmentManager();
        IntroFragment introFragment
                = (IntroFragment) fragmentManager.findFragmentByTag("intro_fragment_tag");
        if (introFragment != null) {
            // commitAllowingStateLoss avoids the exception a plain commit throws after state is
            // saved. Losing this removal does not matter because the activity finishes next.
            fragmentManager.beginTransaction().remove(introFragment).commitAllowingStateLoss();
        }

        // finish this activity
        finish();
    }
}
