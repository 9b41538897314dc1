package com.android.vcard.exception;

/** Stand-in for the platform vCard library (not served): a vCard construct this reader does not take. */
public class VCardNotSupportedException extends VCardException {
    public VCardNotSupportedException(String message) {
        super(message);
    }
}
