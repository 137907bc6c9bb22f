/*
 * Bridges Cordova JavaScript calls to a camera streaming library, placing a live camera preview in
 * the WebView's layout and controlling an RTMP stream. execute dispatches each action string, and
 * most view and stream work is posted to the UI thread through shared runnables that answer the
 * call's CallbackContext when they finish. The plugin keeps its settings and views in fields, so
 * calls must come in order: setPreviewPosition builds the surface and scroll view, startPreview
 * creates streamLib from them, and only then do startStream, stopStream, setVolume, takeSnapshot
 * and useFrontCamera have a library to act on. destroy releases the library and removes the
 * preview, so a new setPreviewPosition is needed after it.
 */
package com.teldaVan.cordova;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import net.lanvarel.teldaVan.streamer.AdaptiveBitrateControlSettings;
import net.lanvarel.teldaVan.streamer.AspectRatio;
import net.lanvarel.teldaVan.streamer.AudioSettings;
import net.lanvarel.teldaVan.streamer.Logging;
import net.lanvarel.teldaVan.streamer.TeldavanEvent;
import net.lanvarel.teldaVan.streamer.TeldavanEventListener;
import net.lanvarel.teldaVan.streamer.TeldavanException;
import net.lanvarel.teldaVan.streamer.Resolution;
import net.lanvarel.teldaVan.streamer.Rotation;
import net.lanvarel.teldaVan.streamer.SnapshotCallback;
import net.lanvarel.teldaVan.streamer.VideoSettings;
import net.lanvarel.teldaVan.streamer.teldaVan;
import net.lanvarel.teldaVan.streamer.teldaVanSettings;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The streamLib, surfaceHolder and scrollView fields persist between calls and are read by later
 * actions, so this one instance carries all plugin state.
 */
public class teldaVanPlugin extends CordovaPlugin {
    private teldaVan streamLib;
    private Activity activity;
    private CordovaWebView webView;

    /**
     * These strings are the action names execute compares against the action sent from JavaScript;
     * an unmatched name gets the "Invalid Action" error.
     */
    public static final String USE_FRONT_CAMERA_ACTION = "useFrontCamera";
    public static final String STOP_STREAM = "stopStream";
    public static final String START_PREVIEW = "startPreview";
    public static final String SET_SERVER_INFO = "setServerInfo";
    public static final String START_STREAM = "startStream";
    public static final String SET_LICENSE = "setLicense";
    public static final String SET_PREVIEW_POSITION = "setPreviewPosition";
    public static final String DESTROY = "destroy";
    public static final String SET_VOLUME = "setVolume";
    public static final String TAKE_SNAPSHOT = "takeSnapshot";


    // Resolution width x height
    private int height = 480;
    /**
     * Encoder resolution passed to VideoSettings in startPreview; it is separate from the
     * on-screen preview size computed in setPreviewPosition.
     */
    private int width = 640;

    // some usual values for encoding, change them if necessary
    private int BIT_RATE = 500 * 1000;
    /**
     * Read only when startPreview builds VideoSettings, so a change applies to the next
     * startPreview.
     */
    private int FRAME_RATE = 15;

    // license key, can be replaced via setLicense
    private String license = "YOUR_TELDAVAN_LICENSE";

    // rtmp server and stream
    private String serverUrl = "";
    /**
     * Like serverUrl, only read in startPreview, so setServerInfo takes effect when the library is
     * next created.
     */
    private String streamName = "teldavan";

    // RTMP authentication
    private String authUser = "";
    private String authPass = "";

    /**
     * Mode handed to AdaptiveBitrateControlSettings on each startPreview.
     */
    private AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode abcMode = AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.QUALITY_DEGRADE_AND_FRAME_DROP;

    // container for the preview
    private SurfaceView surfaceView;
    /**
     * Decides both setZOrderOnTop for the surface and whether the WebView is brought in front of
     * the preview.
     */
    private boolean overlayed;

    /**
     * previewWidth, previewHeight, scrollViewHeight and the offsets hold physical pixels, already
     * multiplied by devicePixelRatio.
     */
    private int previewWidth;
    private int previewHeight;
    private int scrollViewHeight;
    private int offsetX;
    private int offsetY;

    private float devicePixelRatio;

    private SurfaceHolder surfaceHolder;

    private ScrollView scrollView;

