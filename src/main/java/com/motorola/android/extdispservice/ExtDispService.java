/*
 * Tracks an external display link (wired output plus wireless display audio and video) and
 * republishes its combined state as sticky broadcasts and a system property. On creation it
 * registers a weak self-reference with the native bridge, watches default-display rotation to push
 * an output orientation, queues handler tasks that load the stored overscan value and enable
 * auto-detection, and registers a permission-guarded receiver. Native status callbacks come back
 * as a status-changed broadcast, after which the receiver re-reads every output parameter through
 * the bridge and posts a task that rebuilds the public state. Most state lives in static fields
 * shared by the receiver, the handler tasks and the rotation callback.
 */
package com.motorola.android.extdispservice;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.util.Log;
import android.view.Display;
import android.view.IRotationWatcher;
import android.view.IWindowManager;
import android.view.Surface;

import java.lang.ref.WeakReference;

/**
 * Mot External Display Service
 */
public class ExtDispService extends Service {

    private static String LOG_TAG    = "ExtDispService";

    private static final Uri SETTINGS_URI = Uri.parse("content://com.motorola.android.providers.settings/settings");
    private static final String SETTINGS_INTENT = "com.motorola.intent.action.EXTDISP_CONTROL_SETTING";
    private static final String TEST_INTENT = "com.motorola.intent.action.EXTDISP_CONTROL_TEST";
    private static final String EXTDISP_STATUSCHANGED = "com.motorola.intent.action.EXTDISP_STATUSCHANGED";
    private static final String EXTDISP_PUBLIC_STATE = "com.motorola.intent.action.externaldisplaystate";
    private static final String EXTDISP_STATUS_DISPLAY = "com.motorola.intent.action.EXTDISP_STATUS_DISPLAY";
    private static final String EXTDISP_CONTROL_PERMISSION = "com.motorola.android.extdispservice.permission.EXTDISP_CONTROL";
    public static final String ACTION_WIFI_DISPLAY = "android.intent.action.WIFI_DISPLAY";
    public static final String ACTION_WIFI_DISPLAY_VIDEO = "android.intent.action.WIFI_DISPLAY_VIDEO";
    private static final String INTERFACE_STATE = "interface";
    private static final String HDMI_STATE = "hdmi";
    private static final String HDCP_STATE = "hdcp";
    private static final String HDMI_AUDIO_SUPPORT = "audio";
    private static final String HDMI_WIDTH = "width";
    private static final String HDMI_HEIGHT = "height";
    private static final String EDID_STATE = "edid";
    private static final String ANALYTICS_STATS_ID = "MOT_MEDIA_STATS_L1";
    private static final String HDMI_HDCP_STATE_PROP = "hw.hdmi.state";

    private static final int HDMI_STATE_CHANGE = 100;
    private static final int HDCP_STATE_CHANGE = 101;
    private static final int HDCP_RESOLUTION_CHANGE = 102;

    /**
     * Selectors passed as the first argument to the bridge's getParameter and setParameter.
     */
    private static final int HDMI_PARAM_ATTACH_STATE = 0;
    private static final int HDMI_PARAM_OUTPUT_STATE = 1;
    private static final int HDMI_PARAM_HDCP_STATE = 2;
    private static final int HDMI_PARAM_RESOLUTION_WIDTH = 3;
    private static final int HDMI_PARAM_RESOLUTION_HEIGHT = 4;
    private static final int HDMI_PARAM_AUDIO_SUPPORTED = 10;
    private static final int HDMI_PARAM_VALID_EDID = 11;
    private static final int HDMI_PARAM_ORIENTATION = 80;
    private static final int HDMI_PARAM_OVERSCAN_PERCENT = 81;
    private static final int HDMI_PARAM_RESOLUTION = 82;
    private static final int HDMI_PARAM_AUTO_DETECTION = 83;

    /**
     * Orientation values in degrees, sent through HDMI_PARAM_ORIENTATION.
     */
    private static final int HDMI_ORIENTATION_0 = 0;
    private static final int HDMI_ORIENTATION_90 = 90;
    private static final int HDMI_ORIENTATION_180 = 180;
    private static final int HDMI_ORIENTATION_270 = 270;

    /**
     * With this at 0, onRotationChanged forwards the orientation whenever sLockLandscapeState is
     * also 0.
     */
    private static final int ALWAYS_FORCE_LOCK_LANDSCAPE = 0;

