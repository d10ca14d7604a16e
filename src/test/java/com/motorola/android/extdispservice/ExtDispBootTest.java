/*
 * Checks the boot path: a boot-completed broadcast goes through the registered receiver, which
 * writes one HDMI status row and starts ExtDispService, and the started service then reads its
 * overscan from the settings provider. Both providers are in-memory NameValueProvider tables
 * registered before each test, so whatever the receiver inserts can be queried back. Parameters
 * are read through a separate ExtDispServiceJni instance, and the test depends on it seeing the
 * values the service wrote.
 */
package com.motorola.android.extdispservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import provider.NameValueProvider;

/** The start: Android's boot broadcast reaches the manifest's receiver, which starts the service. */
@RunWith(RobolectricTestRunner.class)
public class ExtDispBootTest {
    /**
     * The authority of each URI is used to register a provider in setUp, and the full URI is used
     * to query or insert rows.
     */
    private static final Uri HDMI_STATUS_URI = Uri.parse("content://com.motorola.provider.hdmi_status/hdmi_status");
    private static final Uri SETTINGS_URI = Uri.parse("content://com.motorola.android.providers.settings/settings");

    private final Application app = RuntimeEnvironment.getApplication();
    private final ExtDispServiceJni jni = new ExtDispServiceJni();

    @Before
    public void setUp() {
        // The phone's part: the two providers that other apps serve.
        Robolectric.setupContentProvider(NameValueProvider.class, HDMI_STATUS_URI.getAuthority());
        Robolectric.setupContentProvider(NameValueProvider.class, SETTINGS_URI.getAuthority());
    }

    /**
     * The next started service is removed from the shadow's queue as it is read, so calling this
     * twice checks each boot's own start request.
     */
    private void bootAndCreateStartedService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the queued broadcast on the main looper so the receiver actually handles it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ExtDispService.class.getName(), started.getComponent().getClassName());
        // Robolectric records startService calls without creating the service, so it is built here
        // from the recorded intent.
        Robolectric.buildService(ExtDispService.class, started).create();
        // Lets any work the service posted during creation finish before its parameters are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootInsertsStatusAndStartsServiceThatReadsOverscan() {
        // No settings row yet: the service keeps its default overscan.
        bootAndCreateStartedService();
        // With no settings row, parameter 81 stays at 100 and parameter 83 at 1.
        assertEquals(100, jni.getParameter(81));
        assertEquals(1, jni.getParameter(83));

        // The query has no selection, so it counts every row the receiver inserted.
        Cursor c = app.getContentResolver().query(HDMI_STATUS_URI, null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("headset", c.getString(c.getColumnIndexOrThrow("name")));
        assertEquals("unplugged", c.getString(c.getColumnIndexOrThrow("value")));
        c.close();

        // A settings row named hdmi_overscan with value 95 makes the next started service set
        // parameter 81 to 95.
        ContentValues row = new ContentValues();
        row.put("name", "hdmi_overscan");
        row.put("value", 95);
        app.getContentResolver().insert(SETTINGS_URI, row);
        bootAndCreateStartedService();
        assertEquals(95, jni.getParameter(81));
    }

    @Test
    public void otherActionInsertsAndStartsNothing() {
        // Calling onReceive directly with another action shows that the action is checked before
        // anything is inserted or started.
        new ExtDispBootIntentReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));

        Cursor c = app.getContentResolver().query(HDMI_STATUS_URI, null, null, null, null);
        // An empty table means no first row.
        assertFalse(c.moveToFirst());
        c.close();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
