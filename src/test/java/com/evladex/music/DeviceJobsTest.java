/*
 * Drives the app's device-side jobs through Host: saving tracks to Downloads, opening external
 * links, the Back key, the service lifecycle when the task goes away, and keeping the WebView
 * running while the activity is hidden. Each test launches a fresh Host and settles it, so
 * BackgroundAudioService already exists before the first bridge call. Results are read from
 * Robolectric shadows of the content resolver, DownloadManager, toasts, started activities and the
 * service.
 */
package com.evladex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;

import com.evladex.music.stubs.Host;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private Host host;

    @Before
    public void launch() throws Exception {
        host = Host.launch();
        host.settle();
    }

    @Test
    public void downloadsComeFromTheCacheDownloadManagerOrTheBundledFallback() throws Exception {
        // Plays the same id, Lf0aB1cD2eF, that the /api/stream path below names, which is the case
        // the test's name calls the cache.
        host.call("playTrack", "Midnight Lofi Beats", "Chill Cove", "", "https://media-cdn.example/public/media/Lf0aB1cD2eF.m4a", 0);
        ShadowContentResolver resolver = shadowOf(host.activity.getContentResolver());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Captures what is written to the Downloads row with id 1, the URI the first MediaStore
        // insert is expected to get; the 65536 bytes checked below land here.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), saved);
        assertEquals(true, host.call("downloadTrackToDevice", "/api/stream/Lf0aB1cD2eF", "lofi.m4a", "Midnight Lofi Beats", "Chill Cove"));
        assertEquals("Saved to Downloads: Midnight Lofi Beats", ShadowToast.getTextOfLatestToast());
        assertEquals(65536, saved.size());
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("lofi.m4a", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(Environment.DIRECTORY_DOWNLOADS, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("Chill Cove", values.getAsString(MediaStore.Audio.AudioColumns.ARTIST));

        // This URL's id was never played, so the job goes to DownloadManager with a different
        // toast. The empty file name is replaced by the title plus the URL's .m4a extension.
        assertEquals(true, host.call("downloadTrackToDevice", "https://media.example/x/Cl8wX7yZ8aB.m4a", "", "Moonlight", ""));
        assertEquals("Downloading: Moonlight", ShadowToast.getTextOfLatestToast());
        DownloadManager manager = host.activity.getSystemService(DownloadManager.class);
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals(Uri.parse("https://media.example/x/Cl8wX7yZ8aB.m4a"), shadowOf(request).getUri());
        assertEquals("Evladex Music", shadowOf(request).getDescription().toString());
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/Moonlight.m4a"));

        // A blank URL is refused with no toast, so the count stays at the two shown by the
        // successful calls above.
        assertEquals(false, host.call("downloadTrackToDevice", " ", "x.m4a", "X", "Y"));
        assertEquals(2, ShadowToast.shownToastCount());
        // A file URL that cannot be read still reports success and the saved toast, the bundled
        // fallback of the test's name.
        assertEquals(true, host.call("downloadTrackToDevice", "file:///nowhere/zz.mp3", "", "Nothing Reachable", ""));
        assertEquals("Saved to Downloads: Nothing Reachable", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksOpenTelegramOrTheBrowser() throws Exception {
        host.call("openExternalUrl", "https://t.me/+AbCdEf123/?ref=site");
        Intent telegram = shadowOf(host.activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, telegram.getAction());
        assertEquals(Uri.parse("tg://join?invite=AbCdEf123"), telegram.getData());
        assertEquals("org.telegram.messenger", telegram.getPackage());

        // Other URLs are trimmed and opened with no package, so any browser may take them; an
        // empty URL starts nothing.
        host.call("openExternalUrl", " https://example.org/page ");
        Intent browser = shadowOf(host.activity.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse("https://example.org/page"), browser.getData());
        assertNull(browser.getPackage());

        host.call("openExternalUrl", "");
        assertNull(shadowOf(host.activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void backClosesAnOverlayFirstAndOtherwiseMovesTheTaskBack() {
        // Host.back answers the page's pending callback with the quoted word; with "handled" the
        // app only runs a script naming nowPlayingOverlay, and the task stays in front.
        host.back("handled");
        assertTrue(host.recorder().takeEvaluatedScripts().get(0).contains("nowPlayingOverlay"));
        assertFalse(shadowOf(host.activity).isTaskMovedToBack());
        host.back("none");
        assertTrue(shadowOf(host.activity).isTaskMovedToBack());
    }

    @Test
    public void removingTheTaskKeepsPlaybackAndDestroyingReleasesEverything() throws Exception {
        // The first onTaskRemoved comes while playing, so the service and playback go on; the
        // second comes after a pause and ends the service.
        host.call("playTrack", "Song", "Artist", "", "file:///sdcard/Music/a.m4a", 0);
        BackgroundAudioService service = host.service();
        service.onTaskRemoved(new Intent());
        host.settle();
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertEquals(true, host.call("isPlaying"));

        // These fields are read before the service is destroyed so their released state can be
        // checked afterwards; the wake lock is held only while playing.
        MediaPlayer player = Host.field(service, "mediaPlayer");
        MediaSession session = Host.field(service, "mediaSession");
        PowerManager.WakeLock wakeLock = Host.field(service, "wakeLock");
        assertTrue(wakeLock.isHeld());
        host.call("pause");
        assertFalse(wakeLock.isHeld());
        host.call("resume");
        assertTrue(wakeLock.isHeld());
        host.call("pause");
        service.onTaskRemoved(new Intent());
        // Needed because Host only destroys the service, and drops its reference, when settle()
        // finds it stopped by itself.
        host.settle();
        assertNull(BackgroundAudioService.sInstance);
        assertNull(host.service());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(session.isActive());
        assertFalse(wakeLock.isHeld());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(host.notification());
    }

    @Test
    public void theWebViewKeepsRunningWhileTheActivityIsHidden() throws Exception {
        // Pausing, stopping and losing focus must not pause the WebView, since the page still has
        // to receive the playing event evaluated after playTrack.
        host.controller.pause();
        assertTrue(host.recorder().isRunning());
        host.controller.stop();
        assertTrue(host.recorder().isRunning());
        host.activity.onWindowFocusChanged(false);
        assertTrue(host.recorder().isRunning());
        host.call("playTrack", "Song", "Artist", "", "file:///sdcard/Music/a.m4a", 0);
        List<String> scripts = host.recorder().takeEvaluatedScripts();
        assertTrue(scripts.get(scripts.size() - 1).contains("onNativeAudioSync('playing'"));
        assertNotNull(host.service());
    }
}
