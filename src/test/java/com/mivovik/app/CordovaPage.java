/*
 * Drives Cordova's JavaScript bridge from a test the way a page would. The constructor starts the
 * activity, reaches the bridge by reflection and obtains its secret. exec then sends one action
 * and polls the bridge until the answer carrying its callback id appears, and take parses the
 * queued message text. Messages for other callbacks stay in pending for later calls, so one
 * instance keeps state across exec calls.
 */
package com.mivovik.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Plays the page's part: starts MainActivity under Robolectric and sends actions to the plug-in
 * through Cordova's bridge, as the page's cordova.exec does, from a thread of its own while the
 * main looper runs; answers are read as the page receives them.
 */
public class CordovaPage {
    public static final String SERVICE = "teldaVanPlugin";

    /** An answer as the page receives it. */
    public static class Answer {
        public final boolean success;
        public final String text;

        Answer(boolean success, String text) {
            this.success = success;
            this.text = text;
        }

        @Override
        public String toString() {
            return (success ? "success" : "error") + ": " + text;
        }
    }

    public final MainActivity activity;
    public final CordovaWebView appView;
    private final CordovaBridge bridge;
    private final String origin;
    private final String secret;
    private int callbackId = 0;
    private String pending = "";

    public CordovaPage() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // appView and bridge are private fields, so reflection reads them; a renamed field makes
        // the constructor throw NoSuchFieldException.
        appView = (CordovaWebView) field(CordovaActivity.class, "appView").get(activity);
        bridge = (CordovaBridge) field(SystemWebViewEngine.class, "bridge").get(appView.getEngine());
        origin = appView.getUrl();
        // The gap_init prompt returns the bridge secret that every later gap and gap_poll prompt
        // must carry.
        secret = bridge.promptOnJsPrompt(origin, "", "gap_init:0");
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Runs the prompt on a thread of its own while the main looper runs, as the page's bridge. */
    private String prompt(String message, String defaultValue) throws InterruptedException {
        AtomicReference<String> result = new AtomicReference<>();
        Thread thread = new Thread(() -> result.set(bridge.promptOnJsPrompt(origin, message, defaultValue)));
        thread.start();
        // Idling the main looper between 1 ms joins runs any work the prompt posts to the main
        // thread, so a prompt that waits on that work can finish; the last idle runs anything
        // posted as the thread ended.
        while (thread.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            thread.join(1);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return result.get();
    }

    /** Sends the action with its JSON arguments and waits for its answer. */
    public Answer exec(String action, String argsJson) throws InterruptedException {
        // The first call uses id "teldaVanPlugin1" and the next "teldaVanPlugin2", so answers can
        // be told apart.
        String id = SERVICE + (++callbackId);
        String messages = prompt(argsJson,
                "gap:[" + secret + ",\"" + SERVICE + "\",\"" + action + "\",\"" + id + "\"]");
        // At most 100 polls are made; a null reply adds nothing, and an action that never answers
        // ends in an AssertionError.
        for (int tries = 0; tries < 100; tries++) {
            pending += messages == null ? "" : messages;
            Answer answer = take(id);
            if (answer != null) {
                return answer;
            }
            messages = prompt("1", "gap_poll:" + secret);
        }
        throw new AssertionError("no answer to " + action);
    }

    /**
     * Takes the answer for id out of the queued messages, which come as "<length> <message>" with
     * a message "S01 <id> s<text>": success or failure, keep-callback, status, id and payload.
     */
    private Answer take(String id) {
        String rest = pending;
        StringBuilder kept = new StringBuilder();
        Answer answer = null;
        while (!rest.isEmpty()) {
            int space = rest.indexOf(' ');
            // The length counts the characters of the message after the space; text not in this
            // form throws here.
            int length = Integer.parseInt(rest.substring(0, space));
            String message = rest.substring(space + 1, space + 1 + length);
            rest = rest.substring(space + 1 + length);
            String[] parts = message.split(" ", 3);
            if (answer == null && parts.length > 1 && parts[1].equals(id)) {
                String payload = parts.length > 2 ? parts[2] : "";
                // For example, the record "23 S01 teldaVanPlugin1 sOK" gives a success with text
                // "OK", while a payload without a leading s is kept whole. Only the first match is
                // taken, and the others are queued again in order.
                answer = new Answer(message.charAt(0) == 'S', payload.startsWith("s") ? payload.substring(1) : payload);
            } else {
                kept.append(length).append(' ').append(message);
            }
        }
        pending = kept.toString();
        return answer;
    }
}
