/*
 * One public, mutable field; the class adds no checks or methods.
 */
package com.cyrelor.base.net.models;

/**
 * The country the server places the device in, in the same codes as a work's restriction lists.
 */
public class Geo {
    public String country;
}