    private static IWindowManager  sWindowManager;

    private Object               lock;
    private Context mContext = null;
    private ExtDispBroadcastReceiver mExtConnectionReceiver = null;
    private ExtDispServiceJni    mExtDispServiceJni = null;
    private IRotationWatcher     mRotationWatcher = null;

    /**
     * Last values read from the native layer or from wireless display intents; being static, they
     * are shared across instances and threads.
     */
    private static int sHdmiState = 0;
    private static int sHdcpState = 0;
    private static int sAudioSupported = 0;
    private static int sLockLandscapeState = 0;
    private static int sHdmiWidth  = 0;
    private static int sHdmiHeight = 0;
    private static int sAutoDetect = 1;
    private static int sInterface  = 0;
    private static int sValidEdid = 0;
    private static int sOrientation = HDMI_ORIENTATION_0;
    /**
     * Defaults to 100 percent until the stored setting or a SETTINGS_INTENT replaces it.
     */
    private static int sOverscan = 100;
    private static long startTime = 0;
    private static long wfdStartTime = 0;

    /**
     * Values last published by setPublicState; sendAudioSupportBroadcast reads these, so it must
     * run after setPublicState, as HandlePublicStateChange does.
     */
    private static int sPublicHdmiState = 0;
    private static int sPublicHdcpState = 0;
    private static int sPublicAudioState = 0;

    /**
     * Taken from the "state" extra of the wireless display intents; any nonzero value counts as
     * connected in setPublicState.
     */
    private static int sWfdAudioConnected = 0;
    private static int sWfdVideoConnected = 0;

    /**
     * Created in onCreate, so posted tasks run one at a time on that thread's looper; the tasks
     * also synchronize on this object.
     */
    private Handler      mHandler;

    public ExtDispService() {
       super();
       lock = new Object();
    }

    @Override
    public void onCreate() {
       Log.d(LOG_TAG, "onCreate() is called.");

       super.onCreate();

       mContext = this;

       mHandler = new Handler();

       mExtDispServiceJni = new ExtDispServiceJni();
       if (mExtDispServiceJni != null) {
           // A WeakReference lets native callbacks reach this service through onStatusChanged
           // without keeping it alive.
           mExtDispServiceJni.registerCallback(new WeakReference (this));
       } else {
           Log.e(LOG_TAG, "Failed to create ExtDispServiceJni");
       }

       // Stays ROTATION_0 if the window manager is missing or watchRotation throws, so the first
       // orientation pushed is then 0.
       int rotation = Surface.ROTATION_0;
       sWindowManager = IWindowManager.Stub.asInterface(ServiceManager.getService("window"));
       if (sWindowManager != null) {
           try {
                mRotationWatcher = new IRotationWatcher.Stub() {
                   @Override
                   public void onRotationChanged(int rotation) {
                       ExtDispService.this.onRotationChanged(rotation);
                   }
                };
                // watchRotation returns the current rotation, which seeds the initial orientation
                // push below.
                rotation = sWindowManager.watchRotation(mRotationWatcher, Display.DEFAULT_DISPLAY);
           } catch (RemoteException e) {
               Log.e(LOG_TAG, "Could not add rotation listener!");
           }
       } else {
           Log.e(LOG_TAG, "Window Manager Interface is NULL!");
       }

       // Pushes the starting orientation now; later changes arrive through the watcher.
       onRotationChanged(rotation);

       // Posted rather than run inline so the settings query and native calls happen after
       // onCreate returns, overscan first and auto-detection second.
       mHandler.post(new HandleInitOverscanSetting());

       mHandler.post(new HandleInitAutoDetectSetting());

       mExtConnectionReceiver = new ExtDispBroadcastReceiver();
       IntentFilter intentFilter = new IntentFilter();
       intentFilter.addAction(EXTDISP_STATUSCHANGED);
       intentFilter.addAction(TEST_INTENT);
       intentFilter.addAction(SETTINGS_INTENT);
       intentFilter.addAction(ACTION_WIFI_DISPLAY);
       intentFilter.addAction(ACTION_WIFI_DISPLAY_VIDEO);

       // Only senders holding EXTDISP_CONTROL_PERMISSION can deliver these actions, and with a
       // null scheduler onReceive runs on the main thread.
       mContext.registerReceiver (mExtConnectionReceiver, intentFilter, EXTDISP_CONTROL_PERMISSION, null);

       return;
    }

