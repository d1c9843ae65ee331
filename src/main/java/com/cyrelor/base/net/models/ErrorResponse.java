/*
 * A single public, mutable field and no behaviour of its own.
 */
package com.cyrelor.base.net.models;

/**
 * Body of an error answer: the server's message, shown to the user as it is.
 */
public class ErrorResponse {
    public String errorMessage;
}
