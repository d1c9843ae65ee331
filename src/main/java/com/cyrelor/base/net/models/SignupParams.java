/*
 * All three fields are final and set once; nothing here hashes the password, so the caller passes
 * it already hashed.
 */
package com.cyrelor.base.net.models;

/**
 * Sign-up body. The password is sent as its md5 hash.
 */
public class SignupParams {
    public final String email;
    public final String password;
    public final String name;

    public SignupParams(String email, String password, String name) {
        this.email = email;
        this.password = password;
        this.name = name;
    }
}
