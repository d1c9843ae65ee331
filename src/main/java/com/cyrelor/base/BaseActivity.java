/*
 * Base activity that adds slide transitions on open and on back, reports start, stop and back
 * events to analytics, and styles titles with the regular font. Subclasses also get a menu-item
 * condensed title that is never null, and a Google Play services check to call before relying on
 * those services.
 */
package com.cyrelor.base;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.util.Log;
import android.view.MenuItem;

import com.google.android.gms.common.GoogleApiAvailability;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.FontManager;

public abstract class BaseActivity extends AppCompatActivity {

    private static final String TAG = BaseActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the push animations replace the default enter transition.
        overridePendingTransition(R.anim.push_slide_in, R.anim.push_slide_out);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
        // Runs after super.onBackPressed so the pop animations apply to the closing transition.
        overridePendingTransition(R.anim.pop_slide_in, R.anim.pop_slide_out);
        Analytics.getInstance().onBackPressed();
	}

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.getInstance().onActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.getInstance().onActivityStop(this);
    }

    @Override
    public void setTitle(CharSequence cs) {
        // One styled spannable is shared by the window title and the support action bar, which is
        // null when the theme has no action bar.
        SpannableString spannable = FontManager.styleRegular(cs);
        super.setTitle(spannable);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(spannable);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // make sure the condensed title is never null
        CharSequence condensed = item.getTitleCondensed();
        if (condensed == null) {
            condensed = "n/a";
        }
        item.setTitleCondensed(condensed.toString());

        return super.onOptionsItemSelected(item);
    }

    // Checks that Google Play services are available, offering a fix dialog when possible.
    protected boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        // 0 means the services are available. A resolvable error shows the fix dialog and keeps
        // the activity open, any other error finishes it, and both failure paths return false.
        if (result != 0) {
            if(googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, 9000).show();
            }
            else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }
}
