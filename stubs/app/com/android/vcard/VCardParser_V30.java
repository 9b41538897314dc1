package com.android.vcard;

/** Stand-in for the platform vCard library: reads vCard 3.0. */
public class VCardParser_V30 extends VCardParser {
    public VCardParser_V30() {
        super("3.0");
    }

    public VCardParser_V30(int vcardType) {
        // vcardType is ignored here; the platform parser passes it on to shape parsing.
        this();
    }
}
