package com.android.vcard.exception;

/** Stand-in for the platform vCard library (not served): a vCard inside another vCard. */
public class VCardNestedException extends VCardNotSupportedException {
    public VCardNestedException(String message) {
        super(message);
    }
}
