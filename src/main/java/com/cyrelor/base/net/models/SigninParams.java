/*
 * Both fields are final and set once; nothing here hashes the password, so the caller must pass
 * its hash.
 */
package com.cyrelor.base.net.models;

/**
 * Sign-in body. The password is sent as its md5 hash.
 */
public class SigninParams {
    public final String email;
    public final String password;

    public SigninParams(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
