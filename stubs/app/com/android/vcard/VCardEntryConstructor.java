package com.android.vcard;

import android.accounts.Account;
import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.github.mangstadt.vinnie.VObjectProperty;
import com.github.mangstadt.vinnie.io.VObjectPropertyValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the platform vCard library (not served; see README): turns each vCard entry into
 * ContactsContract data rows and hands them to the entry handlers. FIELDS and TYPES are also
 * what VCardComposer writes, so the two read each other's output.
 */
public class VCardEntryConstructor implements VCardInterpreter {

    /** vCard property, data mimetype, then the data column of each ';'-separated component. */
    static final String[][] FIELDS = {
            { "N", StructuredName.CONTENT_ITEM_TYPE, "data3", "data2", "data5", "data4", "data6" },
            { "FN", StructuredName.CONTENT_ITEM_TYPE, "data1" },
            { "TEL", Phone.CONTENT_ITEM_TYPE, "data1" },
            { "EMAIL", Email.CONTENT_ITEM_TYPE, "data1" },
            { "ADR", StructuredPostal.CONTENT_ITEM_TYPE, "data5", "data6", "data4", "data7", "data8", "data9", "data10" },
            { "ORG", Organization.CONTENT_ITEM_TYPE, "data1" },
            { "TITLE", Organization.CONTENT_ITEM_TYPE, "data4" },
            { "NOTE", Note.CONTENT_ITEM_TYPE, "data1" },
            { "NICKNAME", Nickname.CONTENT_ITEM_TYPE, "data1" },
            { "URL", Website.CONTENT_ITEM_TYPE, "data1" },
    };

    /** TYPE parameter of a property by its data2 type code (index); others take TYPE_OTHER. */
    static final String[][] TYPES = {
            { "TEL", "HOME", "CELL", "WORK" },
            { "EMAIL", "HOME", "WORK" },
    };

    private final Account account;
    private final List<VCardEntryHandler> handlers = new ArrayList<VCardEntryHandler>();
    private List<ContentValues> rows;

    /**
     * vcardType is ignored here, while the platform constructor passes it on to the entries it
     * builds.
     */
    public VCardEntryConstructor(int vcardType, Account account) {
        this.account = account;
    }

    public void addEntryHandler(VCardEntryHandler handler) {
        handlers.add(handler);
    }

    @Override
    public void onEntryStarted() {
        rows = new ArrayList<ContentValues>();
    }

    @Override
    public void onPropertyCreated(VObjectProperty property) {
        // Properties outside FIELDS, such as PHOTO, BDAY or IM ones, are dropped; the platform
        // constructor stores them.
        for (String[] field : FIELDS) {
            if (!field[0].equalsIgnoreCase(property.getName())) {
                continue;
            }
            List<String> parts = field.length > 3 ? VObjectPropertyValues.parseSemiStructured(property.getValue())
                    : Collections.singletonList(VObjectPropertyValues.unescape(property.getValue()));
            ContentValues row = row(field[1]);
            for (int n = 0; n < parts.size() && n + 2 < field.length; n++) {
                if (!parts.get(n).isEmpty()) {
                    row.put(field[n + 2], parts.get(n));
                }
            }
            // Only HOME, CELL and WORK phones and HOME and WORK emails keep their type; other TYPE
            // values such as FAX fall to the other type, where the platform library maps them.
            for (String[] types : TYPES) {
                if (types[0].equals(field[0])) {
                    row.put("data2", type(types, property));
                }
            }
        }
    }

    /** The row of that mimetype: a new one, or for a name or company the one already begun. */
    private ContentValues row(String mimetype) {
        boolean shared = mimetype.equals(StructuredName.CONTENT_ITEM_TYPE)
                || mimetype.equals(Organization.CONTENT_ITEM_TYPE);
        for (ContentValues row : rows) {
            if (shared && mimetype.equals(row.getAsString(Data.MIMETYPE))) {
                return row;
            }
        }
        ContentValues row = new ContentValues();
        row.put(Data.MIMETYPE, mimetype);
        rows.add(row);
        return row;
    }

    private static int type(String[] types, VObjectProperty property) {
        List<String> given = new ArrayList<String>();
        for (String key : new String[] { "TYPE", null }) {
            List<String> values = property.getParameters().get(key);
            if (values != null) {
                given.addAll(values);
            }
        }
        for (int code = 1; code < types.length; code++) {
            for (String value : given) {
                if (value.equalsIgnoreCase(types[code])) {
                    return code;
                }
            }
        }
        return types[0].equals("TEL") ? Phone.TYPE_OTHER : Email.TYPE_OTHER;
    }

    @Override
    public void onEntryEnded() {
        if (rows.isEmpty()) {
            return;
        }
        ContentValues rawContact = new ContentValues();
        rawContact.put(RawContacts.ACCOUNT_NAME, account == null ? null : account.name);
        rawContact.put(RawContacts.ACCOUNT_TYPE, account == null ? null : account.type);
        for (VCardEntryHandler handler : handlers) {
            handler.onEntryCreated(rawContact, rows);
        }
    }
}
