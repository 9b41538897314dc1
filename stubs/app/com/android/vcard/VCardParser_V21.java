/*
 * The vcardType passed in is dropped here, whereas the platform parser keeps it to tune its
 * parsing.
 */
package com.android.vcard;

/** Stand-in for the platform vCard library: reads vCard 2.1. */
public class VCardParser_V21 extends VCardParser {
    public VCardParser_V21() {
        super("2.1");
    }

    public VCardParser_V21(int vcardType) {
        // vcardType is ignored here; the platform parser passes it on to shape parsing.
        this();
    }
}
