package com.android.vcard;

/**
 * Stand-in for the platform vCard library (not served; see README): the vCard type the app
 * asks for. This replacement writes and reads generic vCards only, so it has a single type.
 */
public class VCardConfig {
    /** Generic vCard 2.1 in UTF-8. */
    public static int VCARD_TYPE_DEFAULT = 0;
}