    @Override
    public void onDestroy() {
       Log.d(LOG_TAG, "onDestroy() is called.");

       if (mExtConnectionReceiver != null) {
          mContext.unregisterReceiver (mExtConnectionReceiver);
          mExtConnectionReceiver = null;
       }

       if (mRotationWatcher != null) {
           try {
               // sWindowManager is non-null here because mRotationWatcher is only assigned inside
               // the non-null branch of onCreate.
               sWindowManager.removeRotationWatcher(mRotationWatcher);
           } catch (RemoteException e) {
               Log.e(LOG_TAG, "Could not remove rotation listener!");
           }
       }

       // Drops the native registration so no further status callbacks target this instance.
       mExtDispServiceJni.unregisterCallback();
       super.onDestroy();
       return;
    }

    public void onRotationChanged(int rotation) {
       Log.d(LOG_TAG, "onRotationChanged - rotation = " + rotation);
       // Device rotation maps to the opposite output angle: ROTATION_90 gives 270, ROTATION_270
       // gives 90, ROTATION_180 gives 180, and anything else gives 0.
       if (rotation == Surface.ROTATION_270) {
          Log.d(LOG_TAG, "onRotationChanged! - INVERSE LANDSCAPE!!!");
          sOrientation = HDMI_ORIENTATION_90;
       } else if (rotation == Surface.ROTATION_90) {
          Log.d(LOG_TAG, "onRotationChanged! - LANDSCAPE!!!");
          sOrientation = HDMI_ORIENTATION_270;
       } else if (rotation == Surface.ROTATION_180) {
          Log.d(LOG_TAG, "onRotationChanged! - INVERSE PORTRAIT!!!");
          sOrientation = HDMI_ORIENTATION_180;
       } else {
          Log.d(LOG_TAG, "onRotationChanged! - PORTRAIT!!!");
          sOrientation = HDMI_ORIENTATION_0;
       }

       // sOrientation is updated even when this forward is skipped.
       if (ALWAYS_FORCE_LOCK_LANDSCAPE == 0) {
           if (sLockLandscapeState == 0) {
               mExtDispServiceJni.setParameter (HDMI_PARAM_ORIENTATION, sOrientation);
           }
       }
    }

    @Override
    public IBinder onBind(Intent intent) {
       String action = intent.getAction();
       Log.i(LOG_TAG, "onBind/" + action);

       // Returning null means binders get no interface; control happens only through broadcasts.
       return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
       String action = intent.getAction();
       Log.i(LOG_TAG, "onUnbind/" + action);

       // Returning true asks the system to call onRebind on later binds.
       return true;
    }

    @Override
    public void onRebind(Intent intent) {
       String action = intent.getAction();
       Log.i(LOG_TAG, "onRebind/" + action);
    }

