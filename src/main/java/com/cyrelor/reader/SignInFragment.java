/*
 * Email and password sign-in screen whose host activity must implement AuthListener. Taps on the
 * sign-up and forgot-password labels go straight to the host. The sign-in button validates the
 * fields, then sends the email and an MD5 hash of the password through the background API client,
 * and reports the signed-in User to the host. A failed request becomes a toast chosen by the error
 * kind and HTTP status.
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
import com.cyrelor.base.net.models.SigninParams;
import com.cyrelor.base.net.models.User;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SignInFragment extends CredentialsFragment {
	private AuthListener listener;
	private EditText emailField;
	private EditText passwordField;

	@Override
	protected void onAttachToContext(Context context) {
		super.onAttachToContext(context);
		// Attaching to a host that does not implement AuthListener throws IllegalStateException at
		// once, so later callbacks can rely on the cast.
		if (context instanceof AuthListener) {
			listener = (AuthListener) context;
		} else {
			throw new IllegalStateException("Parent must implement " + AuthListener.class.getName());
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that a sign-in answer arriving after detach is dropped by the null check in
		// handleUser instead of reaching a host that is gone.
		listener = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_signin, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The activity is captured here so the failure callback can still show toasts once the
		// request returns.
		final Activity activity = getActivity();
		final ApiClient apiClient = BackgroundApiClient.getInstance(activity);

		TextView t = (TextView) view.findViewById(R.id.signin_screen_title);
		t.setText(getString(R.string.pref_signin_screen_title, getString(R.string.app_name)));

		t = (TextView) view.findViewById(R.id.label_signup);
		t.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.showSignUp();
			}
		});

		t = (TextView) view.findViewById(R.id.label_i_forgot);
		t.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.showForgotPassword();
			}
		});

		emailField = (EditText) view.findViewById(R.id.signin_email);
		passwordField = (EditText) view.findViewById(R.id.signin_password);

		t = (TextView) view.findViewById(R.id.signin_button);
		t.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String email = emailField.getText().toString();
				String password = passwordField.getText().toString();
				// isValidCredentials comes from CredentialsFragment; when it returns false, no
				// request is sent.
				if(isValidCredentials(email, password)) {
					apiClient.signIn(new SigninParams(email, StringUtils.md5(password)), new Callback<User>() {
						public void handleUser(User user, Response response) {
							if (listener != null) {
								listener.onSignedIn(user);
							}
						}

						@Override
						public void success(User user, Response response) {
							handleUser(user, response);
						}

						@Override
						public void failure(RetrofitError error) {
							// HTTP 401 means a wrong password and 404 an unknown email. Any other
							// status, and any non-HTTP failure such as a network or conversion
							// error, shows the generic error.
							switch (error.getKind()) {
							case HTTP:
								switch (error.getResponse().getStatus()) {
								case 401:
									showToast(activity, R.string.pref_invalid_password);
									break;
								case 404:
									showToast(activity, R.string.pref_invalid_email);
									break;
								default:
									showToast(activity, R.string.pref_unknown_error);
									break;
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
		});
	}
}
