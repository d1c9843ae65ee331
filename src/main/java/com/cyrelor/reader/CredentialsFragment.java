/*
 * Checks an email and password pair and shows a short toast with a string resource for the first
 * field that fails. The toast helpers post through a Handler created in onViewCreated, so
 * showToast and the validators must not be called before the view exists.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import com.graphicindia.reader.R;

public class CredentialsFragment extends BaseFragment {

    protected Handler handler;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        handler = new Handler();
    }

    /**
     * Does nothing when the activity is null, as getActivity() is after detachment. Otherwise it
     * posts the toast to the handler, which runs it on the thread that ran onViewCreated.
     */
    protected void showToast(final Activity activity, final String toastMessage) {
        if (activity != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, toastMessage, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    protected void showToast(final Activity activity, final int resId) {
        showToast(activity, getString(resId));
    }

    protected boolean isValidCredentials(String email, String password) {
        // The check short-circuits, so a bad email returns false before the password is examined.
        // That means at most one toast appears per call.
        return isValidEmail(email) && isValidPassword(password);
    }

    protected boolean isValidEmail(String email) {
        boolean isValid;
        if (email == null || email.isEmpty()) {
            isValid = false;
            showToast(getActivity(), R.string.pref_enter_email);
        } else {
            // Validate email address.
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                isValid = false;
                showToast(getActivity(), R.string.pref_enter_valid_email);
            } else {
                isValid = true;
            }
        }
        return isValid;
    }

    protected boolean isValidPassword(String password) {
        boolean isValid;

        if (password == null || password.isEmpty()) {
            isValid = false;
            showToast(getActivity(), R.string.pref_enter_a_password);
        } else {
            isValid = true;
        }

        return isValid;
    }
}
