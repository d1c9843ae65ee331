/*
 * Shows a sign-up form as a dialog, checks the fields when the button is tapped, and sends the new
 * account to the server through BackgroundApiClient. Validation stops at the first broken rule and
 * shows a single toast; only a form that passes every rule reaches signUp. On success the returned
 * user is stored in PurchaseConfig and tracked by Analytics, then a toast asks for e-mail
 * verification and the dialog closes. On failure a toast gives the reason and the dialog stays
 * open.
 */
package com.cyrelor.base;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.FontManager;
import com.cyrelor.base.core.util.StringUtils;
import com.cyrelor.base.net.BackgroundApiClient;
import com.cyrelor.base.net.models.ErrorResponse;
import com.cyrelor.base.net.models.SignupParams;
import com.cyrelor.base.net.models.User;
import com.cyrelor.base.userdata.PurchaseConfig;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Sign-up form shown as a dialog over the screen that offered it. A created account becomes the
 * signed-in user, the user is asked to verify the e-mail, and the dialog closes.
 */
public class SignUpDialogFragment extends DialogFragment {

    /** Creates the view. */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the dialog fragment adds the returned view itself.
        final View rootView = inflater.inflate(R.layout.fragment_signup, container, false);
        // The title is set on the fragment's own dialog, so this relies on the fragment being
        // shown as a dialog, where getDialog is not null.
        getDialog().setTitle(FontManager.styleBold(inflater.getContext()
                                                    .getText(R.string.sign_up_title)));

        final EditText userNameField = (EditText) rootView.findViewById(R.id.signup_user_name);
        final EditText emailField = (EditText) rootView.findViewById(R.id.signup_email);
        final EditText emailAgainField = (EditText) rootView.findViewById(R.id.signup_email_again);
        final EditText passwordField = (EditText) rootView.findViewById(R.id.signup_password);
        final EditText passwordAgainField = (EditText) rootView.findViewById(R.id.signup_password_again);

        rootView.findViewById(R.id.signup_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are read at tap time, not when the view is built, so later edits
                // count.
                final String userName = userNameField.getText().toString();
                final String email = emailField.getText().toString();
                final String password = passwordField.getText().toString();

                // The same rules as the account screen's sign-up form, one message at a time.
                if (userName.isEmpty()) {
                    showToast(R.string.name_is_empty);
                } else if (!email.equals(emailAgainField.getText().toString())) {
                    showToast(R.string.emails_do_not_match);
                } else if (!password.equals(passwordAgainField.getText().toString())) {
                    showToast(R.string.passwords_do_not_match);
                } else if (email.isEmpty()) {
                    // The match checks come before the emptiness checks. An empty e-mail with an
                    // empty confirmation passes the match test and is then caught here.
                    showToast(R.string.pref_enter_email);
                } else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    showToast(R.string.pref_enter_valid_email);
                } else if (password.isEmpty()) {
                    showToast(R.string.pref_enter_a_password);
                } else {
                    // SignupParams gets StringUtils.md5 of the password, never the typed text.
                    signUp(new SignupParams(email, StringUtils.md5(password), userName));
                }
            }
        });
        return rootView;
    }

    private void signUp(SignupParams params) {
        // The application context is kept because the callbacks may run after the fragment has
        // left its activity. getActivity is not null here, since the only call comes from a tap on
        // the shown form.
        final Context context = getActivity().getApplicationContext();
        // BackgroundApiClient calls back on its HTTP thread: the toasts and the dismissal go to the
        // main one.
        final Handler handler = new Handler(Looper.getMainLooper());
        BackgroundApiClient.getInstance(context).signUp(params, new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                // The user is stored and tracked on the callback's own thread before the post, so
                // it is recorded even if the dialog is gone by then.
                PurchaseConfig.getInstance(context).setUser(user);
                Analytics.getInstance().trackSignUp(user.id);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, R.string.sign_up_verify_body, Toast.LENGTH_LONG).show();
                        // The posted runnable may run after the fragment is detached, hence the
                        // isAdded check. dismissAllowingStateLoss avoids the exception a plain
                        // dismiss throws once state has been saved.
                        if (isAdded()) {
                            dismissAllowingStateLoss();
                        }
                    }
                });
            }

            @Override
            public void failure(RetrofitError error) {
                // The server explains every 400 response in the body.
                final String message;
                // Only a 400 response is read as an ErrorResponse; network errors, other statuses
                // and conversion failures all fall back to pref_unknown_error.
                if (error.getKind() == RetrofitError.Kind.HTTP && error.getResponse().getStatus() == 400) {
                    ErrorResponse body = (ErrorResponse) error.getBodyAs(ErrorResponse.class);
                    message = body.errorMessage;
                } else {
                    message = context.getString(R.string.pref_unknown_error);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog stays open after a failure, so the user can change the form
                        // and try again.
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private void showToast(int resId) {
        // getActivity is null once the fragment is detached, and the message is then dropped.
        final Activity activity = getActivity();
        if (activity != null) {
            Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
        }
    }
}
