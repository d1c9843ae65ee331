/*
 * Account creation screen for a host that implements AuthListener. The sign-up button reads five
 * fields and checks the name, the repeated email and the repeated password locally. It then
 * applies the shared credential rules from CredentialsFragment, and only after that sends the
 * email, an MD5 hash of the password and the user name through the background API client. A
 * created User is handed to the host. A failed request becomes a toast, which uses the server's
 * own message for HTTP 400.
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
import com.cyrelor.base.core.util.StringUtils;
import com.cyrelor.base.net.ApiClient;
import com.cyrelor.base.net.BackgroundApiClient;
import com.cyrelor.base.net.models.ErrorResponse;
import com.cyrelor.base.net.models.SignupParams;
import com.cyrelor.base.net.models.User;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SignUpFragment extends CredentialsFragment {
	private AuthListener listener;

	@Override
	public void onAttachToContext(Context context) {
		super.onAttachToContext(context);

		// A host without AuthListener makes attaching throw IllegalStateException.
		if (context instanceof AuthListener) {
			listener = (AuthListener) context;
		} else {
			throw new IllegalStateException("Parent must implement " + AuthListener.class.getName());
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared on detach so that handleUser drops a sign-up answer arriving after the fragment
		// has left its host.
		listener = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_signup, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		final Activity activity = getActivity();
		final ApiClient apiClient = BackgroundApiClient.getInstance(activity);


		final EditText userNameField = (EditText) view.findViewById(R.id.signup_user_name);
		final EditText emailField = (EditText) view.findViewById(R.id.signup_email);
		final EditText emailAgainField = (EditText) view.findViewById(R.id.signup_email_again);
		final EditText passwordField = (EditText) view.findViewById(R.id.signup_password);
		final EditText passwordAgainField = (EditText) view.findViewById(R.id.signup_password_again);

		TextView t = (TextView) view.findViewById(R.id.signup_button);
		t.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 String userName= userNameField.getText().toString();
				 String email= emailField.getText().toString();
				 String emailAgain= emailAgainField.getText().toString();
				 String password= passwordField.getText().toString();
				 String passwordAgain = passwordAgainField.getText().toString();

				// The && chain stops at the first failing check, so each tap shows only one toast:
				// an empty name hides any email or password mismatch.
				if (nameNotEmpty(userName) && emailsMatch(email, emailAgain) && passwordsMatch(password, passwordAgain)) {
					if (isValidCredentials(email, password)) {
						apiClient.signUp(new SignupParams(email, StringUtils.md5(password), userName), new Callback<User>() {
							public void handleUser(User user, Response response) {
								if (listener != null) {
									listener.onSignedUp(user);
								}
							}

							@Override
							public void success(User user, Response response) {
								handleUser(user, response);
							}

							@Override
							public void failure(RetrofitError error) {
								// Statuses other than 400 show the generic error string, as do
								// failures with no HTTP response, such as network or conversion
								// errors.
								switch (error.getKind()) {
									case HTTP:
										switch (error.getResponse().getStatus()) {
											case 400:
												//the server explains every 400 response in the body
												ErrorResponse errorResponse = (ErrorResponse) error.getBodyAs(ErrorResponse.class);
												showToast(activity, errorResponse.errorMessage);
												break;
											default:
												showToast(activity, R.string.pref_unknown_error);
										}
										break;
									default:
										showToast(activity, R.string.pref_unknown_error);
										break;
								}
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Compares with String.equals, so letter case and spaces count: two entries that differ only
	 * in case are reported as a mismatch.
	 */
	private boolean emailsMatch(final String email, final String emailAgain) {
		boolean result = true;
		if (!email.equals(emailAgain)) {
			showToast(getActivity(), R.string.emails_do_not_match);
			result = false;
		}
		return result;
	}

	/**
	 * Uses the same exact comparison for the two password entries; it runs on the raw text, before
	 * any hashing.
	 */
	private boolean passwordsMatch(final String password, final String passwordAgain) {
		boolean result = true;
		if (!password.equals(passwordAgain)) {
			showToast(getActivity(), R.string.passwords_do_not_match);
			result = false;
		}
		return result;
	}

	/**
	 * Only the empty string fails; a name made of spaces passes this check.
	 */
	private boolean nameNotEmpty(final String userName) {
		boolean result = true;
		if (userName.isEmpty()) {
			showToast(getActivity(), R.string.name_is_empty);
			result = false;
		}
		return result;
	}
}
