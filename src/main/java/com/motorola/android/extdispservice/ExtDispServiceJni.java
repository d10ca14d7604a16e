/*
 * Thin bridge over a native library: it loads the library once at class initialization, forwards
 * callback registration and parameter get/set calls to native methods, and provides a static
 * callback that native code invokes to turn status events into a status-changed broadcast sent
 * through the service.
 */
package com.motorola.android.extdispservice;

import android.content.Intent;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Simple package class to invoke the native calls
 * and a callback for the native code to send messages
 * to.
 */
public class ExtDispServiceJni {

    private static String LOG_TAG    = "ExtDispServiceJni";

    private static final String EXTDISP_STATUSCHANGED = "com.motorola.intent.action.EXTDISP_STATUSCHANGED";

    static {
        /**
         * load the native library
         */
        Log.d(LOG_TAG, "Try to load libextdispjni.so");
        try {
            // On failure the error is only logged and the class still initializes; any native call
            // then throws UnsatisfiedLinkError.
            System.loadLibrary("extdispjni");
        } catch(UnsatisfiedLinkError ule) {
            Log.e(LOG_TAG, "Could not load libextdispjni.so");
        }
    }

    public int registerCallback(Object service_ref) {

        return nativeRegisterCallback(service_ref);
    }

    public void unregisterCallback() {

        nativeUnregisterCallback();
    }

    public int setParameter(int what, int value) {

        return nativeSetParameter(what, value);
    }

    public int getParameter(int what) {

        return nativeGetParameter(what);
    }

    public static void onStatusChanged(Object service_ref,
                                       int what, int ext1, int ext2) {
        // service_ref must be the WeakReference registered by the service, otherwise the cast
        // throws; get() returns null once the service has been collected.
        ExtDispService eds =
            (ExtDispService)((WeakReference)service_ref).get();

        if (eds == null) {
            Log.e(LOG_TAG, "onStatusChanged: invalid reference of ExtDispService");
        } else {
            Intent i = new Intent(EXTDISP_STATUSCHANGED);
            i.putExtra("what", what);
            i.putExtra("ext1", ext1);
            i.putExtra("ext2", ext2);
            // The extras go out with the broadcast, but the service's receiver re-reads all
            // parameters instead of using them.
            eds.sendBroadcast(i);

            Log.d(LOG_TAG, "SendMsg: EXTDISP_STATUSCHANGED" +
                           " what/" + what +
                           " ext1/" + ext1 +
                           " ext2/" + ext2);
        }
    }

    private native int nativeRegisterCallback(Object service_ref);
    private native void nativeUnregisterCallback();
    private native int nativeSetParameter(int what, int value);
    private native int nativeGetParameter(int what);
}
