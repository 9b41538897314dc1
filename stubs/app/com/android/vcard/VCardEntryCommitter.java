package com.android.vcard;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform vCard library (not served; see README): stores each entry as a raw
 * contact with its data rows, in one batch a contact.
 */
public class VCardEntryCommitter implements VCardEntryHandler {
    private static final String TAG = "VCardEntryCommitter";
    private final ContentResolver resolver;

    public VCardEntryCommitter(ContentResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public void onEntryCreated(ContentValues rawContact, List<ContentValues> data) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValues(rawContact).build());
        for (ContentValues row : data) {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValues(row)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0).build());
        }
        try {
            // The platform committer also keeps the created contact URIs for getCreatedUris; this
            // stub keeps nothing.
            resolver.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            Log.e(TAG, "cannot store a contact: " + e);
        }
    }
}
