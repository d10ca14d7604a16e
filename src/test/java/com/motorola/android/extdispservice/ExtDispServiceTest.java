/*
 * Drives a created ExtDispService from outside: it writes native-side parameters, sends broadcasts
 * and calls rotation changes, then reads back sticky intents, system properties and parameters.
 * Status changes reach the service as work on the main looper, so each step idles the looper
 * before checking. Sticky broadcasts are fetched by registering a null receiver, which returns the
 * last intent sent for that action. The service's state is static, so each test returns the link
 * to where it began, for example by unplugging after plugging in.
 */
package com.motorola.android.extdispservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemProperties;
import android.view.Surface;

import java.lang.ref.WeakReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The service's jobs; its state is static, so each test leaves the link as it found it. */
@RunWith(RobolectricTestRunner.class)
public class ExtDispServiceTest {
    private static final String PUBLIC_STATE = "com.motorola.intent.action.externaldisplaystate";
    private static final String STATUS_DISPLAY = "com.motorola.intent.action.EXTDISP_STATUS_DISPLAY";
    /**
     * Granted in setUp, since the service ignores control broadcasts from senders that lack it.
     */
    private static final String CONTROL_PERMISSION = "com.motorola.android.extdispservice.permission.EXTDISP_CONTROL";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ExtDispServiceJni jni = new ExtDispServiceJni();
    /**
     * Kept so a test can destroy the same service it created.
     */
    private ServiceController<ExtDispService> controller;

    @Before
    public void setUp() {
        // What the manifest's uses-permission gets the service on the phone.
        shadowOf(app).grantPermissions(CONTROL_PERMISSION);
        controller = Robolectric.buildService(ExtDispService.class).create();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    /**
     * Returns null when no sticky intent for the action has been sent yet.
     */
    private Intent sticky(String action) {
        return app.registerReceiver(null, new IntentFilter(action));
    }

    /**
     * Defaults of -1 make a missing extra fail the check instead of passing as 0.
     */
    private void assertPublicState(int hdmi, int audio, int iface) {
        Intent state = sticky(PUBLIC_STATE);
        assertEquals(hdmi, state.getIntExtra("hdmi", -1));
        assertEquals(audio, state.getIntExtra("audio", -1));
        assertEquals(iface, state.getIntExtra("interface", -1));
    }

    @Test
    public void cablePlugAndUnplugArePublished() {
        // Parameter 0 is written last; the state published after it carries the width 1280 and
        // height 720 set just before it.
        jni.setParameter(2, 1);
        jni.setParameter(3, 1280);
        jni.setParameter(4, 720);
        jni.setParameter(10, 1);
        jni.setParameter(11, 1);
        jni.setParameter(0, 1);
        // The status callbacks are handled on the main looper, so nothing is published until it
        // runs.
        idle();

        assertPublicState(1, 1, 0);
        Intent state = sticky(PUBLIC_STATE);
        assertEquals(1, state.getIntExtra("hdcp", -1));
        assertEquals(1280, state.getIntExtra("width", -1));
        assertEquals(720, state.getIntExtra("height", -1));
        assertEquals(1, state.getIntExtra("edid", -1));
        Intent display = sticky(STATUS_DISPLAY);
        assertTrue(display.getBooleanExtra("hdmi", false));
        assertTrue(display.getBooleanExtra("audio", false));
        assertEquals("2", SystemProperties.get("hw.hdmi.state"));

        // With parameter 2 cleared, unplugging and plugging back in sets hw.hdmi.state to 1 rather
        // than 2.
        jni.setParameter(2, 0);
        jni.setParameter(0, 0);
        jni.setParameter(0, 1);
        idle();
        assertEquals("1", SystemProperties.get("hw.hdmi.state"));

        // Writing 0 to parameter 0 ends the test unplugged, with hdmi, audio and interface all 0
        // and the property at 0.
        jni.setParameter(0, 0);
        idle();
        assertPublicState(0, 0, 0);
        assertEquals("0", SystemProperties.get("hw.hdmi.state"));
    }

    @Test
    public void rotationSetsHdmiOrientation() {
        ExtDispService service = controller.get();
        // The orientation is 360 minus the rotation in degrees, modulo 360: 90 gives 270, 270
        // gives 90, and 180 stays 180.
        service.onRotationChanged(Surface.ROTATION_90);
        assertEquals(270, jni.getParameter(80));
        service.onRotationChanged(Surface.ROTATION_270);
        assertEquals(90, jni.getParameter(80));
        service.onRotationChanged(Surface.ROTATION_180);
        assertEquals(180, jni.getParameter(80));
    }

    @Test
    public void settingsAndTestIntentsSetParameters() {
        // Each intent names the setting or test in one extra and carries the value under an extra
        // of that same name.
        send(new Intent("com.motorola.intent.action.EXTDISP_CONTROL_SETTING")
                .putExtra("setting", "overscan").putExtra("overscan", 90));
        assertEquals(90, jni.getParameter(81));
        send(new Intent("com.motorola.intent.action.EXTDISP_CONTROL_SETTING")
                .putExtra("setting", "autodetect").putExtra("autodetect", 0));
        assertEquals(0, jni.getParameter(83));
        send(new Intent("com.motorola.intent.action.EXTDISP_CONTROL_TEST")
                .putExtra("test", "resolution").putExtra("resolution", 4));
        assertEquals(4, jni.getParameter(82));

        // A sender that lacks the service's permission, as any other app does, is not heard.
        shadowOf(app).denyPermissions(CONTROL_PERMISSION);
        send(new Intent("com.motorola.intent.action.EXTDISP_CONTROL_SETTING")
                .putExtra("setting", "overscan").putExtra("overscan", 50));
        assertEquals(90, jni.getParameter(81));
    }

    @Test
    public void wifiDisplayIsPublished() {
        // Video alone publishes hdmi 1, audio 0 and interface 1; the audio broadcast then also
        // sets audio to 1.
        send(new Intent(ExtDispService.ACTION_WIFI_DISPLAY_VIDEO).putExtra("state", 1));
        assertPublicState(1, 0, 1);
        send(new Intent(ExtDispService.ACTION_WIFI_DISPLAY).putExtra("state", 1));
        assertPublicState(1, 1, 1);

        // Audio is turned off before video, the reverse of the order used to turn them on.
        send(new Intent(ExtDispService.ACTION_WIFI_DISPLAY).putExtra("state", 0));
        send(new Intent(ExtDispService.ACTION_WIFI_DISPLAY_VIDEO).putExtra("state", 0));
        assertPublicState(0, 0, 0);
    }

    @Test
    public void goneOrDestroyedServiceIsLeftAlone() {
        // A callback whose weak reference has no service is dropped without sending any broadcast.
        ExtDispServiceJni.onStatusChanged(new WeakReference<ExtDispService>(null), 100, 1, 0);
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        int overscan = jni.getParameter(81);
        // After destroy the service no longer hears settings intents, so parameter 81 keeps the
        // value it had.
        controller.destroy();
        send(new Intent("com.motorola.intent.action.EXTDISP_CONTROL_SETTING")
                .putExtra("setting", "overscan").putExtra("overscan", 70));
        assertEquals(overscan, jni.getParameter(81));
    }
}