    class ExtDispBroadcastReceiver extends BroadcastReceiver {
       @Override
       public void onReceive (Context c, Intent i) {
          // A null intent or action is ignored.
          String action = i != null ? i.getAction() : null;
          if (action != null) {
              if (action.equals(EXTDISP_STATUSCHANGED)) {
                  Log.d(LOG_TAG, "EXTDISP_STATUSCHANGED");
                  // Runs synchronously in onReceive: parameters are read here and publishing is
                  // posted to the handler.
                  handleMsgStatusChanged();
              } else if (action.equals(TEST_INTENT)) {
                  if ("resolution".equals(i.getStringExtra("test"))) {
                      // The value goes straight to the native layer; a missing extra sends 0.
                      int res = i.getIntExtra("resolution", 0);
                      Log.d(LOG_TAG, "TEST_INTENT - resolution override = " + res);
                      mExtDispServiceJni.setParameter(HDMI_PARAM_RESOLUTION, res);
                  }
              } else if (action.equals(SETTINGS_INTENT)) {
                  if ("overscan".equals(i.getStringExtra("setting"))) {
                      // Forwarded only when it differs; a missing extra defaults to 100, so an
                      // intent without a value resets overscan to 100 if it was anything else.
                      int oscan = i.getIntExtra("overscan", 100);
                      if (oscan != sOverscan) {
                          sOverscan = oscan;
                          Log.d(LOG_TAG, "SETTINGS_INTENT - changing overcan to " + sOverscan);
                          mExtDispServiceJni.setParameter(HDMI_PARAM_OVERSCAN_PERCENT, sOverscan);
                      }
                  } else if ("autodetect".equals(i.getStringExtra("setting"))) {
                      // Same pattern as overscan, with a default of 1 when the extra is missing.
                      int detect = i.getIntExtra("autodetect", 1);
                      if (detect != sAutoDetect) {
                          sAutoDetect = detect;
                          Log.d(LOG_TAG, "SETTINGS_INTENT - changing HDMI auto-detection to " + sAutoDetect);
                          mExtDispServiceJni.setParameter(HDMI_PARAM_AUTO_DETECTION, sAutoDetect);
                      }
                  }
              } else if (action.equals(ACTION_WIFI_DISPLAY)) {
                  // Audio and video intents both overwrite sInterface, so the latest one wins:
                  // audio state 1 followed by video state 0 leaves sInterface 0 while
                  // sWfdAudioConnected stays 1.
                  sWfdAudioConnected = i.getIntExtra("state", 0);
                  if (sWfdAudioConnected != 0) {
                      sInterface = 1;
                  } else {
                      sInterface = 0;
                  }
                  Log.d(LOG_TAG, "ACTION_WIFI_DISPLAY - changing sInterface to " + sInterface);
                  mHandler.post(new HandlePublicStateChange());
              } else if (action.equals(ACTION_WIFI_DISPLAY_VIDEO)) {
                  sWfdVideoConnected = i.getIntExtra("state", 0);
                  if (sWfdVideoConnected != 0) {
                      sInterface = 1;
                      // Records when wireless video connected; reset to 0 on disconnect.
                      wfdStartTime = System.currentTimeMillis();
                  } else {
                      sInterface = 0;
                      wfdStartTime = 0;
                  }
                  Log.d(LOG_TAG, "ACTION_WIFI_DISPLAY_VIDEO - changing sInterface to " + sInterface);
                  mHandler.post(new HandlePublicStateChange());
              }
          }
       }
    }

    private void resetInterface() {
    }

    /**
     * Merges wired and wireless flags into one public state, for example sHdmiState 0,
     * sWfdVideoConnected 1, sAudioSupported 0 and sWfdAudioConnected 1 publish connected 1 and
     * audio 1.
     */
    public void setPublicState() {
       int hdmiConnected;
       int hdmiAudioSupported;
       int hdmiAudioConnected;

       if ((sHdmiState == 0) && (sWfdVideoConnected == 0)) {
          hdmiConnected = 0;
       } else {
          hdmiConnected = 1;
       }

       if ((sAudioSupported == 0) && (sWfdAudioConnected == 0)) {
          hdmiAudioSupported = 0;
       } else {
          hdmiAudioSupported = 1;
       }

       // Audio is reported only when a display is also connected.
       if ((hdmiConnected != 0) && (hdmiAudioSupported != 0)) {
          hdmiAudioConnected = 1;
       } else {
          hdmiAudioConnected = 0;
       }

       Log.d(LOG_TAG, "setPublicState: " + hdmiConnected + "|"
                      + sHdcpState + "|" + hdmiAudioConnected + "|"
                      + sHdmiWidth + "x" + sHdmiHeight + "|" + sInterface + "|" + sValidEdid);

       Intent i = new Intent(EXTDISP_PUBLIC_STATE);
       i.putExtra(HDMI_STATE, hdmiConnected);
       i.putExtra(HDCP_STATE, sHdcpState);
       i.putExtra(HDMI_AUDIO_SUPPORT, hdmiAudioConnected);
       i.putExtra(HDMI_WIDTH, sHdmiWidth);
       i.putExtra(HDMI_HEIGHT, sHdmiHeight);
       i.putExtra(INTERFACE_STATE, sInterface);
       i.putExtra(EDID_STATE, sValidEdid);

       // Sticky, so receivers registered later still get the latest state.
       sendStickyBroadcast(i);

       // sPublicHdmiState holds the combined connected flag, so with wireless video on and wired
       // output off (0 against 1) the property is rewritten to "0"; otherwise it is written only
       // when the wired or HDCP state changed.
       if ((sHdmiState != sPublicHdmiState) || (sHdcpState != sPublicHdcpState)) {
          if (sHdmiState == 0) {
             SystemProperties.set(HDMI_HDCP_STATE_PROP, "0"); // HDMI disconnect
          } else if (sHdcpState == 0) {
             SystemProperties.set(HDMI_HDCP_STATE_PROP, "1"); // connected, no HDCP
          } else {
             SystemProperties.set(HDMI_HDCP_STATE_PROP, "2"); // connected with HDCP
          }
       }

       // Stored last so that sendAudioSupportBroadcast, which runs next, sees the values just
       // published.
       sPublicHdmiState = hdmiConnected;
       sPublicHdcpState = sHdcpState;
       sPublicAudioState = hdmiAudioConnected;
    }

