/*
 * Each test pushes rows through one of the three table URIs and checks them by reading back,
 * assuming every test starts with empty tables so the first insert gets _id 1.
 * insertQueryUpdateDelete chains insert, read, update and delete on a single row, and watches the
 * table URI to catch the row URI that the insert announces. The remaining tests cover id URIs
 * given no selection, and the results returned for wrong URIs and wrong columns.
 */
package com.android.providers.smartsettings.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The three tables, through the ContentResolver and the provider created from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class SMARTSettingsDBHelperTest {
    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    private Uri uri(String path) {
        return Uri.parse("content://com.android.providers.smartsettings/" + path);
    }

    private ContentValues values(String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        return values;
    }

    private String read(Uri uri, String column) {
        // The selection is fixed at _id=1 whatever URI is given, so only row 1 is ever read, and
        // no match gives null.
        try (Cursor c = mResolver.query(uri, new String[] { column }, "_id=1", null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private void insertQueryUpdateDelete(String table, String column) {
        final Uri[] told = { null };
        // notifyForDescendants is true so a notification on table/1 still reaches this observer,
        // and the two-argument onChange records which URI changed.
        mResolver.registerContentObserver(uri(table), true, new ContentObserver(null) {
            @Override public void onChange(boolean selfChange, Uri changed) {
                told[0] = changed;
            }
        });
        Uri row = mResolver.insert(uri(table), values(column, "first"));
        // The returned URI is the table URI plus the new id, and the notification must name that
        // same row.
        assertEquals(uri(table + "/1"), row);
        assertEquals(row, told[0]);
        assertEquals("first", read(row, column));

        // Update and delete each report exactly one affected row.
        assertEquals(1, mResolver.update(row, values(column, "second"), "_id=?", new String[] { "1" }));
        assertEquals("second", read(row, column));

        assertEquals(1, mResolver.delete(row, "_id=?", new String[] { "1" }));
        // After the delete the row is gone, so read returns null.
        assertNull(read(row, column));
    }

    @Test
    public void updateOptions() {
        insertQueryUpdateDelete("updateoptions", "server");
    }

    @Test
    public void password() {
        insertQueryUpdateDelete("password", "salt");
    }

    @Test
    public void exportedSettings() {
        insertQueryUpdateDelete("exported_settings", "exported_settings_server");
    }

    @Test
    public void idUriWithoutSelectionNamesOnlyItsRow() {
        mResolver.insert(uri("updateoptions"), values("server", "a"));
        mResolver.insert(uri("updateoptions"), values("server", "b"));
        // With no selection, the id in the URI alone limits query, update and delete to row 2, so
        // row 1 keeps "a".
        try (Cursor c = mResolver.query(uri("updateoptions/2"), new String[] { "server" }, null, null, null)) {
            assertEquals(1, c.getCount());
        }
        assertEquals(1, mResolver.update(uri("updateoptions/2"), values("server", "c"), null, null));
        assertEquals(1, mResolver.delete(uri("updateoptions/2"), null, null));
        assertEquals("a", read(uri("updateoptions/1"), "server"));
    }

    @Test
    public void wrongUrisAndColumnsAreRefused() {
        // A column from another table in the projection throws rather than being ignored.
        assertThrows(IllegalArgumentException.class,
                () -> mResolver.query(uri("password"), new String[] { "server" }, null, null, null));
        // The other failures come back as values, not exceptions: -1 from a delete on a table URI
        // without selection, null from an insert on an id URI, and null or -1 for a non-numeric
        // id.
        assertEquals(-1, mResolver.delete(uri("password"), null, null));
        assertNull(mResolver.insert(uri("password/1"), values("salt", "s")));
        assertNull(mResolver.query(uri("password/abc"), null, null, null, null));
        assertEquals(-1, mResolver.update(uri("password/abc"), values("salt", "s"), null, null));
    }
}
