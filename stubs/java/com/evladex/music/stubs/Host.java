package com.evladex.music.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.evladex.music.BackgroundAudioService;
import com.evladex.music.MainActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the Android device around the app, under Robolectric (which neither creates started
 * services nor lets time pass by itself). It gives Capacitor a WebView package, gives each media
 * source a MediaInfo, launches MainActivity, creates BackgroundAudioService and delivers to it each
 * intent the app starts it with, presses the notification's buttons and Back, and lets the clock run.
 */
public final class Host {
    /** What the stand-in media decoder reports for every source. */
    public static final int MEDIA_DURATION_MS = 200000;

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView webView;
    private final Object audioBridge;
    private ServiceController<BackgroundAudioService> service;
    private final List<Intent> delivered = new ArrayList<>();
    private int startId;

    private Host(ActivityController<MainActivity> controller) throws Exception {
        this.controller = controller;
        this.activity = controller.get();
        this.webView = activity.getBridge().getWebView();
        this.audioBridge = shadowOf(webView).getJavascriptInterface("AndroidAudioBridge");
    }

    /** Launches MainActivity as Android does; the services it starts are created at the next settle(). */
    public static Host launch() throws Exception {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));
        StubServer.start();
        BackgroundAudioService.sInstance = null; // each launch stands for a new process of the app
        return new Host(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** Calls a method of the AndroidAudioBridge object as the page's script would, then lets the work finish. */
    public Object call(String name, Object... args) throws Exception {
        for (Method method : audioBridge.getClass().getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) values[i] = convert(args[i], types[i]);
            method.setAccessible(true);
            Object result = method.invoke(audioBridge, values);
            settle();
            return result;
        }
        throw new IllegalArgumentException("AndroidAudioBridge has no " + name + " taking " + args.length + " arguments");
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null || value == JSONObject.NULL) return null;
        if (type == String.class) return value.toString();
        if (!(value instanceof Number)) return value;
        Number number = (Number) value;
        if (type == long.class) return number.longValue();
        if (type == int.class) return number.intValue();
        if (type == float.class) return number.floatValue();
        return value;
    }

    /** Sends the intent held by the posted notification's button of that title. */
    public void tap(String title) throws Exception {
        Notification posted = notification();
        if (posted == null) throw new IllegalStateException("no notification is posted");
        for (Notification.Action action : posted.actions) {
            if (action.title.toString().equals(title)) {
                action.actionIntent.send();
                settle();
                return;
            }
        }
        throw new IllegalArgumentException("the notification has no button " + title);
    }

    /** Lets the clock run. */
    public void waitFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    /** Presses Back; when the app asks the page whether an overlay was open, answers with the given word. */
    public void back(String answer) {
        activity.onBackPressed();
        ValueCallback<String> callback = recorder().takePendingCallback();
        if (callback != null) callback.onReceiveValue(JSONObject.quote(answer));
        settle();
    }

    public RecordingShadowWebView recorder() {
        return Shadow.extract(webView);
    }

    /** The service's notification as NotificationManager holds it, else the last foreground one. */
    public Notification notification() {
        Notification posted = shadowOf(activity.getSystemService(NotificationManager.class))
                .getNotification(BackgroundAudioService.NOTIFICATION_ID);
        if (posted == null && service != null) posted = shadowOf(service.get()).getLastForegroundNotification();
        return posted;
    }

    /** The titles of the notification's buttons, in order. */
    public static List<String> buttons(Notification notification) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions) titles.add(action.title.toString());
        return titles;
    }

    public static String describe(Notification notification) {
        Bitmap icon = notification.getLargeIcon() != null ? notification.getLargeIcon().getBitmap() : null;
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " " + buttons(notification)
                + (icon != null ? " large icon " + icon.getWidth() + "x" + icon.getHeight() : "");
    }

    /** What the app last set on its media session, or null while no service runs. */
    public static RecordingShadowMediaSession session() {
        BackgroundAudioService running = BackgroundAudioService.sInstance;
        MediaSession session = running != null ? field(running, "mediaSession") : null;
        return session != null ? Shadow.extract(session) : null;
    }

    /** The session as a controller shows it; call it once the app has set metadata. */
    public static String describe(RecordingShadowMediaSession session) {
        MediaMetadata metadata = session.getMetadata();
        PlaybackState state = session.getPlaybackState();
        Bitmap art = metadata.getBitmap(MediaMetadata.METADATA_KEY_ART);
        return metadata.getString(MediaMetadata.METADATA_KEY_TITLE) + " / " + metadata.getString(MediaMetadata.METADATA_KEY_ARTIST)
                + ", " + metadata.getLong(MediaMetadata.METADATA_KEY_DURATION) + " ms"
                + (art != null ? ", art " + art.getWidth() + "x" + art.getHeight() : "")
                + (state == null ? "" : ", " + (state.getState() == PlaybackState.STATE_PLAYING ? "playing" : "paused")
                + " at " + state.getPosition() + " ms, speed " + state.getPlaybackSpeed());
    }

    /** Runs the main looper, the app's executors and the service starts until all the work they hand on is done. */
    public void settle() {
        for (int pass = 0; pass < 4; pass++) {
            ThreadPoolExecutor bridgeExecutor = field(activity, "audioBridgeExecutor");
            while (bridgeExecutor.getCompletedTaskCount() < bridgeExecutor.getTaskCount()) idleBriefly();
            deliverStartedServices();
            BackgroundAudioService running = BackgroundAudioService.sInstance;
            ExecutorService artworkExecutor = running != null ? field(running, "artworkExecutor") : null;
            if (artworkExecutor != null && !artworkExecutor.isShutdown()) {
                Future<?> drained = artworkExecutor.submit(() -> { });
                while (!drained.isDone()) idleBriefly();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void idleBriefly() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(BackgroundAudioService.class, intent).create();
            delivered.add(intent);
            service.get().onStartCommand(intent, 0, ++startId);
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }

    /** Every intent delivered to the service, in order. */
    public List<Intent> deliveredIntents() {
        return delivered;
    }

    public BackgroundAudioService service() {
        return service != null ? service.get() : null;
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
