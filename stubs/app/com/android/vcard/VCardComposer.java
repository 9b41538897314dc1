package com.android.vcard;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContactsEntity;

import com.github.mangstadt.vinnie.SyntaxStyle;
import com.github.mangstadt.vinnie.VObjectParameters;
import com.github.mangstadt.vinnie.io.VObjectPropertyValues;
import com.github.mangstadt.vinnie.io.VObjectWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform vCard library (not served; see README): writes the contacts that a
 * query gives as vCard 2.1, one entry a call, from their rows in the raw contacts entity view.
 * Text that is not ASCII is quoted-printable UTF-8. vinnie does the line work.
 */
public class VCardComposer {
    private final Context context;
    private Cursor contacts;
    private Uri entityUri;

    public VCardComposer(Context context) {
        this.context = context;
    }

    public boolean init(Uri contentUri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder, Uri contentUriForRawContactsEntity) {
        contacts = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, sortOrder);
        if (contacts == null) {
            return false;
        }
        entityUri = contentUriForRawContactsEntity;
        // An empty query still returns true here; the platform composer returns false when there
        // is no entry to export.
        contacts.moveToFirst();
        return true;
    }

    public int getCount() {
        return contacts.getCount();
    }

    public boolean isAfterLast() {
        return contacts.isAfterLast();
    }

    /** The vCard of the current contact; moves on to the next one. */
    public String createOneEntry() {
        String id = contacts.getString(contacts.getColumnIndex("_id"));
        contacts.moveToNext();
        Cursor rows = context.getContentResolver().query(entityUri, null, RawContactsEntity.CONTACT_ID + "=?",
                new String[] { id }, null);
        StringWriter out = new StringWriter();
        VObjectWriter writer = new VObjectWriter(out, SyntaxStyle.OLD);
        writer.setCaretEncodingEnabled(false);
        try {
            writer.writeBeginComponent("VCARD");
            writer.writeVersion("2.1");
            // Only the properties in VCardEntryConstructor.FIELDS are written, so photos, IM
            // addresses and events are left out, though the platform composer writes them.
            for (String[] field : VCardEntryConstructor.FIELDS) {
                for (int row = 0; rows != null && rows.moveToPosition(row); row++) {
                    if (field[1].equals(value(rows, Data.MIMETYPE))) {
                        write(writer, field, rows);
                    }
                }
            }
            writer.writeEndComponent("VCARD");
            writer.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            if (rows != null) {
                rows.close();
            }
        }
        return out.toString();
    }

    private static String value(Cursor rows, String column) {
        int index = rows.getColumnIndex(column);
        return index < 0 ? null : rows.getString(index);
    }

    private static void write(VObjectWriter writer, String[] field, Cursor rows) throws IOException {
        List<String> parts = new ArrayList<String>();
        boolean any = false;
        for (int n = 2; n < field.length; n++) {
            String part = value(rows, field[n]);
            any |= part != null;
            parts.add(part == null ? "" : part);
        }
        if (!any) {
            return;
        }
        String text = parts.size() > 1 ? VObjectPropertyValues.writeSemiStructured(parts, false, true)
                : VObjectPropertyValues.escape(parts.get(0));
        VObjectParameters params = new VObjectParameters();
        for (String[] types : VCardEntryConstructor.TYPES) {
            String code = value(rows, "data2");
            if (types[0].equals(field[0]) && code != null && code.matches("\\d+")
                    && Integer.parseInt(code) > 0 && Integer.parseInt(code) < types.length) {
                params.put("TYPE", types[Integer.parseInt(code)]);
            }
        }
        if (!StandardCharsets.US_ASCII.newEncoder().canEncode(text)) {
            params.put("CHARSET", "UTF-8");
            params.put("ENCODING", "QUOTED-PRINTABLE");
        }
        writer.writeProperty(null, field[0], params, text);
    }

    public void terminate() {
        if (contacts != null) {
            contacts.close();
        }
    }
}
