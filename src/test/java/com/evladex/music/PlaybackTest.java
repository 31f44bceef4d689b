/*
 * Checks playback through the AndroidAudioBridge, the service's start actions, the notification
 * buttons and the MediaSession callbacks. It reads the track JSON, the session's metadata and
 * state, the notification, and the window.onNativeAudioSync events the app evaluates in the
 * WebView. Host.call, tap and send each end with settle(), so the service work they trigger is
 * finished before an assertion runs. waitFor idles the main looper for that many milliseconds.
 * Most tests settle first so the service exists before the first call.
 */
package com.evladex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.net.Uri;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;

import com.evladex.music.stubs.Host;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /** Track B has no source and is dropped, so the queue is A, C, D. */
    private static final String QUEUE = "[{\"title\":\"Track A\",\"author\":\"Artist A\",\"audioSrc\":\"file:///sdcard/Music/a.m4a\",\"durationSec\":200},"
            + "{\"title\":\"Track B\",\"author\":\"Artist B\"},"
            + "{\"title\":\"Track C\",\"artist\":\"Artist C\",\"streamUrl\":\"file:///sdcard/Music/c.m4a\"},"
            + "{\"title\":\"Track D\",\"author\":\"Artist D\",\"audioSrc\":\"file:///sdcard/Music/d.m4a\"}]";

    private Host host;

    @Before
    public void launch() throws Exception {
        host = Host.launch();
    }

    private void play(String title) throws Exception {
        host.call("playTrack", title, "Artist", "", "file:///sdcard/Music/" + title.trim() + ".m4a", 0);
    }

    private JSONObject track() throws Exception {
        return new JSONObject((String) host.call("getCurrentTrackJson"));
    }

    private String title() throws Exception {
        return track().getString("title");
    }

    /** The events the app sent window.onNativeAudioSync since the last call. */
    private List<String> syncEvents() {
        List<String> events = new ArrayList<>();
        for (String script : host.recorder().takeEvaluatedScripts()) {
            // Keeps only sync calls and takes the text between the first two single quotes, which
            // is the event name; the recorder hands over only scripts since its last take, so each
            // call sees only new events.
            if (script.startsWith("if (window.onNativeAudioSync)")) events.add(script.split("'")[1]);
        }
        return events;
    }

    private List<String> buttons() {
        return Host.buttons(host.notification());
    }

    private PlaybackState state() {
        return Host.session().getPlaybackState();
    }

    private void send(String action, long positionMs) {
        host.activity.startService(new Intent(host.activity, BackgroundAudioService.class)
                .setAction(action).putExtra("positionMs", positionMs));
        host.settle();
    }

    private MediaPlayer player() {
        // Read by reflection; it is null while no MediaPlayer exists, as in web-mirrored playback.
        return Host.field(host.service(), "mediaPlayer");
    }

    @Test
    public void playTrackPlaysAndShowsTheTrackEverywhere() throws Exception {
        // Settling first lets the service started at launch exist, so playTrack reaches it
        // directly; the 200000 passed as duration is what the metadata reports.
        host.settle();
        host.call("playTrack", "Song", "Artist", "", "file:///sdcard/Music/a.m4a", 200000);
        assertEquals(List.of("playing"), syncEvents());
        assertEquals(true, host.call("isPlaying"));
        Notification notification = host.notification();
        assertEquals("Song", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Artist", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(List.of("Previous", "Pause", "Next"), buttons());
        MediaMetadata metadata = Host.session().getMetadata();
        assertEquals("Song", metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("Artist", metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals(200000, metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));
        assertEquals(PlaybackState.STATE_PLAYING, state().getState());
    }

    @Test
    public void playTrackWithNoServiceStartsItWithThePlayTrackAction() throws Exception {
        host.call("playTrack", "Song", "Artist", "", "file:///sdcard/Music/a.m4a", 200000);
        // Without a prior settle, the launch's start and this playTrack's start are both delivered
        // in the call's settle; the second one carries the track.
        Intent started = host.deliveredIntents().get(1);
        assertEquals(BackgroundAudioService.ACTION_PLAY_TRACK, started.getAction());
        assertEquals("file:///sdcard/Music/a.m4a", started.getStringExtra("audioSrc"));
        assertEquals(List.of("playing"), syncEvents());
        assertEquals("Song", title());
    }

    @Test
    public void transportFromThePage() throws Exception {
        host.settle();
        host.call("setQueue", QUEUE);
        play("Track A");
        host.waitFor(10000);
        host.call("pause");
        assertEquals(false, host.call("isPlaying"));
        assertEquals(List.of("Previous", "Play", "Next"), buttons());
        host.call("seekTo", 42000);
        assertEquals(42000L, host.call("getCurrentPosition"));
        host.call("setPlaybackSpeed", 1.5);
        host.call("resume");
        // setPlaybackSpeed sends no sync event; the speed is kept on the session state and
        // survives the Next tap.
        assertEquals(List.of("playing", "pause", "seek", "play"), syncEvents());
        assertEquals(true, host.call("isPlaying"));
        assertEquals(1.5f, state().getPlaybackSpeed(), 0f);
        host.tap("Next");
        assertEquals("Track C", title());
        assertEquals(1.5f, state().getPlaybackSpeed(), 0f);
    }

    @Test
    public void aPauseWhileTheTrackLoadsKeepsItPaused() throws Exception {
        host.settle();
        // The second MediaInfo argument is the preparation delay, so the pause lands while the
        // source is still being prepared and must keep it from starting when preparation ends.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Host.MEDIA_DURATION_MS, 1000));
        play("Song");
        host.call("pause");
        host.waitFor(2000);
        assertEquals(false, host.call("isPlaying"));
        host.call("resume");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
    }

    @Test
    public void stateFollowsThePlayer() throws Exception {
        host.settle();
        // The artwork URL given as the third argument comes back unchanged as artworkUrl in the
        // track JSON.
        host.call("playTrack", "Song", "Artist", "https://i.ytimg.com/vi/Lf0aB1cD2eF/hq720.jpg", "file:///sdcard/Music/a.m4a", 0);
        host.waitFor(30000);
        assertEquals(30000L, host.call("getCurrentPosition"));
        assertEquals((long) Host.MEDIA_DURATION_MS, host.call("getDuration"));
        JSONObject track = track();
        assertEquals("Song", track.getString("title"));
        assertEquals("https://i.ytimg.com/vi/Lf0aB1cD2eF/hq720.jpg", track.getString("artworkUrl"));
        assertEquals("file:///sdcard/Music/a.m4a", track.getString("audioSrc"));
        assertEquals(true, track.getBoolean("isPlaying"));
        assertEquals(30000, track.getLong("positionMs"));
    }

    @Test
    public void nextAndPreviousWalkTheQueueAndWrap() throws Exception {
        host.settle();
        host.call("setQueue", QUEUE);
        play("Track A");
        host.tap("Next");
        assertEquals("Track C", title());
        host.tap("Next");
        assertEquals("Track D", title());
        host.tap("Next");
        assertEquals("Track A", title());
        host.call("setQueue", "{\"title\":\"Not a queue\",\"audioSrc\":\"file:///x.m4a\"}");
        host.tap("Previous");
        assertEquals("Track D", title());
        assertEquals("Artist D", track().getString("artist"));
    }

    @Test
    public void queueStartIndexCountsKeptEntriesAndFallsBackToTheFirst() throws Exception {
        host.settle();
        host.call("setQueueWithIndex", QUEUE, 1);
        host.call("resume");
        assertEquals("Track C", title());
        host.call("setQueueWithIndex", QUEUE, 3);
        host.tap("Previous");
        assertEquals("Track D", title());
    }

    @Test
    public void playTrackMatchesAQueuedTitleOrInsertsItFirst() throws Exception {
        host.settle();
        host.call("setQueue", QUEUE);
        play("  track c ");
        host.tap("Next");
        assertEquals("Track D", title());
        play("New Song");
        host.tap("Next");
        assertEquals("Track A", title());
        host.tap("Previous");
        host.tap("Previous");
        assertEquals("Track D", title());
    }

    @Test
    public void webPlaybackIsMirroredWithoutAPlayer() throws Exception {
        host.call("updatePlaybackState", "Web Song", "Web Artist", "", true, 180000, 5000);
        Intent started = host.deliveredIntents().get(1);
        assertEquals(BackgroundAudioService.ACTION_PLAY, started.getAction());
        assertNotNull(host.service());

        host.call("prepareTrack", "Web Song", "Web Artist", "", "https://media.example/web.m4a", 180000);
        host.call("updatePlaybackState", "Web Song", "Web Artist", "", true, 180000, 5000);
        assertNull(player());
        assertEquals(List.of("Previous", "Pause", "Next"), buttons());
        assertEquals("Web Song", Host.session().getMetadata().getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals(PlaybackState.STATE_PLAYING, state().getState());
        assertEquals(5000, state().getPosition());
        host.call("updatePlaybackState", "Web Song", "Web Artist", "", false, 180000, 9000);
        assertEquals(List.of("Previous", "Play", "Next"), buttons());
        assertEquals(false, host.call("isPlaying"));
        assertEquals(9000L, host.call("getCurrentPosition"));
    }

    @Test
    public void serviceActionsAndSessionCallbacks() throws Exception {
        host.settle();
        host.call("setQueue", QUEUE);
        host.activity.startService(new Intent(host.activity, BackgroundAudioService.class)
                .setAction(BackgroundAudioService.ACTION_PLAY_TRACK).putExtra("title", "Track A")
                .putExtra("artist", "Artist A").putExtra("audioSrc", "file:///sdcard/Music/a.m4a"));
        host.settle();
        assertEquals("Track A", title());
        assertEquals(BackgroundAudioService.NOTIFICATION_ID, shadowOf(host.service()).getLastForegroundNotificationId());
        send(BackgroundAudioService.ACTION_NEXT, 0);
        assertEquals("Track C", title());
        send(BackgroundAudioService.ACTION_PREV, 0);
        assertEquals("Track A", title());
        send(BackgroundAudioService.ACTION_PLAY_PAUSE, 0);
        assertEquals(false, host.call("isPlaying"));
        send(BackgroundAudioService.ACTION_PLAY_PAUSE, 0);
        assertEquals(true, host.call("isPlaying"));
        send(BackgroundAudioService.ACTION_PAUSE, 0);
        assertEquals(false, host.call("isPlaying"));
        send(BackgroundAudioService.ACTION_PLAY, 0);
        assertEquals(true, host.call("isPlaying"));
        send(BackgroundAudioService.ACTION_SEEK_TO, 50000);
        assertEquals(50000L, host.call("getCurrentPosition"));

        // The session callback is called directly rather than through an intent, so calls whose
        // effect is checked afterwards are followed by settle(); onPause and onPlay are checked
        // without one.
        MediaSession.Callback callback = Host.session().getCallback();
        callback.onPause();
        assertEquals(false, host.call("isPlaying"));
        callback.onPlay();
        assertEquals(true, host.call("isPlaying"));
        callback.onSeekTo(60000);
        host.settle();
        assertEquals(60000L, host.call("getCurrentPosition"));
        callback.onSkipToNext();
        host.settle();
        assertEquals("Track C", title());
        callback.onSkipToPrevious();
        host.settle();
        assertEquals("Track A", title());
    }

    @Test
    public void aTrackThatEndsPlaysTheNextAndAnErrorStopsPlayback() throws Exception {
        host.settle();
        host.call("setQueue", QUEUE);
        play("Track A");
        host.waitFor(Host.MEDIA_DURATION_MS + 10);
        assertEquals(List.of("playing", "ended", "next", "playing"), syncEvents());
        assertEquals("Track C", title());

        // A completion fired 50000 ms into Track C, far from its end, reports ended but does not
        // advance.
        host.waitFor(50000);
        shadowOf(player()).invokeCompletionListener();
        host.settle();
        assertEquals(List.of("ended"), syncEvents());
        assertEquals("Track C", title());

        // From here each source fails with an I/O error 3000 ms in. After 5000 ms playback has
        // stopped and the session is paused on Track D, and resume starts the player again.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.MEDIA_DURATION_MS, 0);
            info.scheduleErrorAtOffset(3000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return info;
        });
        play("Track D");
        host.waitFor(5000);
        assertEquals(List.of("playing", "error"), syncEvents());
        assertEquals(false, host.call("isPlaying"));
        assertEquals(PlaybackState.STATE_PAUSED, state().getState());
        assertEquals("Track D", title());
        host.call("resume");
        assertEquals(List.of("playing"), syncEvents());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
    }

    @Test
    public void onlyACompletionNearTheEndAdvances() throws Exception {
        host.settle();
        host.call("setQueue", QUEUE);
        DataSource clip = DataSource.toDataSource(host.activity, Uri.parse("file:///sdcard/Music/Clip.m4a"));
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                new ShadowMediaPlayer.MediaInfo(source.equals(clip) ? 2500 : Host.MEDIA_DURATION_MS, 0));
        // {position at completion, clip or not, advances}; a clip is inserted before Track A
        int[][] cases = {{195999, 0, 0}, {196000, 0, 1}, {1499, 1, 0}, {1500, 1, 1}};
        // A 200000 ms track advances from 196000 ms but not from 195999, and the 2500 ms clip
        // advances from 1500 but not from 1499. A completion that does not advance keeps the
        // title; an advancing clip moves to Track A, and an advancing Track A moves to Track C.
        for (int[] c : cases) {
            String title = c[1] == 1 ? "Clip" : "Track A";
            play(title);
            host.waitFor(c[0]);
            shadowOf(player()).invokeCompletionListener();
            host.settle();
            // The position is the assertion message, so a failure names its case.
            assertEquals(c[0] + " ms", c[2] == 0 ? title : c[1] == 1 ? "Track A" : "Track C", title());
        }
    }

    @Test
    public void extractVideoIdReadsItsThreeForms() {
        assertEquals("Lf0aB1cD2eF", BackgroundAudioService.extractVideoId("https://media-cdn.example/public/media/Lf0aB1cD2eF.m4a"));
        assertEquals("Jz3sT7uV8wX", BackgroundAudioService.extractVideoId("https://www.youtube.com/watch?v=Jz3sT7uV8wX&t=1"));
        assertEquals("Pp5eF1gH2iJ", BackgroundAudioService.extractVideoId("/api/stream/Pp5eF1gH2iJ"));
        assertEquals("Cl8wX7yZ8aB", BackgroundAudioService.extractVideoId("https://youtu.be/Cl8wX7yZ8aB"));
        assertEquals("Ac9cD9eF0gH", BackgroundAudioService.extractVideoId("Ac9cD9eF0gH"));
        assertNull(BackgroundAudioService.extractVideoId("file:///sdcard/Music/a.m4a"));
        assertNull(BackgroundAudioService.extractVideoId("Ac9cD9eF0gH0"));
        assertNull(BackgroundAudioService.extractVideoId(""));
        assertTrue(BackgroundAudioService.extractVideoId(null) == null);
    }
}
