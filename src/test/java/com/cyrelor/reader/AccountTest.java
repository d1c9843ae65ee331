/*
 * Robolectric tests of the account screens reached from the drawer header. Each test starts signed
 * out with a fresh MainActivity and drives the header to start AccountActivity with an extra
 * naming the form. It then builds that activity from the captured intent, types into fields,
 * clicks buttons, and reads validation or server errors from the latest toast. A successful sign
 * in or sign up must clear "sentTokenToServer" and start RegistrationIntentService so the token is
 * sent again for the new user. The tests set that flag to true and drain the services started at
 * launch first, so the check sees only what the account change did. Login state lives in the
 * PurchaseConfig singleton and is reset before and after each test.
 */
package com.cyrelor.reader;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.cyrelor.base.service.RegistrationIntentService;
import com.cyrelor.base.userdata.PurchaseConfig;
import com.cyrelor.reader.activities.MainActivity;
import com.graphicindia.reader.R;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Accounts from the drawer's account header: sign in, sign up, reset password, sign out. The
 * screen is tall enough for the drawer's list to lay out all its rows, the development one too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp")
public class AccountTest {

    /**
     * Rebuilt before every test so each one sees a header drawn in the signed-out state.
     */
    private MainActivity main;

    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.server();
    }

    @Before
    public void signedOut() {
        // Signs out before MainActivity is built, so the header shows the signed-out entry from
        // its first layout.
        PurchaseConfig.getInstance(RuntimeEnvironment.getApplication()).signOut();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void signOutAfter() {
        // PurchaseConfig is a static singleton: leave no user to the next test class
        PurchaseConfig.getInstance(RuntimeEnvironment.getApplication()).signOut();
    }

    /** Taps the header profile, then the account entry; returns the AccountActivity it starts. */
    private AccountActivity openAccount(String entry, String extra) throws Exception {
        // Clicking the header's signed-out text opens its menu; tap is retried inside waitFor
        // until the menu row exists and can be tapped.
        TestSupport.click(root(main), "Sign in / Sign up");
        TestSupport.waitFor(() -> TestSupport.tap(root(main), entry));
        // Robolectric only records the started activity, so the test builds AccountActivity itself
        // from the recorded intent.
        final Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), intent.getComponent().getClassName());
        // The extra selects which form AccountActivity opens with, sign in or sign up.
        assertEquals(extra, intent.getStringExtra("extra_account_intent"));
        return Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
    }

    /** Whether the main screen holds the text (the closed drawer's texts included). */
    private boolean shown(String text) {
        // Searches the whole decor view, so text in the closed drawer still counts as shown.
        return TestSupport.textView(root(main), text) != null;
    }

    private static View root(android.app.Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void drainServices(Application app) {
        // The empty body is deliberate: the loop pops started services until none are left, so the
        // next getNextStartedService returns only one started after this point.
        while (shadowOf(app).getNextStartedService() != null) {
            // started at launch
        }
    }

    private static void assertTokenResetAndRegistering(Application app) {
        // The default is true, so a missing key fails the assertion; only a flag explicitly
        // written false passes.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", true));
        // After draining, the next started service must be the registration service, which means
        // the account change started it.
        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void signInThenSignOut() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final AccountActivity account = openAccount("Sign in", "extra_signin");
        // The flag is set and the queue drained before submitting, so the reset and the new start
        // checked later can only come from the sign-in.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sentTokenToServer", true).commit();
        drainServices(app);

        type(account, R.id.signin_email, "dana@dev.reader.example");
        // With a password still empty, the click gives a local validation toast before any request
        // is sent.
        assertEquals(app.getString(R.string.pref_enter_a_password), TestSupport.toastAfterClick(account.findViewById(R.id.signin_button)));

        type(account, R.id.signin_password, "develop123");
        account.findViewById(R.id.signin_button).performClick();
        // A successful sign-in finishes the activity, which is the signal that the server accepted
        // it.
        TestSupport.waitFor(account::isFinishing);
        final PurchaseConfig config = PurchaseConfig.getInstance(app);
        // This test account is a development account, which the header marks with an extra row.
        assertTrue(config.isLoggedIn() && config.isDevelopment());
        assertTokenResetAndRegistering(app);
        TestSupport.waitFor(() -> shown("dana@dev.reader.example") && shown("Development"));

        // Clicking the signed-in header's e-mail opens its menu, where the sign-out entry appears
        // once the menu has laid out.
        TestSupport.click(root(main), "dana@dev.reader.example");
        TestSupport.waitFor(() -> TestSupport.tap(root(main), "Sign out"));
        TestSupport.waitFor(() -> shown("Sign in / Sign up"));
        assertFalse(config.isLoggedIn());
        assertFalse(shown("Development"));
        TestSupport.click(root(main), "Sign in / Sign up");
        // Once signed out, the menu offers sign in and sign up again and no longer offers sign
        // out.
        TestSupport.waitFor(() -> shown("Sign in") && shown("Sign up") && !shown("Sign out"));
    }

    @Test
    public void signUp() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final AccountActivity account = openAccount("Sign up", "extra_signup");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sentTokenToServer", true).commit();
        drainServices(app);

        // nanoTime makes the address unique per run, so the shared server does not reject it as a
        // duplicate of an earlier run's account.
        final String email = "new." + System.nanoTime() + "@reader.example";
        type(account, R.id.signup_user_name, "Nell");
        type(account, R.id.signup_email, email);
        // The repeated e-mail differs on purpose, so the first click stops on the local mismatch
        // check.
        type(account, R.id.signup_email_again, "other@reader.example");
        type(account, R.id.signup_password, "secret1");
        type(account, R.id.signup_password_again, "secret1");
        assertEquals(app.getString(R.string.emails_do_not_match), TestSupport.toastAfterClick(account.findViewById(R.id.signup_button)));

        type(account, R.id.signup_email_again, email);
        account.findViewById(R.id.signup_button).performClick();
        // A successful sign-up shows a dialog instead of finishing the activity, so the test waits
        // for that dialog.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        final PurchaseConfig config = PurchaseConfig.getInstance(app);
        assertEquals(email, config.getEmail());
        assertFalse(config.isDevelopment());
        // Sign-up must reset the token flag and start registration just as sign-in does.
        assertTokenResetAndRegistering(app);
        // The header now shows the new user's name and e-mail.
        TestSupport.waitFor(() -> shown("Nell") && shown(email));

        // the same e-mail again: the server's 400 message
        final AccountActivity again = Robolectric.buildActivity(AccountActivity.class,
                new Intent().putExtra("extra_account_intent", "extra_signup")).setup().get();
        // A second sign-up form, built directly with the sign-up extra, repeats the address just
        // registered.
        type(again, R.id.signup_user_name, "Nell");
        type(again, R.id.signup_email, email);
        type(again, R.id.signup_email_again, email);
        type(again, R.id.signup_password, "secret1");
        type(again, R.id.signup_password_again, "secret1");
        // The server's refusal text reaches the toast unchanged, and the form stays open for
        // another try.
        assertEquals("An account with this e-mail already exists.", TestSupport.toastAfterClick(again.findViewById(R.id.signup_button)));
        assertFalse(again.isFinishing());
    }

    @Test
    public void resetPasswordFromSignInAndBack() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final AccountActivity account = openAccount("Sign in", "extra_signin");

        // Switching to the reset form is a fragment change, so the main looper is idled before the
        // new fields are looked up.
        account.findViewById(R.id.label_i_forgot).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        type(account, R.id.email_to_reset, "nobody@reader.example");
        // An unknown address gives a message that names the address.
        assertEquals("No account with the e-mail nobody@reader.example.", TestSupport.toastAfterClick(account.findViewById(R.id.send_reset_email_button)));

        type(account, R.id.email_to_reset, "reader@reader.example");
        account.findViewById(R.id.send_reset_email_button).performClick();
        // A known address gets the reset-sent toast once the request returns, hence the wait.
        TestSupport.waitFor(() -> app.getString(R.string.pref_password_reset).equals(ShadowToast.getTextOfLatestToast()));

        // back returns to sign in; sign up and back again, then back out of the activity
        account.onBackPressed();
        // Idling applies the back-stack pop before the sign-in form is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(account.findViewById(R.id.signin_button) != null);
        account.findViewById(R.id.label_signup).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(account.findViewById(R.id.signup_button) != null);
        account.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After going back from sign up, the sign-up form is gone and sign in is showing again.
        assertNull(account.findViewById(R.id.signup_button));
        assertTrue(account.findViewById(R.id.signin_button) != null);
        account.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Back from the sign-in form, the first form in the stack, closes the activity.
        assertTrue(account.isFinishing());
    }

    @Test
    public void signInRefusalsShowTheirCause() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Built with no account extra; the sign-in fields it holds show that this opens the
        // sign-in form.
        final AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();

        type(account, R.id.signin_email, "reader@reader.example");
        type(account, R.id.signin_password, "wrong");
        // A known e-mail with a wrong password and an unknown e-mail give different messages.
        assertEquals(app.getString(R.string.pref_invalid_password), TestSupport.toastAfterClick(account.findViewById(R.id.signin_button)));

        type(account, R.id.signin_email, "nobody@reader.example");
        assertEquals(app.getString(R.string.pref_invalid_email), TestSupport.toastAfterClick(account.findViewById(R.id.signin_button)));
        // Neither refusal logs anyone in or closes the form.
        assertFalse(PurchaseConfig.getInstance(app).isLoggedIn());
        assertFalse(account.isFinishing());
    }
}
