package com.cyrelor.base.auth;

import com.cyrelor.base.net.models.User;

/**
 * Implemented by the host of the sign-in, sign-up and reset-password screens. The screens call it
 * to move between each other and to hand over the user the server returned.
 */
public interface AuthListener {

    /** Shows the sign-up screen. */
    void showSignUp();

    /** Shows the reset-password screen. */
    void showForgotPassword();

    /** The server accepted the e-mail and password. */
    void onSignedIn(User user);

    /** The server created the account. */
    void onSignedUp(User user);
}
