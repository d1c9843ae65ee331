/*
 * Hosts the sign-in, sign-up and password-reset fragments in one container, switching between them
 * with replace transactions that each add a back-stack entry. The first screen comes from the
 * "extra_account_intent" extra and defaults to sign-in. Back presses pop the stack, and the
 * activity finishes once the stack is empty. As the AuthListener, it stores the returned user in
 * PurchaseConfig, clears the "sentTokenToServer" flag and restarts RegistrationIntentService.
 * Sign-in then finishes at once; sign-up finishes only when the verification dialog's OK is
 * tapped.
 */
package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.graphicindia.reader.R;
import com.cyrelor.base.BaseActivity;
import com.cyrelor.base.auth.AuthListener;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.FontManager;
import com.cyrelor.base.ui.DialogHelper;
import com.cyrelor.base.userdata.PurchaseConfig;
import com.cyrelor.base.net.models.User;
import com.cyrelor.base.service.RegistrationIntentService;

public class AccountActivity extends BaseActivity implements AuthListener {

    static final String TAG = AccountActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account);

        final FragmentManager fragmentManager = getFragmentManager();
        // Every fragment here goes in with addToBackStack, so a count of zero means the user has
        // backed out of the first screen. Finishing then keeps an empty container from staying on
        // screen.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (fragmentManager.getBackStackEntryCount() == 0) {
                    finish();
                }
            }
        });

        final Toolbar actionBar = (Toolbar) findViewById(R.id.toolbar);
        if (actionBar != null) {
            actionBar.setLogo(R.drawable.logo);
            setSupportActionBar(actionBar);
        }

        final android.support.v7.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true); // show the up (left) arrow
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayShowTitleEnabled(true);
            // The title is the activity's manifest label; if the lookup throws, the title is set
            // to an empty string.
            PackageManager pm = getPackageManager();
            ActivityInfo activityInfo = null;
            try {
                activityInfo = pm.getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, "Activity does not have a label property defined: ", e);
            }
            setTitle(activityInfo == null ? "" : activityInfo.loadLabel(pm).toString());
        }

        // If savedInstanceState is not null then the activity is being restored.
        if (savedInstanceState == null) {
            // On restore the fragment manager re-creates the stacked fragments itself, so adding
            // one here as well would stack a duplicate. With no extras, or no such key, the value
            // is "extra_signin".
            Bundle extras = getIntent().getExtras();
            final String accountIntent;
            if (extras == null) {
                accountIntent = "extra_signin";
            } else {
                accountIntent = extras.getString("extra_account_intent", "extra_signin");
            }

            // Any value other than the two cases adds no fragment.
            switch (accountIntent) {
                case "extra_signin": {
                    // findFragmentByTag reuses an instance already registered under the class-name
                    // tag; otherwise a new one is made, and replace puts it in the container.
                    SignInFragment fragment = (SignInFragment) fragmentManager.findFragmentByTag(SignInFragment.class.getName());
                    if (fragment == null) {
                        fragment = new SignInFragment();
                    }

                    // commitAllowingStateLoss lets the transaction run even after state has been
                    // saved; the change is then not kept if the activity is restored.
                    fragmentManager
                            .beginTransaction()
                            .replace(R.id.account_fragment_container, fragment, SignInFragment.class.getName())
                            .addToBackStack(null)
                            .commitAllowingStateLoss();
                } break;

                case "extra_signup": {
                    SignUpFragment fragment = (SignUpFragment) fragmentManager.findFragmentByTag(SignUpFragment.class.getName());
                    if (fragment == null) {
                        fragment = new SignUpFragment();
                    }

                    fragmentManager
                            .beginTransaction()
                            .replace(R.id.account_fragment_container, fragment, SignUpFragment.class.getName())
                            .addToBackStack(null)
                            .commitAllowingStateLoss();
                } break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not finish directly. For example, after sign-in then sign-up the stack holds
        // two entries: the first back returns to sign-in, and the second empties the stack so the
        // listener in onCreate finishes.
        getFragmentManager().popBackStack();
    }

    @Override
    public void showSignUp() {
        // Called from the sign-in screen. The new entry lets back return to the screen that was
        // showing.
        FragmentManager fragmentManager = getFragmentManager();
        SignUpFragment fragment = (SignUpFragment) fragmentManager.findFragmentByTag(SignUpFragment.class.getName());
        if (fragment == null) {
            fragment = new SignUpFragment();
        }

        fragmentManager
                .beginTransaction()
                .replace(R.id.account_fragment_container, fragment, SignUpFragment.class.getName())
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    @Override
    public void showForgotPassword() {
        FragmentManager fragmentManager = getFragmentManager();
        ResetPasswordFragment fragment =
                (ResetPasswordFragment)fragmentManager.findFragmentByTag(ResetPasswordFragment.class.getName());
        if (fragment == null) {
            fragment = new ResetPasswordFragment();
        }

        fragmentManager
                .beginTransaction()
                .replace(R.id.account_fragment_container, fragment, ResetPasswordFragment.class.getName())
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    @Override
    public void onSignedIn(User user) {
        // The user is stored before the token is reset, and finish returns to the calling screen
        // last.
        PurchaseConfig.getInstance(this).setUser(user);
        resetTokenAndRegister();
        finish();
    }

    @Override
    public void onSignedUp(User user) {
        // Unlike sign-in this does not finish; the activity closes only from the dialog's OK
        // button.
        PurchaseConfig.getInstance(this).setUser(user);
        showSignUpVerifyDialog(user.id);
        resetTokenAndRegister();
    }

    private void showSignUpVerifyDialog(final String userId) {
        // Texts and the themed context are resolved here. The dialog itself is built in a runnable
        // posted to the main looper, so it is created on the UI thread.
        final Context context = new ContextThemeWrapper(this, R.style.Theme_Cyrelor_Dialog);
        Analytics.getInstance().trackSignUp(userId);
        final CharSequence title = getText(R.string.sign_up_verify_title);
        final CharSequence message = getText(R.string.sign_up_verify_body);
        final CharSequence buttonText = getText(R.string.ok_label);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Dialog verifyDialog = new AlertDialog.Builder(context)
                        .setTitle(FontManager.styleBold(title))
                        .setMessage(FontManager.styleRegular(message))
                        .setPositiveButton(FontManager.styleRegular(buttonText), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).create();

                verifyDialog.show();
                // Runs after show, once the dialog's layout has been built.
                DialogHelper.applyDividerColor(context, verifyDialog);
            }
        });
    }

    /**
     * Reset registration auth token and get a new one.
     */
    @SuppressLint({"ApplySharedPref", "CommitPrefEdits"})
    private void resetTokenAndRegister() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // commit writes the flag synchronously, so it is stored before the registration service is
        // started.
        sharedPreferences.edit().putBoolean("sentTokenToServer", false).commit();
        // Start the registration intent service to get a new token.
        startService(new Intent(this, RegistrationIntentService.class));
    }
}
