/*
 * Java front for the native "extdisp" library, which is loaded when the class is initialized. Each
 * public instance method passes its argument to a matching native method and returns that method's
 * int result unchanged. The native side calls back into static onStatusChanged with a reference to
 * the service. onStatusChanged turns each callback into an EXTDISP_NOTIFY_STATUSCHANGED broadcast
 * carrying the three int codes.
 */
package com.motorola.android.extdispservice;

import android.content.Intent;
import android.util.Log;

import java.lang.ref.WeakReference;

public class ExtDispJni {
	private static String LOG_TAG = "ExtDispJni";

	static {
		Log.d(LOG_TAG, "Try to load libextdisp.so");
		// A load failure is only logged, so the class still initializes. Any later call to one of
		// its native methods then throws UnsatisfiedLinkError.
		try {
			System.loadLibrary("extdisp");
		} catch (UnsatisfiedLinkError ule) {
			Log.e(LOG_TAG, "Could not load libextdisp.so");
		}
	}

	/**
	 * The object is handed to native code as-is. onStatusChanged expects the reference it later
	 * receives to be a WeakReference whose referent is an ExtDispService.
	 */
	public int initialize(Object extdispservice_this) {
		return nativeInit(extdispservice_this);
	}
	
	public int termination() {
		return nativeTerm();
	}
	
	public int setHdmiDisplay(boolean onoff) {
		return nativeSetHdmiDisplay(onoff);
	}

	public int setTvoutDisplay(boolean onoff) {
		return nativeSetTvoutDisplay(onoff);
	}

	public int setHdmiGfxAlign(String align) {
		return nativeSetHdmiGfxAlign(align);
	}
	
	public int setHdmiDetection(boolean detection) {
		return nativeSetHdmiDetection(detection);
	}

	public int setHdmiMute(boolean mute) {
		return nativeSetHdmiMute(mute);
	}
	
	public int setTvoutDetection(boolean detection) {
		return nativeSetTvoutDetection(detection);
	}

	public int setTvoutStandard(int mode) {
		return nativeSetTvoutStandard(mode);
	}

	public int setHdmiStandard(int mode) {
		return nativeSetHdmiStandard(mode);
	}
	
	public int getHdmiWidth() {
		return nativeGetHdmiWidth();
	}
	
	public int getHdmiHeight() {
		return nativeGetHdmiHeight();
	}
	
	public int getTvoutWidth() {
		return nativeGetTvoutWidth();
	}
	
	public int getTvoutHeight() {
		return nativeGetTvoutHeight();
	}

	private native int nativeInit(Object extdispservice_this);
	private native int nativeTerm();
	private native int nativeSetHdmiDisplay(boolean onoff);
	private native int nativeSetTvoutDisplay(boolean onoff);
	private native int nativeSetHdmiGfxAlign(String align);
	private native int nativeSetHdmiDetection(boolean detection);
	private native int nativeSetHdmiMute(boolean mute);
	private native int nativeSetTvoutDetection(boolean detection);
	private native int nativeSetTvoutStandard(int mode);
	private native int nativeSetHdmiStandard(int mode);
	private native int nativeGetHdmiWidth();
	private native int nativeGetHdmiHeight();
	private native int nativeGetTvoutWidth();
	private native int nativeGetTvoutHeight();
	
	
	public static void onStatusChanged(Object extdispservice_ref, int what, int ext1, int ext2, Object obj) {
		// Throws ClassCastException if the reference is not a WeakReference holding an
		// ExtDispService.
		ExtDispService extDispSvr = (ExtDispService) ((WeakReference) extdispservice_ref).get();

		// The referent is null once the service has been collected. The event is then logged and
		// dropped, with no broadcast.
		if (extDispSvr != null) {
			// Receivers read the status codes from the int extras "what", "ext1" and "ext2".
			Intent intent = new Intent("com.motorola.intent.action.EXTDISP_NOTIFY_STATUSCHANGED");
			intent.putExtra("what", what);
			intent.putExtra("ext1", ext1);
			intent.putExtra("ext2", ext2);
			extDispSvr.sendBroadcast(intent);
			Log.d(LOG_TAG, "SendMsg: EXTDISP_NOTIFY_STATUSCHANGED what/" + what + " ext1/" + ext1 + " ext2/" + ext2);
		} else {
			Log.e(LOG_TAG, "onStatusChanged : invalid reference of ExtDispService!");
		}
	}
}