    /**
     * Written by startStream on the UI thread and read by execute after its wait returns; the
     * monitor handoff makes the write visible.
     */
    private boolean streamingError = false;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        activity = cordova.getActivity();

        this.webView = webView;
    }


    // so that we always have an Eventlistener
    private TeldavanEventListener teldavanEventListener = new TeldavanEventListener() {
        @Override
        public void onTeldavanEvent(TeldavanEvent e) {
            activity.runOnUiThread(new NotificationRunable(e));
        }
    };

    /**
     * Returns true when an action was accepted and false on a reported error; the actual result
     * reaches JavaScript through callbackContext, sometimes later from the UI thread.
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        if (USE_FRONT_CAMERA_ACTION.equals(action)) {
            return useFrontCamera(callbackContext);
        } else if (SET_PREVIEW_POSITION.equals(action)) {
            System.out.println("Set Preview Postioion");

            try {
                JSONObject previewConfig = args.getJSONObject(0);



                // density converts the CSS pixel values from JavaScript into physical pixels, for
                // example 2.0 on a screen with twice the base density.
                devicePixelRatio = webView.getView().getResources().getDisplayMetrics().density;

                previewWidth = (int) (previewConfig.getInt("width") * devicePixelRatio);
                // Height is fixed at a 4:3 ratio from the width rather than taken from the config;
                // with width 300 and density 2, previewWidth is 600 and previewHeight is (600 / 3)
                // * 4 = 800.
                previewHeight = (previewWidth / 3) * 4;
                // scrollViewHeight is the visible height of the scroll view, while previewHeight is
                // the full height of the surface inside it.
                scrollViewHeight = (int) (previewConfig.getInt("height") * devicePixelRatio);

                offsetX = (int) (previewConfig.getInt("x") * devicePixelRatio);
                offsetY = (int) (previewConfig.getInt("y") * devicePixelRatio);

                // With no second argument the preview is overlayed on top by default.
                if(args.length()<2){
                    overlayed=true;
                } else {
                    overlayed = args.getBoolean(1);
                }

                // The layout change must happen on the UI thread, so success or failure is
                // reported from setPreviewPosition's run, not here.
                activity.runOnUiThread(setPreviewPosition.init(callbackContext));

                return true;
            } catch (JSONException e) {
                callbackContext.error(e.getMessage());


                return false;
            }
        } else if (START_PREVIEW.equals(action)) {

            activity.runOnUiThread(startPreview.init(callbackContext));

            return true;
        } else if (SET_LICENSE.equals(action)) {
            // A missing argument throws JSONException out of execute; the new license is only used
            // by the next startPreview.
            license = args.getString(0);
            callbackContext.success();

            return true;
        } else if (SET_SERVER_INFO.equals(action)) {

            try {
                // If reading either argument fails, the earlier values stay, the failure is only
                // printed, and success is still sent below.
                serverUrl = args.getString(0);
                streamName = args.getString(1);

                System.out.println("ServerUrl: " + serverUrl + " - StreamName: " + streamName);
            } catch (Exception e) {
                System.out.println("Set Server Info failed");
            }

            callbackContext.success();
            return true;
        } else if (START_STREAM.equals(action)) {

            // Cleared before each attempt so a failure from an earlier start is not reported
            // again.
            streamingError = false;
            // execute blocks here until startStream has run on the UI thread, so the callback can
            // report its outcome. startStream notifies on itself, the monitor waited on here.
            try {
                // post while holding the monitor so the notify cannot happen before wait
                synchronized (startStream) {
                    activity.runOnUiThread(startStream);
                    startStream.wait();
                }
            } catch (InterruptedException e) {
                Logging.log(Logging.LogLevel.ERROR, getClass().getName(), e.getMessage());
                Logging.log(Logging.LogLevel.ERROR, getClass().getName(), Log.getStackTraceString(e));
                callbackContext.error("Start stream failed");
                return false;
            }

            if (streamingError) {
                callbackContext.error("Start stream failed");
                return false;
            } else {
                callbackContext.success();
                return true;
            }
        } else if (STOP_STREAM.equals(action)) {
            stopStream(callbackContext);
            return true;
        } else if (SET_VOLUME.equals(action)) {
            // An empty argument array is answered with an error before getInt could throw.
            if (args.length() < 1) {
                callbackContext.error("Set Volume Level failed");
                return false;
            }

            int volumeLevel = args.getInt(0);

            // Any integer is accepted; setVolume only distinguishes zero from non-zero.
            return setVolume(callbackContext, volumeLevel);
        } else if (TAKE_SNAPSHOT.equals(action)) {
            return takeSnapshot(callbackContext);
        } else if (DESTROY.equals(action)) {
            // Releasing the library and removing views touch the UI, so the work runs on the UI
            // thread and replies from there.
            activity.runOnUiThread(destroy.init(callbackContext));

            return true;
        } else {
            // Unknown actions are logged and rejected with the action name in the message.
            Logging.log(Logging.LogLevel.ERROR, getClass().getName(), "Invalid Action: " + action);
            callbackContext.error("Invalid Action: " + action);
            return false;
        }
    }

    /**
     * The runnables built from this are single shared instances. init wraps one call's callback in
     * a runnable of its own, which stores it just before run, so a second call posted before the
     * first has run does not take the first one's callback.
     */
    public class RunnableBuilder implements Runnable {
        CallbackContext callbackContext;

        public Runnable init(CallbackContext callbackContext) {
            // Inside the lambda, this is the shared builder, so the callback is stored on the
            // builder and read by run through the callbackContext field.
            return () -> {
                this.callbackContext = callbackContext;
                run();
            };
        }

        /**
         * Empty default; each builder instance overrides run with its action's work.
         */
        public void run() {}
    }


    /**
     * Needs setPreviewPosition to have run first, since it uses surfaceHolder and scrollView.
     * Without that it fails with a NullPointerException, which is sent back as an error.
     */
    private RunnableBuilder startPreview = new RunnableBuilder() {
        public void run() {
            try {
                // The surface buffer is sized to the full preview, taller than the visible scroll
                // view, matching the 4:3 height set in execute.
                surfaceHolder.setFixedSize(previewWidth, previewHeight);

                // abc settings
                AdaptiveBitrateControlSettings abcSettings = new AdaptiveBitrateControlSettings(abcMode);

                // log settings
                Logging.LogSettings logSettings = new Logging.LogSettings(Logging.LogLevel.VERBOSE, 1);

                // video encoder settings
                VideoSettings videoSettings = new VideoSettings(new Resolution(width, height),
                    BIT_RATE,
                    FRAME_RATE,
                    5,
                    teldaVan.VideoSourceType.INTERNAL_FRONT,
                    true,
                    false,
                    AspectRatio.RATIO_4_3);

                // audio encoder settings
                AudioSettings audioSettings = new AudioSettings();

                // both settings have to be wrapped in SDK settings, also the license, preview holder, rtmp server and stream
                teldaVanSettings streamSettings = new teldaVanSettings();
                streamSettings.setVideoSettings(videoSettings);
                streamSettings.setAudioSettings(audioSettings);
                // The library draws its preview into the holder created by setPreviewPosition,
                // which is why that action must run first.
                streamSettings.setPreviewHolder(surfaceHolder);
                streamSettings.setLicense(license);
                streamSettings.setStreamUrl(serverUrl);
                streamSettings.setStreamName(streamName);
                streamSettings.setAuthUser(authUser);
                streamSettings.setAuthPassword(authPass);
                streamSettings.setEventListener(teldavanEventListener);
                streamSettings.setAbcSettings(abcSettings);
                streamSettings.setLogSettings(logSettings);
                streamSettings.setSendRtmp(true);

                // create the stream, releasing the one an earlier call created
                if (streamLib != null) {
                    streamLib.release();
                    streamLib = null;
                }
                streamLib = new teldaVan(streamSettings);

                Log.e("INFO", "started lib with server " + serverUrl + ", streamname " + streamName);

                // Stream and preview are both rotated by 90 degrees so they match each other.
                streamLib.setStreamRotation(Rotation.ROTATION_90);
                streamLib.setPreviewRotation(Rotation.ROTATION_90);

                streamLib.init();

                // Audio is unmuted on every new library, so a mute from setVolume does not carry
                // over to a recreated instance.
                if (streamLib.isAudioMuted()) {
                    streamLib.unmuteAudio();
                }

                // scrolling to get the center of the preview
                int scrollY = (previewHeight - scrollViewHeight) / 2;
                scrollView.scrollBy(0, scrollY);
                scrollView.setHorizontalScrollBarEnabled(false);
                scrollView.setVerticalScrollBarEnabled(false);

                callbackContext.success();

            } catch (NullPointerException e) {
                callbackContext.error(e.toString());

            } catch (RuntimeException e) {
                callbackContext.error(e.toString());

            } catch (TeldavanException e) {
                Toast.makeText(activity.getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();

                callbackContext.error(e.toString());
            }
        }
    };

    private RunnableBuilder setPreviewPosition = new RunnableBuilder() {
        public void run() {
            try {
                System.out.println("Create View -- UI Thread");

                // container for preview
                surfaceView = new SurfaceView(activity);
                surfaceView.setBackgroundColor(Color.TRANSPARENT);

                surfaceView.setX(offsetX);
                surfaceView.setY(offsetY);

                // When true, the surface is drawn above the window, including the WebView; when
                // false it sits below and the WebView is brought in front further down.
                surfaceView.setZOrderOnTop(overlayed);

                FrameLayout.LayoutParams vdoParams = new FrameLayout.LayoutParams(previewWidth, previewHeight, Gravity.NO_GRAVITY);

                surfaceHolder = surfaceView.getHolder();

                View view = webView.getView();
                ViewParent viewParent = view.getParent();

                System.out.println("View class: " + view.getClass() + " Parent: " + viewParent.getClass() + " Url: " + webView.getUrl());

                ViewParent viewGrandParent = viewParent.getParent();
                System.out.println("GrandParent class: " + viewGrandParent.getClass());

                // The casts require the WebView's parent to be a FrameLayout and its grandparent a
                // LinearLayout; any other layout throws ClassCastException, which the catch below
                // reports as an error.
                FrameLayout parent = (FrameLayout) webView.getView().getParent();
                LinearLayout grandParent = (LinearLayout) parent.getParent();

                // parent transparent, grandparent white
                parent.setBackgroundColor(Color.TRANSPARENT);
                grandParent.setBackgroundColor(Color.WHITE);

                webView.getView().setBackgroundColor(Color.TRANSPARENT);

                // The scroll view gets the visible height from JavaScript, while its content uses
                // vdoParams with the full previewHeight.
                FrameLayout.LayoutParams dpParams = new FrameLayout.LayoutParams(previewWidth, scrollViewHeight, Gravity.NO_GRAVITY);
                // The preview of an earlier call is removed, so only one stays in the layout.
                parent.removeView(scrollView);
                scrollView = new ScrollView(activity);

                scrollView.setVerticalScrollBarEnabled(true);
                scrollView.setHorizontalScrollBarEnabled(true);

                LinearLayout mLayout = new LinearLayout(activity);
                mLayout.setLayoutParams(vdoParams);

                mLayout.addView(surfaceView, vdoParams);
                scrollView.addView(mLayout, vdoParams);

                // The scroll view clips the surface to scrollViewHeight, while the surface inside
                // keeps previewHeight.
                parent.addView(scrollView, dpParams);

                Log.d("JO", "JO - Height sV: " + scrollView.getLayoutParams().height);
                Log.d("JO", "JO - Height LL: " + mLayout.getLayoutParams().height);
                Log.d("JO", "JO - Height surfaceView: " + surfaceView.getLayoutParams().height);

                // Without the overlay, the WebView is moved to the front so page content draws
                // over the preview.
                if (!overlayed) {
                    parent.bringChildToFront(view);
                }
                callbackContext.success();

            } catch (Exception e) {
                callbackContext.error("setPreviewPosition failed: " + e.getMessage());
            }
        }
    };

    /**
     * A plain Runnable, not a RunnableBuilder, because execute waits on this very instance and
     * reads the outcome from streamingError instead of a stored callback.
     */
    private Runnable startStream = new Runnable() {
        public void run() {
            try {
                // Initialization is repeated only if the library is not yet INITIALIZED, for
                // example after a stop; a null streamLib throws and is caught below as a failure.
                if (!streamLib.hasState(teldaVan.EncoderState.INITIALIZED))
                    streamLib.init();

                streamLib.start();

            } catch (TeldavanException e) {
                Logging.log(Logging.LogLevel.ERROR, getClass().getName(), e.getMessage());
                Logging.log(Logging.LogLevel.ERROR, getClass().getName(), Log.getStackTraceString(e));
                streamingError = true;
            } catch (Exception e) {
                Logging.log(Logging.LogLevel.ERROR, getClass().getName(), e.getMessage());
                Logging.log(Logging.LogLevel.ERROR, getClass().getName(), Log.getStackTraceString(e));
                streamingError = true;
            } finally {
                synchronized (this) {
                    this.notify();
                }
            }
        }
    };

    private RunnableBuilder destroy = new RunnableBuilder() {
        public void run() {
            Logging.log(Logging.LogLevel.INFO, getClass().getName(), "destroy");

            try {
                // Releasing and nulling streamLib means stream actions called before the next
                // startPreview have no library to use.
                if (streamLib != null) {
                    streamLib.release();
                    streamLib = null;
                }
                View view = webView.getView();
                ViewParent viewParent = view.getParent();

                System.out.println("View class: " + view.getClass() + " Parent: " + viewParent.getClass() + " Url: " + webView.getUrl());

                // Same FrameLayout parent that setPreviewPosition added the scroll view to.
                FrameLayout parent = (FrameLayout) viewParent;
                parent.removeView(scrollView);
                // Clearing the views means startPreview fails until setPreviewPosition builds them
                // again.
                scrollView = null;
                surfaceView = null;

                callbackContext.success();
            } catch (Exception e) {
                callbackContext.error("Destroy failed: " + e.getMessage());
            }
        }
    };

    /**
     * Calls rotateCamera on the library, which needs streamLib from startPreview; library errors
     * are logged and returned as the error message.
     */
    public Boolean useFrontCamera(CallbackContext callbackContext) {
        try {
            streamLib.rotateCamera();

            callbackContext.success();
            return true;
        } catch (TeldavanException e) {
            Logging.log(Logging.LogLevel.ERROR, getClass().getName(), e.getMessage());
            Logging.log(Logging.LogLevel.ERROR, getClass().getName(), Log.getStackTraceString(e));
            callbackContext.error(e.getMessage());
            return false;
        }
    }

    /**
     * Volume is treated as on or off: 0 mutes and every other value, negatives included, unmutes.
     */
    public Boolean setVolume(CallbackContext callbackContext, int volumeLevel) {
        if (volumeLevel == 0) {
            streamLib.muteAudio();
        } else {
            streamLib.unmuteAudio();
        }

        // Success is decided by reading the mute state back from the library rather than trusting
        // the call; the method returns true even when the error is sent.
        if ((volumeLevel == 0 && streamLib.isAudioMuted())
            || (volumeLevel != 0 && streamLib.isAudioMuted() == false)) {
            callbackContext.success();
        } else {
            callbackContext.error("setVolume fail");
        }

        return true;
    }

    /**
     * Any exception from stop, including a missing library, is turned into an error reply instead
     * of escaping execute.
     */
    public void stopStream(CallbackContext callbackContext) {
        System.out.println("Stop Stream");
        try {
            streamLib.stop();

            // stop returning is not treated as enough; the library must report the STOPPED state
            // for success.
            if (streamLib.hasState(teldaVan.EncoderState.STOPPED)) {
                callbackContext.success();
            } else {
                callbackContext.error("stopStream error: not stopped");
            }
        } catch (Exception e) {
            callbackContext.error("stopStream fail: " + e.getMessage());
        }
    }

    /**
     * The result comes later through the callback, success with the file path or a plain error,
     * while execute already returns true.
     */
    public Boolean takeSnapshot(CallbackContext callbackContext) {
        SnapshotCallback snapshotCallback = new SnapshotCallback() {
            @Override
            public void onSuccess(String path) {
                System.out.println(path);
                callbackContext.success(path);
            }

            @Override
            public void onFailure() {
                callbackContext.error("take snapshot failed");
            }
        };

        streamLib.takeSnapshot(snapshotCallback);

        return true;
    }


    /**
     * Runs on the UI thread for each library event passed in by the event listener.
     */
    private class NotificationRunable implements Runnable {
        private TeldavanEvent m_event;

        public NotificationRunable(TeldavanEvent event) {
            m_event = event;
        }

        public void run() {
            // Events whose type is 2 are skipped; every other event's description is logged at
            // INFO level.
            if (m_event.GetType() != 2) {
                Logging.log(Logging.LogLevel.INFO, getClass().getName(), m_event.GetDescription());
            }
        }
    }
}
