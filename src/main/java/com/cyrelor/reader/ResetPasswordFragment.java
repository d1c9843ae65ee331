/*
 * Collects an email address and asks the background API client to send a password reset, reporting
 * every outcome as a toast. Attaching requires the context to implement AuthListener, and the
 * fragment throws otherwise. The reference is cleared on detach. The send button starts a request
 * only when isValidEmail accepts the entered text.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.graphicindia.reader.R;
import com.cyrelor.base.auth.AuthListener;
import com.cyrelor.base.net.ApiClient;
import com.cyrelor.base.net.BackgroundApiClient;
import com.cyrelor.base.net.models.ErrorResponse;
import com.cyrelor.base.net.models.ResetPasswordParams;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ResetPasswordFragment extends CredentialsFragment {
    /**
     * Holds the attached context as an AuthListener between onAttachToContext and onDetach.
     */
    private AuthListener callback;

    // region Lifecycle Methods
    // //////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onAttachToContext(Context context) {
        super.onAttachToContext(context);

        if (!(context instanceof AuthListener)) {
            throw new IllegalStateException("Parent must implement " + ResetPasswordFragment.class.getName());
        }
        this.callback = (AuthListener)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        this.callback = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates without attaching, and the container supplies only the layout parameters.
        return inflater.inflate(R.layout.fragment_reset_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Activity activity = getActivity();
        // Obtained once per view creation and captured, together with the activity, by the click
        // listener.
        final ApiClient client = BackgroundApiClient.getInstance(activity);

        final EditText emailField = view
                .findViewById(R.id.email_to_reset);
        final TextView action = view.findViewById(R.id.send_reset_email_button);

        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the field when the button is clicked, not when the view is created.
                String email = emailField.getText().toString();
                // An invalid email sends nothing and shows nothing.
                if (isValidEmail(email)) {
                    client.resetPassword(new ResetPasswordParams(email), new Callback<ErrorResponse>() {
                        @Override
                        public void success(ErrorResponse errorResponse, Response response) {
                            // Any successful response shows the confirmation, whatever the body
                            // contains.
                            showToast(activity, R.string.pref_password_reset);
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            switch(retrofitError.getKind()) {
                                case HTTP: {
                                    // Only a 404 reads the server's error message from the body.
                                    // Any other status, a 404 whose body is empty or not JSON,
                                    // and any non-HTTP error such as a network
                                    // or conversion failure, shows the generic error. The callback
                                    // uses the activity captured in onViewCreated.
                                    switch(retrofitError.getResponse().getStatus()) {
                                        case 404: {
                                            ErrorResponse error = null;
                                            try {
                                                error = (ErrorResponse)retrofitError.getBodyAs(ErrorResponse.class);
                                            } catch (RuntimeException notJson) {
                                                // the generic error below
                                            }
                                            if (error != null) {
                                                showToast(activity,
                                                        error.errorMessage);
                                            } else {
                                                showToast(activity,
                                                        R.string.pref_unknown_error);
                                            }
                                            break;
                                        }
                                        default: {
                                            showToast(activity,
                                                    R.string.pref_unknown_error);
                                        }
                                    }
                                    break;
                                }
                                default: {
                                    showToast(activity,
                                            R.string.pref_unknown_error);
                                }
                            }
                        }
                    });
                }
            }
        });
    }
    // endregion
}
