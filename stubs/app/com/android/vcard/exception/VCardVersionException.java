package com.android.vcard.exception;

/** Stand-in for the platform vCard library (not served): a vCard of another version than the parser's. */
public class VCardVersionException extends VCardException {
    public VCardVersionException(String message) {
        super(message);
    }
}
