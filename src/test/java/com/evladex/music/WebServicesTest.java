/*
 * Checks the app's network work against StubServer, which Host.launch starts. It covers search,
 * suggestions and related tracks, both as direct bridge returns and as async results delivered by
 * evaluating a window callback with the request id. It also covers artwork scaling, the audio
 * cache with read-ahead of the next queued track, and title and author cleaning. Async results are
 * read from the last script the WebView recorder took.
 */
package com.evladex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.MediaPlayer;

import com.evladex.music.stubs.Host;
import com.evladex.music.stubs.StubServer;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class WebServicesTest {
    private Host host;

    @Before
    public void launch() throws Exception {
        host = Host.launch();
        host.settle();
    }

    /**
     * The switch is set through a static method, so it is restored after every test.
     */
    @After
    public void bringSearchBack() {
        StubServer.setInnerTubeSearchDown(false);
    }

    private String lastScript() {
        // The recorder returns the scripts since its last take, and the last one is the callback
        // the async call evaluated.
        List<String> scripts = host.recorder().takeEvaluatedScripts();
        return scripts.get(scripts.size() - 1);
    }

    @Test
    public void searchGivesCleanedTracksFromInnerTubeAndFromTheResultsPage() throws Exception {
        // InnerTube gives two tracks with cleaned titles and authors and ids prefixed ymusic-.
        // With InnerTube down, the results-page path must yield the identical JSON string.
        String innerTube = (String) host.call("searchYouTube", "chill cove", 10);
        JSONArray tracks = new JSONArray(innerTube);
        assertEquals(2, tracks.length());
        assertEquals("Midnight Lofi Beats", tracks.getJSONObject(0).getString("title"));
        assertEquals("Rainy Window Lofi", tracks.getJSONObject(1).getString("title"));
        assertEquals("Chill Cove", tracks.getJSONObject(1).getString("author"));
        assertEquals("ymusic-Lf1gH3iJ4kL", tracks.getJSONObject(1).getString("id"));

        StubServer.setInnerTubeSearchDown(true);
        assertEquals(innerTube, host.call("searchYouTube", "chill cove", 10));
    }

    @Test
    public void searchReadsAllThreeItemShapesAndKeepsTheLimit() throws Exception {
        // The third track comes from the third item shape. A limit of 2 cuts the list, and a blank
        // query or one with no matches gives an empty array.
        JSONArray tracks = new JSONArray((String) host.call("searchYouTube", "lofi", 10));
        assertEquals(3, tracks.length());
        assertEquals("Lofi Study Session", tracks.getJSONObject(2).getString("title"));
        assertEquals(2, new JSONArray((String) host.call("searchYouTube", "lofi", 2)).length());
        assertEquals("[]", host.call("searchYouTube", "  ", 5));
        assertEquals("[]", host.call("searchYouTube", "no such words", 5));
    }

    @Test
    public void searchAsyncAnswersTheRequestId() throws Exception {
        // Arguments are query, limit and request id; the id 7 comes back as the first argument of
        // window.__onSearchResult.
        host.call("searchYouTubeAsync", "jazz", 5, 7);
        String script = lastScript();
        assertTrue(script, script.startsWith("if (window.__onSearchResult) { window.__onSearchResult(7, [{"));
        assertTrue(script, script.contains("\"title\":\"Late Jazz Walk\""));
    }

    @Test
    public void suggestionsStartWithTheQuery() throws Exception {
        // Suggestions keep their raw text, unlike search titles, and are the ones starting with
        // the query; an empty query gives an empty array.
        assertEquals("[\"Nova Lane VEVO\",\"Neon Hearts | Official Music Video\"]", host.call("getYouTubeSuggestions", "n"));
        assertEquals("[]", host.call("getYouTubeSuggestions", ""));
        host.call("getSuggestionsAsync", "camp", 3);
        assertEquals("if (window.__onSuggestionsResult) { window.__onSuggestionsResult(3, [\"Campfire Song - Official Visualizer\"]); }",
                lastScript());
    }

    @Test
    public void relatedTracksLeaveOutTheGivenOne() throws Exception {
        // Both the ymusic- form and the bare id are accepted. Results carry the bare id in
        // youtubeId and the prefixed one in id, and never the given id.
        JSONArray related = new JSONArray((String) host.call("getYouTubeRelated", "ymusic-Pp5eF1gH2iJ", 4));
        assertEquals(4, related.length());
        assertEquals("Pp6kL3mN4oP", related.getJSONObject(0).getString("youtubeId"));
        assertEquals("Nova Lane", related.getJSONObject(0).getString("author"));
        assertEquals("Lf1gH3iJ4kL", related.getJSONObject(2).getString("youtubeId"));
        assertTrue(!related.toString().contains("Pp5eF1gH2iJ"));

        host.call("getRelatedTracksAsync", "Pp5eF1gH2iJ", 2, 11);
        String script = lastScript();
        assertTrue(script, script.startsWith("if (window.__onRelatedResult) { window.__onRelatedResult(11, [{\"id\":\"ymusic-Pp6kL3mN4oP\""));
        assertTrue(script, !script.contains("\"youtubeId\":\"Pp5eF1gH2iJ\""));
    }

    @Test
    public void artworkIsScaledForTheSessionAndNotificationAndFallsBackToHqDefault() throws Exception {
        // Session art is scaled to 384 wide and the notification icon to 48 wide, keeping the
        // ratio: a 16:9 hq720 image gives 384x216 and 48x27.
        host.call("playTrack", "Song", "Artist", "https://i.ytimg.com/vi/Lf0aB1cD2eF/hq720.jpg", "file:///sdcard/Music/a.m4a", 200000);
        assertSize(384, 216, Host.session().getMetadata().getBitmap(MediaMetadata.METADATA_KEY_ART));
        assertSize(48, 27, host.notification().getLargeIcon().getBitmap());

        // This id's hq720 image is not used; the hqdefault image that falls back in is 4:3, so it
        // gives 384x288 and 48x36.
        host.call("playTrack", "Other", "Artist", "https://i.ytimg.com/vi/Lf1gH3iJ4kL/hq720.jpg", "file:///sdcard/Music/b.m4a", 200000);
        assertSize(384, 288, Host.session().getMetadata().getBitmap(MediaMetadata.METADATA_KEY_ART));
        assertSize(48, 36, host.notification().getLargeIcon().getBitmap());

        // With no artwork URL the session still gets a 96x96 image.
        host.call("playTrack", "Third", "Artist", "", "file:///sdcard/Music/c.m4a", 200000);
        assertSize(96, 96, Host.session().getMetadata().getBitmap(MediaMetadata.METADATA_KEY_ART));
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    @Test
    public void streamedTracksAreCachedTheNextIsFetchedAheadAndLaterPlaysUseTheCache() throws Exception {
        // The second entry is an /api/stream path, so read-ahead has to fetch relative paths as
        // well as full URLs.
        host.call("setQueue", "[{\"title\":\"Midnight Lofi Beats\",\"audioSrc\":\"https://media.example/x/Lf0aB1cD2eF.m4a\"},"
                + "{\"title\":\"Blue Note Evening\",\"audioSrc\":\"/api/stream/Jz3sT7uV8wX\"}]");
        host.call("playTrack", "Midnight Lofi Beats", "Chill Cove", "", "https://media-cdn.example/public/media/Lf0aB1cD2eF.m4a", 0);
        File cache = new File(host.activity.getCacheDir(), "audio_cache");
        // Playing caches the current track under audio_cache as id.m4a, 65536 bytes, and fetches
        // the next queued track ahead.
        assertEquals(65536, new File(cache, "Lf0aB1cD2eF.m4a").length());
        File ahead = new File(cache, "Jz3sT7uV8wX.m4a");
        assertEquals(65536, ahead.length());

        host.call("playTrack", "Blue Note Evening", "Harbor Jazz Trio", "", "/api/stream/Jz3sT7uV8wX", 0);
        MediaPlayer player = Host.field(host.service(), "mediaPlayer");
        // The player's data source is the cached file's path, not the stream URL.
        assertEquals(DataSource.toDataSource(ahead.getAbsolutePath()), shadowOf(player).getDataSource());

        host.call("playTrack", "Missing", "Nobody", "", "https://media-cdn.example/public/media/Zz0000000zZ.m4a", 0);
        // The Missing track leaves no file in the cache.
        assertTrue(!new File(cache, "Zz0000000zZ.m4a").exists());
    }

    @Test
    public void titlesAndAuthorsLoseTheirNoise() {
        assertEquals("Midnight Lofi Beats", MainActivity.cleanMusicTitleJava("Midnight Lofi Beats (Official Video)"));
        assertEquals("Rainy Window Lofi", MainActivity.cleanMusicTitleJava("Rainy Window Lofi [4K] #lofi"));
        assertEquals("Lofi Study Session", MainActivity.cleanMusicTitleJava("Lofi Study Session | Sony Music"));
        assertEquals("Neon Hearts", MainActivity.cleanMusicTitleJava("Neon Hearts | Official Music Video"));
        assertEquals("Campfire Song", MainActivity.cleanMusicTitleJava("Campfire Song - Official Visualizer"));
        assertEquals("Late Jazz Walk", MainActivity.cleanMusicTitleJava("Late Jazz Walk [HD] #jazz"));
        assertEquals("Thunder Road Anthem", MainActivity.cleanMusicTitleJava("Thunder Road Anthem (Remastered 2020)"));
        assertEquals("#1 (Official Video)", MainActivity.cleanMusicTitleJava("#1 (Official Video)"));
        assertEquals("Song", MainActivity.cleanMusicTitleJava(""));
        assertEquals("Chill Cove", MainActivity.cleanMusicAuthorJava("Chill Cove - Topic"));
        assertEquals("Nova Lane", MainActivity.cleanMusicAuthorJava("Nova Lane VEVO"));
        assertEquals("Piano Hall", MainActivity.cleanMusicAuthorJava("Piano Hall  Official"));
        assertEquals("YouTube Music", MainActivity.cleanMusicAuthorJava(null));
    }
}
