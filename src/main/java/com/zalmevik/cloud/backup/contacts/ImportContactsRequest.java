/*
 * An immutable value object. The constructor copies each argument into a final field and computes
 * nothing else. The byte array is stored by reference, so later changes by the caller show through
 * data.
 */
package com.zalmevik.cloud.backup.contacts;

import android.accounts.Account;
import android.net.Uri;

/**
 * What the first pass over a vCard source found, handed to the import pass: where to read it
 * (uri, or data when uri is null), the account to file the contacts under, the estimated vCard
 * type and charset, the parser version and the number of entries.
 */
public class ImportContactsRequest {
    public final Account account;
    /**
     * The same array the caller passed. Null is accepted, since no argument is checked.
     */
    public final byte[] data;
    public final Uri uri;
    public final String displayName;
    public final int estimatedVCardType;
    public final String estimatedCharset;
    public final int vcardVersion;
    public final int entryCount;

    public ImportContactsRequest(Account account, byte[] data, Uri uri, String displayName,
            int estimatedVCardType, String estimatedCharset, int vcardVersion, int entryCount) {
        this.account = account;
        this.data = data;
        this.uri = uri;
        this.displayName = displayName;
        this.estimatedVCardType = estimatedVCardType;
        this.estimatedCharset = estimatedCharset;
        this.vcardVersion = vcardVersion;
        this.entryCount = entryCount;
    }
}
