package com.evladex.music.stubs;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the page's side of the WebView under Robolectric: keeps every script the app
 * evaluates, in order (Robolectric's own shadow keeps only the last), so the host can show them,
 * whether the page is paused, and whether remote debugging of its contents is on.
 */
@Implements(WebView.class)
public class RecordingShadowWebView extends ShadowWebView {
    private final List<String> evaluated = new ArrayList<>();
    private ValueCallback<String> pendingCallback;
    private boolean paused;
    private boolean timersPaused;
    private static boolean contentsDebuggingEnabled;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        contentsDebuggingEnabled = enabled;
    }

    /** Whether the last call let the WebView's contents be inspected remotely. */
    public static boolean isWebContentsDebuggingEnabled() {
        return contentsDebuggingEnabled;
    }

    @Implementation
    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Implementation
    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Implementation
    protected void pauseTimers() {
        timersPaused = true;
    }

    @Implementation
    protected void resumeTimers() {
        timersPaused = false;
    }

    /** Whether the page and its timers run, as the last onPause / onResume and pauseTimers / resumeTimers left them. */
    public boolean isRunning() {
        return !paused && !timersPaused;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        synchronized (evaluated) {
            evaluated.add(script);
            if (callback != null) pendingCallback = callback;
        }
    }

    /** The callback of the last script that asked for the page's answer, if it has none yet. */
    public ValueCallback<String> takePendingCallback() {
        synchronized (evaluated) {
            ValueCallback<String> callback = pendingCallback;
            pendingCallback = null;
            return callback;
        }
    }

    /** The scripts evaluated since the last call. */
    public List<String> takeEvaluatedScripts() {
        synchronized (evaluated) {
            List<String> taken = new ArrayList<>(evaluated);
            evaluated.clear();
            return taken;
        }
    }
}
