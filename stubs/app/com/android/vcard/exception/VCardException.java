package com.android.vcard.exception;

/** Stand-in for the platform vCard library (not served): a vCard source that cannot be read. */
public class VCardException extends Exception {
    public VCardException(String message) {
        super(message);
    }
}
