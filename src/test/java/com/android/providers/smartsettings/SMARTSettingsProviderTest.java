/*
 * Tests read the provider by path through the application's ContentResolver after seeding
 * Settings.Global, and value() accepts a result only if its first row echoes the requested path as
 * the key. The panel-model test also watches the panel_model URI to check that a model change is
 * announced while a PID change is not. The support-id tests check that the id is created on first
 * read, stored in Settings.Global under the same name, and replaced by update.
 */
package com.android.providers.smartsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider as other apps reach it: through the ContentResolver, created from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class SMARTSettingsProviderTest {
    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    private Uri uri(String path) {
        return Uri.parse("content://com.android.providers.smartsettings/" + path);
    }

    /**
     * Fails on an empty cursor or a mismatched key, and try-with-resources closes the cursor even
     * when an assertion throws.
     */
    private String value(String path) {
        try (Cursor c = mResolver.query(uri(path), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(path, c.getString(c.getColumnIndexOrThrow("key")));
            return c.getString(c.getColumnIndexOrThrow("value"));
        }
    }

    @Test
    public void panelModelIsReadAndItsChangeIsAnnounced() {
        Settings.Global.putString(mResolver, "SMART_SYSINFO_BOARD_MODEL", "MX-65");
        assertEquals("MX-65", value("panel_model"));

        final boolean[] told = { false };
        // Registered without descendants and with a null handler; the assertions below rely on
        // onChange having run before the put returns.
        mResolver.registerContentObserver(uri("panel_model"), false, new ContentObserver(null) {
            @Override public void onChange(boolean selfChange) {
                told[0] = true;
            }
        });
        Settings.Global.putInt(mResolver, "SMART_SYSINFO_BOARD_PID", 7);
        assertFalse(told[0]);
        Settings.Global.putString(mResolver, "SMART_SYSINFO_BOARD_MODEL", "MX-86");
        assertTrue(told[0]);
        assertEquals("MX-86", value("panel_model"));
    }

    @Test
    public void panelPidIsRead() {
        // A stored int comes back as its decimal text, so 4660 reads as "4660".
        Settings.Global.putInt(mResolver, "SMART_SYSINFO_BOARD_PID", 4660);
        assertEquals("4660", value("panel_pid"));
    }

    @Test
    public void supportIdIsMadeOnceAndKept() {
        String id = value("supprot_id");
        // The id doubles as the failure message, and the pattern needs eight or more uppercase hex
        // digits.
        assertTrue(id, id.matches("[0-9A-F]{8,}"));
        assertEquals(id, Settings.Global.getString(mResolver, "supprot_id"));
        assertEquals(id, value("supprot_id"));
    }

    @Test
    public void updateReplacesTheStoredSupportId() {
        Settings.Global.putString(mResolver, "supprot_id", "CAFE");
        assertEquals("CAFE", value("supprot_id"));

        // Update reports 0 rows yet still regenerates the stored id, which the following lines
        // confirm.
        assertEquals(0, mResolver.update(uri("supprot_id"), null, null, null));
        String id = Settings.Global.getString(mResolver, "supprot_id");
        assertNotEquals("CAFE", id);
        assertTrue(id, id.matches("[0-9A-F]{8,}"));
        assertEquals(id, value("supprot_id"));
    }
}
