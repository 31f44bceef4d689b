package com.evladex.music.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.widget.Toast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (run by stubs/start): launches MainActivity under Robolectric, the stand-in for Android,
 * with Host doing the device's part, then plays the page's part, one step a line of the file named
 * by the start.steps property: a call on AndroidAudioBridge written as the page's script would make
 * it, arguments as JSON literals, or `tap TITLE`, `wait MS`, `back [ANSWER]`. After each step it
 * prints what came back and what the app did.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private int toastsSeen;
    private boolean movedToBack;
    private final Set<String> cached = new HashSet<>();

    @Test
    public void run() throws Exception {
        Host host = Host.launch();
        host.settle();
        System.out.println("> MainActivity launched");
        report(host);
        for (String step : Files.readAllLines(Paths.get(System.getProperty("start.steps")))) {
            step = step.trim();
            if (step.isEmpty()) continue;
            System.out.println("> " + step);
            if (step.startsWith("tap ")) {
                host.tap(step.substring(4).trim());
            } else if (step.startsWith("wait ")) {
                host.waitFor(Long.parseLong(step.substring(5).trim()));
            } else if (step.equals("back") || step.startsWith("back ")) {
                host.back(step.equals("back") ? "none" : step.substring(5).trim());
            } else {
                int open = step.indexOf('(');
                if (open < 0 || !step.endsWith(")")) throw new IllegalArgumentException("not a step: " + step);
                JSONArray args = new JSONArray("[" + step.substring(open + 1, step.lastIndexOf(')')) + "]");
                Object[] values = new Object[args.length()];
                for (int i = 0; i < values.length; i++) values[i] = args.get(i);
                System.out.println("  returned: " + host.call(step.substring(0, open).trim(), values));
            }
            report(host);
        }
    }

    private void report(Host host) {
        for (String script : host.recorder().takeEvaluatedScripts()) System.out.println("  script: " + script);
        Notification notification = host.notification();
        if (notification != null) System.out.println("  notification: " + Host.describe(notification));
        RecordingShadowMediaSession session = Host.session();
        if (session != null && session.getMetadata() != null) System.out.println("  session: " + Host.describe(session));
        List<Toast> toasts = shadowOf(host.activity.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            ShadowToast toast = Shadow.extract(toasts.get(toastsSeen));
            System.out.println("  toast: " + Host.field(toast, "text"));
        }
        File[] cacheFiles = new File(host.activity.getCacheDir(), "audio_cache").listFiles();
        for (File file : cacheFiles != null ? cacheFiles : new File[0]) {
            if (cached.add(file.getName())) System.out.println("  cached: " + file + " (" + file.length() + " bytes)");
        }
        Intent started;
        while ((started = shadowOf(host.activity.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("  activity started: " + started.getAction() + " " + started.getData()
                    + (started.getPackage() != null ? " package " + started.getPackage() : ""));
        }
        if (shadowOf(host.activity).isTaskMovedToBack() && !movedToBack) {
            movedToBack = true;
            System.out.println("  task moved to the back");
        }
    }
}
