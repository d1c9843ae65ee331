/*
 * Plain mutable holder with public fields; unset strings stay null and development stays false.
 */
package com.cyrelor.base.net.models;

/**
 * The account the server gives at sign-in and sign-up. The token is the session the app sends
 * with each request; development marks an account that may see the development items.
 */
public class User {
    public String id;
    public String name;
    public String email;
    public String token;
    public boolean development;
}
