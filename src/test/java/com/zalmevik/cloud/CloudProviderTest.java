/*
 * Calls the app's content provider through the ContentResolver for two ConstCloudDB tables. The
 * Operations table has a single token row that is updated in place, and the Uploads table has item
 * URIs that select rows by operation id.
 */
package com.zalmevik.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CloudProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void tokenRowIsCreatedAndUpdatedInPlace() {
        ContentValues values = new ContentValues();
        values.put(ConstCloudDB.Operations.TOKEN_CONTENT, "T1");
        values.put(ConstCloudDB.Operations.TOKEN_EXPIRESTIME, "3600");
        // Updating _id 1 counts one row on a new database, so the token row exists before anything
        // has been inserted.
        assertEquals(1, resolver.update(ConstCloudDB.Operations.CONTENT_URI, values, "_id=?", new String[] { "1" }));

        try (Cursor c = resolver.query(ConstCloudDB.Operations.CONTENT_URI, new String[] {
                ConstCloudDB.Operations.TOKEN_CONTENT, ConstCloudDB.Operations.TOKEN_EXPIRESTIME }, null, null, null)) {
            // There is still exactly one row afterwards, so the update changed the row in place
            // instead of adding a new one.
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals("T1", c.getString(0));
            assertEquals("3600", c.getString(1));
        }
    }

    @Test
    public void insertFillsMissingColumnsAndItemUriFiltersByOperationId() {
        ContentValues values = new ContentValues();
        values.put(ConstCloudDB.Uploads.OPERATION_ID, "7");
        values.put(ConstCloudDB.Uploads.FILE_NAME, "a.txt");
        resolver.insert(ConstCloudDB.Uploads.CONTENT_URI, values);
        // The same ContentValues is reused; put replaces OPERATION_ID, so the second row differs
        // only in that column.
        values.put(ConstCloudDB.Uploads.OPERATION_ID, "8");
        resolver.insert(ConstCloudDB.Uploads.CONTENT_URI, values);

        // The last path segment, 8, is matched against OPERATION_ID rather than _id, so exactly
        // the second row comes back.
        Uri item = Uri.withAppendedPath(ConstCloudDB.Uploads.CONTENT_URI, "8");
        try (Cursor c = resolver.query(item, new String[] { ConstCloudDB.Uploads.OPERATION_ID,
                ConstCloudDB.Uploads.FILE_LOCAL_PATH }, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("8", c.getString(0));
            // FILE_LOCAL_PATH was never put, yet it reads as an empty string, so insert fills
            // missing columns with "" rather than null.
            assertEquals("", c.getString(1));
        }
        assertEquals(2, resolver.delete(ConstCloudDB.Uploads.CONTENT_URI, null, null));
        // Both rows are already gone, so the item delete counts 0.
        assertEquals(0, resolver.delete(item, null, null));
    }
}
