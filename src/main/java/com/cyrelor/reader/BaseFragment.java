/*
 * Both platform attach callbacks feed onAttachToContext, with the SDK check deciding which one
 * forwards, so a subclass overriding only that hook runs its code once on any API level.
 */
package com.cyrelor.reader;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;

/**
 * Base for the app's platform fragments. Hands the host to onAttachToContext exactly once per
 * attach, on every API level: onAttach(Context) exists from API 23, older levels only call
 * onAttach(Activity).
 */
public class BaseFragment extends Fragment {

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // From API 23 on, onAttach(Context) runs as well and has already passed the host on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity);
        }
    }

    /**
     * Called when the fragment is attached to its host.
     * @param context the host, an Activity
     */
    protected void onAttachToContext(Context context) {
    }
}