    /**
     * Derives true/false flags from the last published state, with audio true only when a display
     * is also connected.
     */
    public void sendAudioSupportBroadcast() {
       boolean hdmiState = false;
       boolean audioSupport = false;

       if (sPublicHdmiState != 0) {
          hdmiState = true;
       }

       if ((sPublicHdmiState != 0) && (sPublicAudioState != 0)) {
          audioSupport = true;
       }

       Log.d(LOG_TAG, "sendAudioSupportBroadcast: hdmiAudio = " + audioSupport);
       Intent i = new Intent(EXTDISP_STATUS_DISPLAY);
       i.putExtra(HDMI_STATE, hdmiState);
       i.putExtra(HDMI_AUDIO_SUPPORT, audioSupport);
       sendStickyBroadcast(i);
    }

    /**
     * Re-reads every parameter on each status change no matter which one changed; the intent's
     * what/ext1/ext2 extras are not consulted.
     */
    public void handleMsgStatusChanged() {
       int tmpHdmiState = 0;

       Log.d(LOG_TAG, "handleMsgStatusChanged - enter");

       // The previous wired state is kept to detect transitions: startTime is set on 0 to 1,
       // cleared on 1 to 0, and unchanged otherwise.
       tmpHdmiState = sHdmiState;
       sHdmiState = mExtDispServiceJni.getParameter(HDMI_PARAM_OUTPUT_STATE);

       sAudioSupported = mExtDispServiceJni.getParameter(HDMI_PARAM_AUDIO_SUPPORTED);
       sHdcpState = mExtDispServiceJni.getParameter(HDMI_PARAM_HDCP_STATE);
       sHdmiWidth = mExtDispServiceJni.getParameter(HDMI_PARAM_RESOLUTION_WIDTH);
       sHdmiHeight = mExtDispServiceJni.getParameter(HDMI_PARAM_RESOLUTION_HEIGHT);
       sValidEdid = mExtDispServiceJni.getParameter(HDMI_PARAM_VALID_EDID);

       if ((sHdmiState == 1) && (sHdmiState != tmpHdmiState)) {
           startTime = System.currentTimeMillis();
       } else if ((sHdmiState == 0) && (sHdmiState != tmpHdmiState)) {
           startTime = 0;
       }

       // Handle setting the public intent
       mHandler.post(new HandlePublicStateChange());

       return;
    }

    /**
     * Publishes the merged state and then the audio broadcast, in that order, because the second
     * reads fields the first writes.
     */
    private class HandlePublicStateChange implements Runnable{
       public void run() {
          synchronized (mHandler) {
             setPublicState();
             sendAudioSupportBroadcast();
            }
       }
    }

    private class HandleInitOverscanSetting implements Runnable{
       public void run() {
          synchronized (mHandler) {
             // Looks up the hdmi_overscan row; with a null cursor or no row, sOverscan keeps its
             // current value (100 at start) and is still pushed, and a missing "value" column
             // throws.
             Cursor c = mContext.getContentResolver().query(SETTINGS_URI, null,
                        "name='hdmi_overscan'", null, null);
             if (c != null) {
                if (c.moveToFirst()) {
                    sOverscan = c.getInt(c.getColumnIndexOrThrow("value"));
                    Log.d(LOG_TAG, "readOverscanSetting got value = " + sOverscan);
                }
                c.close();
             }
             if (mExtDispServiceJni != null) {
                 mExtDispServiceJni.setParameter(HDMI_PARAM_OVERSCAN_PERCENT, sOverscan);
             }
          }
       }
    }

    private class HandleInitAutoDetectSetting implements Runnable{
       public void run() {
          synchronized (mHandler) {
             if (mExtDispServiceJni != null) {
                 // Always enables auto-detection at startup, matching the initial sAutoDetect of
                 // 1.
                 mExtDispServiceJni.setParameter(HDMI_PARAM_AUTO_DETECTION, 1);
             }
          }
       }
    }
 }
