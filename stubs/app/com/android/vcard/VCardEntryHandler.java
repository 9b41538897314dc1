package com.android.vcard;

import android.content.ContentValues;

import java.util.List;

/** Stand-in for the platform vCard library: takes each contact a VCardEntryConstructor builds. */
public interface VCardEntryHandler {
    /** rawContact holds the account columns; data one ContactsContract.Data row each. */
    void onEntryCreated(ContentValues rawContact, List<ContentValues> data);
}
