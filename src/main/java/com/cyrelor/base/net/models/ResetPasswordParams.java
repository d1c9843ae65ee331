/*
 * Immutable request body whose only field is fixed by the constructor.
 */
package com.cyrelor.base.net.models;

/**
 * Reset-password body: the e-mail of the account.
 */
public class ResetPasswordParams {
    public final String email;

    public ResetPasswordParams(String email) {
        this.email = email;
    }
}
