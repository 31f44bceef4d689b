/*
 * Plays audio in a foreground Android service that either drives its own MediaPlayer or mirrors
 * the state of a WebView player, and publishes that state to a MediaSession and a media-style
 * notification. Commands come from three places: intents sent by the notification buttons,
 * MediaSession callbacks, and direct calls through the static instance. They all reach the same
 * synchronized methods, which share the current title, artist, position, duration and playlist
 * index. The isWebPlayback flag picks the mode: playTrack clears it and loads audio, while
 * prepareTrackMetadata and updateFromWebPlayback set it and only update what is displayed. Native
 * audio sources are tried in order (bundled asset, disk cache, the given URI, then a CDN URL), and
 * downloads and artwork fetches run on one background executor.
 */
package com.evladex.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackgroundAudioService extends Service {
    /**
     * Channel used by createNotificationChannel and by the notification builder on O and later.
     */
    public static final String CHANNEL_ID = "evladex_playback_channel";
    /**
     * The single id passed to every startForeground and notify call, so each update replaces the
     * same notification.
     */
    public static final int NOTIFICATION_ID = 4040;

    /**
     * onStartCommand handles these actions. PREV, PLAY_PAUSE and NEXT are sent by the notification
     * buttons in buildNotification. SEEK_TO reads a "positionMs" long extra, and PLAY_TRACK reads
     * title, artist, artworkUrl, audioSrc and durationMs extras.
     */
    public static final String ACTION_PLAY_PAUSE = "com.evladex.music.ACTION_PLAY_PAUSE";
    public static final String ACTION_PAUSE = "com.evladex.music.ACTION_PAUSE";
    public static final String ACTION_PLAY = "com.evladex.music.ACTION_PLAY";
    public static final String ACTION_SEEK_TO = "com.evladex.music.ACTION_SEEK_TO";
    public static final String ACTION_PLAY_TRACK = "com.evladex.music.ACTION_PLAY_TRACK";
    public static final String ACTION_NEXT = "com.evladex.music.ACTION_NEXT";
    public static final String ACTION_PREV = "com.evladex.music.ACTION_PREV";

    /**
     * A fixed set of identifiers in the same 11-character form that extractVideoId returns.
     */
    public static final Set<String> VERIFIED_CDN_IDS = new HashSet<>(Arrays.asList(
        "-DsbppjaxZ4", "1XB0odQj_1A", "1XFq4tgqJ5g", "3j7bhOvW6jw", 
        "403FGqa-Uv8", "69-yupf0pAY", "AsdEIaw9Wks", "AUNY8KdWIOg", 
        "BLlTFapgvOo", "BRQ-n5OYUuM", "c27iffuopV8", "cEp7pHLl3nc", 
        "cToCInaGzCw", "DgBqq6D07Gc", "fDiEUxt9l7c", "gPpQNzQP6gE", 
        "GSXcYRIF-q0", "HixNs6ws0qc", "il_1aAQnV_M", "JpSFL_bHtBA", 
        "KJF8t-BWVRM", "KupZ-mEm6QY", "LB5DhtD59fA", "LmIL-Reuo1I", 
        "LVo7lFdwb0M", "MWPocPcL4SA", "ou-litQ9hWQ", "pd7m819-4P8", 
        "PGwXZqviGyg", "PvFIGe06HZ8", "pxCWiYFkvTg", "qE08YrStDNY", 
        "qeVUGnke9ko", "QRu_98X8mPQ", "SVgQv_NFftY", "trfD6z05vLE", 
        "tRScKDcYxlk", "TyMUY2CDrjc", "vT7x3GG2TRA", "WBc5i3b-t2c", 
        "WGixRvyCR00", "WleaYCKUzAw", "xD6N6f-Tm6o", "xDMjh6wDL3g", 
        "XqjgW_o66DU", "XY12IwddNe8", "Y9ozt29tzgs", "z9e_lVCDPes", 
        "ZeaqjybbzzM", "ZvXN0TcZLfQ", "_3GKsIFtEoE", "_GaME4Sx6rM", "_TWW9rZ_H1w"
    ));

    /**
     * Set in onCreate and cleared first thing in onDestroy, so it is null while no service is
     * alive. It is volatile so other threads see the change without locking, and callers of
     * getInstance must null-check the result.
     */
    public static volatile BackgroundAudioService sInstance = null;

    public static BackgroundAudioService getInstance() {
        return sInstance;
    }

    private MediaPlayer mediaPlayer;
    private MediaSession mediaSession;
    private NotificationManager notificationManager;
    private PowerManager.WakeLock wakeLock;
    private ExecutorService artworkExecutor;

    /**
     * notifyUiSync calls this with an event name ("playing", "pause", "play", "seek", "next",
     * "prev", "ended" or "error"). The playing flag, position and duration come from the native
     * getters, so they reflect the live player whenever it is prepared.
     */
    public interface UiSyncListener {
        void onSyncEvent(String eventType, boolean isPlaying, long positionMs, long durationMs, String title, String artist, String artworkUrl);
    }
    /**
     * Static, so it outlives any single service instance. notifyUiSync skips the call while it is
     * null.
     */
    private static UiSyncListener sUiSyncListener = null;

    public static void setUiSyncListener(UiSyncListener listener) {
        sUiSyncListener = listener;
    }

    // Current playback state
    private String currentTitle = "Evladex Music";
    /**
     * These defaults show until a track supplies values. playTrack and prepareTrackMetadata keep
     * the current title and artist when given null or empty ones.
     */
    private String currentArtist = "Continuous Studio Playback";
    /**
     * The URL whose bitmap is currently wanted. loadArtworkAsync compares its own URL against this
     * before storing, so a download that finishes after a track change is dropped.
     */
    private String lastArtworkUrl = null;
    /**
     * The source that resumeAudio rebuilds the player from when the player is neither prepared nor
     * preparing, for example after an error or a completion.
     */
    private String currentAudioSrc = null;
    /**
     * The downscaled artwork bitmap. Both updateMetadata and buildNotification fall back to the
     * launcher icon while it is null.
     */
    private Bitmap cachedArtwork = null;
    /**
     * The intended playing state. In native mode it is set by the player callbacks and the
     * commands; in web mode it mirrors what updateFromWebPlayback last reported.
     */
    private boolean isPlaying = false;
    /**
     * True only between onPrepared and the next reset, completion or error. The native getters
     * consult the player only while it is true.
     */
    private boolean isPrepared = false;
    // isPreparing is true while prepareAsync runs; startWhenPrepared says whether onPrepared then
    // starts the player.
    private boolean isPreparing = false;
    private boolean startWhenPrepared = false;
    /**
     * Fallback values returned by getNativeDuration and getNativePosition while the player is not
     * prepared. Web-mode updates write them too.
     */
    private long durationMs = 0;
    private long positionMs = 0;
    /**
     * Kept so onPrepared can reapply it to each new source. updatePlaybackState reports it as the
     * session rate while playing.
     */
    private float currentSpeed = 1.0f;

    /**
     * One queue entry. The constructor replaces null fields with defaults, so the later
     * equalsIgnoreCase and isEmpty checks see non-null title, artworkUrl and audioSrc.
     */
    public static class TrackItem {
        public String title;
        public String artist;
        public String artworkUrl;
        public String audioSrc;
        public long durationMs;
        
        public TrackItem(String title, String artist, String artworkUrl, String audioSrc, long durationMs) {
            this.title = title != null ? title : "Evladex Music";
            this.artist = artist != null ? artist : "Evladex Studio";
            this.artworkUrl = artworkUrl != null ? artworkUrl : "";
            this.audioSrc = audioSrc != null ? audioSrc : "";
            this.durationMs = durationMs;
        }
    }
    /**
     * The queue that next and previous walk, wrapping at both ends. updatePlaylistFromJson
     * replaces it wholesale; playTrack adds unknown tracks at the front and prepareTrackMetadata
     * adds them at the end.
     */
    private final List<TrackItem> playlist = new ArrayList<>();
    /**
     * An index into playlist. Next and previous keep it in range with modulo,
     * updatePlaylistFromJson with a bounds check, and resumeAudio falls back to 0 when it is out
     * of range.
     */
    private int currentIndex = 0;

    /**
     * Decoded lazily by getDefaultIcon and recycled in onDestroy.
     */
    private Bitmap defaultIcon = null;

    // Tracks if audio is driven by the WebView player instead of the native MediaPlayer
    private volatile boolean isWebPlayback = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Publishes the instance first, so getInstance can return this service before the channel,
        // session and wake lock below exist.
        sInstance = this;
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // A single thread, so artwork fetches and audio cache downloads run one at a time in the
        // order they were submitted.
        artworkExecutor = Executors.newSingleThreadExecutor();
        // The channel must exist before any notification is posted on O and later.
        createNotificationChannel();
        initMediaSession();

        // Partial wake lock to keep audio playing in deep sleep. It is non-reference-counted, and
        // updatePlaybackState holds it only while audio plays.
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            // A partial lock keeps the CPU running with the screen off.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Evladex::PlaybackWakeLock");
            // Not reference-counted, so one release frees it however many times acquire ran.
            wakeLock.setReferenceCounted(false);
        }
    }

    private void initMediaSession() {
        // Every callback below calls the same methods the notification intents use, so headset
        // buttons, lock-screen controls and the notification behave alike.
        mediaSession = new MediaSession(this, "EvladexMusicSession");
        // These flags ask the session to receive media buttons and transport controls.
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                resumeAudio();
            }
            @Override
            public void onPause() {
                pauseAudio();
            }
            @Override
            public void onSkipToNext() {
                playNextTrackNatively();
            }
            @Override
            public void onSkipToPrevious() {
                playPrevTrackNatively();
            }
            @Override
            public void onSeekTo(long pos) {
                seekToAudio(pos);
            }
        });
        
        // The session must be active before controllers and the lock screen show it.
        mediaSession.setActive(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes when the system restarts the sticky service. Then no action runs and
        // no foreground promotion happens.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PREV.equals(action)) {
                playPrevTrackNatively();
            } else if (ACTION_NEXT.equals(action)) {
                playNextTrackNatively();
            } else if (ACTION_PLAY_PAUSE.equals(action)) {
                // Toggles on the isPlaying flag; in web mode that flag is whatever
                // updateFromWebPlayback last reported.
                if (isPlaying) pauseAudio();
                else resumeAudio();
            } else if (ACTION_PLAY.equals(action)) {
                resumeAudio();
            } else if (ACTION_PAUSE.equals(action)) {
                pauseAudio();
            } else if (ACTION_SEEK_TO.equals(action)) {
                // A missing extra seeks to 0.
                long pos = intent.getLongExtra("positionMs", 0L);
                seekToAudio(pos);
            } else if (ACTION_PLAY_TRACK.equals(action)) {
                String t = intent.getStringExtra("title");
                String a = intent.getStringExtra("artist");
                String art = intent.getStringExtra("artworkUrl");
                String src = intent.getStringExtra("audioSrc");
                long dur = intent.getLongExtra("durationMs", 0L);
                // In playTrack, a null title or artist keeps the current one, and a null or empty
                // src updates only the displayed track.
                playTrack(t, a, art, src, dur);
            }
        }

        // Promote to foreground whenever an action arrives; START_STICKY lets the
        // system restart the service if it gets killed.
        if (intent != null && intent.getAction() != null) {
            // Uses the media-playback service type on Q and later. A failure is only logged, and
            // the action above has already run by then.
            try {
                Notification notification = buildNotification();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(NOTIFICATION_ID, notification,
                        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    startForeground(NOTIFICATION_ID, notification);
                }
            } catch (Exception e) {
                Log.w("EvladexAudio", "startForeground in onStartCommand: " + e.getMessage());
            }
        }

        // Asks the system to recreate the service after it is killed, which gives the null-intent
        // case above.
        return START_STICKY;
    }

    /**
     * Runs the steps in this order: switch to native mode, record metadata, sync the playlist
     * index, refresh artwork, session and notification, promote to foreground, and only then start
     * loading audio. It holds the service lock, which loadArtworkAsync also takes before storing
     * artwork.
     */
    public synchronized void playTrack(String title, String artist, String artworkUrl, String audioSrc, long durMs) {
        isWebPlayback = false;
        if (title != null && !title.isEmpty()) currentTitle = title;
        if (artist != null && !artist.isEmpty()) currentArtist = artist;
        if (durMs > 0) durationMs = durMs;
        currentAudioSrc = audioSrc;

        // Sync current playlist index to match title
        boolean matched = false;
        // Matches on the trimmed title, ignoring case, and the first match wins. For example, with
        // playlist ["A", "b"], the title " B " selects index 1. Two entries with the same title
        // always resolve to the earlier one.
        if (title != null && !title.trim().isEmpty()) {
            String cleanT = title.trim();
            for (int i = 0; i < playlist.size(); i++) {
                TrackItem item = playlist.get(i);
                if (cleanT.equalsIgnoreCase(item.title) ||
                    (item.title != null && item.title.equalsIgnoreCase(cleanT))) {
                    currentIndex = i;
                    matched = true;
                    break;
                }
            }
        }
        // If not found in active playlist, insert it at the top so navigation commands work
        if (!matched) {
            // Inserting at index 0 shifts every existing entry one place later. For example, with
            // [X, Y] and an unknown Z, the list becomes [Z, X, Y] with index 0, so next then plays
            // X.
            playlist.add(0, new TrackItem(currentTitle, currentArtist, artworkUrl, currentAudioSrc, durationMs));
            currentIndex = 0;
        }

        // Artwork is reloaded only when the URL changes; the same URL keeps the cached bitmap. An
        // empty URL clears it so the default icon shows.
        if (artworkUrl != null && !artworkUrl.isEmpty()) {
            if (!artworkUrl.equals(lastArtworkUrl)) {
                lastArtworkUrl = artworkUrl;
                cachedArtwork = null;
                loadArtworkAsync(artworkUrl);
            }
        } else {
            cachedArtwork = null;
            lastArtworkUrl = null;
        }

        // Metadata and the notification are posted before the audio is ready, so the controls show
        // the new title at once. Duration comes from durMs until onPrepared reads the real one.
        updateMetadata();
        updateNotification();

        // Exceptions are swallowed here, so the audio still starts loading even if the foreground
        // promotion is refused.
        try {
            Notification notification = buildNotification();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Exception ignored) {}

        // Returns at once for a null or empty source, and the current player is left as it is.
        playNativeAudio(audioSrc);
    }

    // --- DISK CACHE ---

    private File getDiskCacheFile(String videoId) {
        // Creates the cache directory on demand. The file name is the id plus ".m4a", so each id
        // maps to exactly one cache file.
        File cacheDir = new File(getCacheDir(), "audio_cache");
        if (!cacheDir.exists()) cacheDir.mkdirs();
        return new File(cacheDir, videoId + ".m4a");
    }

    /**
     * Runs on artworkExecutor. It downloads into a ".part" file and renames it only when complete,
     * so a partially written file never appears under the name playNativeAudio checks.
     */
    private void cacheAudioFile(String urlStr, String videoId) {
        if (videoId == null || urlStr == null) return;
        try {
            File outputFile = getDiskCacheFile(videoId);
            // 50,000 bytes is the cutoff throughout: a 40,000-byte file counts as absent and is
            // downloaded again, while a 60,000-byte file is kept.
            if (outputFile.exists() && outputFile.length() > 50000) return;

            // The name is fixed per id, and FileOutputStream truncates it, so a leftover from a
            // failed attempt is overwritten.
            File tempFile = new File(outputFile.getParentFile(), videoId + ".part");
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(15000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Android; Mobile)");

            // A non-2xx response writes nothing and leaves any existing cache file in place.
            if (conn.getResponseCode() >= 200 && conn.getResponseCode() < 300) {
                try (InputStream is = conn.getInputStream();
                     FileOutputStream fos = new FileOutputStream(tempFile)) {
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, bytesRead);
                    }
                    fos.flush();
                }
                
                // Keep the download only if it is larger than 50 KB
                if (tempFile.length() > 50000) {
                    // The old file is deleted first because renameTo may fail when the target
                    // exists.
                    if (outputFile.exists()) outputFile.delete();
                    tempFile.renameTo(outputFile);
                    Log.i("EvladexAudio", "Cached audio to disk: " + videoId + " (" + outputFile.length() + " bytes)");
                } else {
                    tempFile.delete();
                }
            }
        } catch (Exception e) {
            // Timeouts, I/O and rename problems are only logged, and playback is not affected.
            Log.w("EvladexAudio", "Notice caching audio " + videoId + ": " + e.getMessage());
        }
    }

    /**
     * Tries three patterns in order and returns null if none matches. The first takes the 11
     * characters just before ".m4a": for "songXabcdefghijk.m4a", the first start position that
     * fits is 5, so it returns "abcdefghijk". The second takes the first 11 characters after a
     * marker, and the third accepts a bare 11-character string.
     */
    public static String extractVideoId(String src) {
        if (src == null || src.isEmpty()) return null;
        Pattern pM4a = Pattern.compile("([a-zA-Z0-9_-]{11})\\.m4a");
        Matcher mM4a = pM4a.matcher(src);
        if (mM4a.find()) return mM4a.group(1);

        // For example, "…?v=abcdefghijkXYZ" yields "abcdefghijk", because the match stops after 11
        // characters.
        Pattern pUrl = Pattern.compile("(?:/media/|/stream/|v=|youtu\\.be/)([a-zA-Z0-9_-]{11})");
        Matcher mUrl = pUrl.matcher(src);
        if (mUrl.find()) return mUrl.group(1);

        // The whole string must be exactly 11 characters from the set; a 12-character string
        // returns null.
        if (src.matches("^[a-zA-Z0-9_-]{11}$")) return src;
        return null;
    }

    /**
     * Queues a download for the entry after currentIndex so that it can later play from disk.
     */
    private void precacheNextTrack() {
        if (playlist == null || playlist.isEmpty()) return;
        
        // Wraps to the start: with 3 entries and index 2, the next index is 0. With one entry it
        // precaches the current track.
        int nextIdx = (currentIndex + 1) % playlist.size();
        TrackItem nextItem = playlist.get(nextIdx);
        if (nextItem == null || nextItem.audioSrc == null) return;
        
        String vid = extractVideoId(nextItem.audioSrc);
        if (vid != null) {
            File f = getDiskCacheFile(vid);
            // Skips the download when the cache file already exists at 50,000 bytes or more.
            if (!f.exists() || f.length() < 50000) {
                String cdn = "https://media-cdn.example/public/media/" + vid + ".m4a";
                // Shares the single executor, so this queues behind any pending artwork fetch.
                artworkExecutor.execute(() -> cacheAudioFile(cdn, vid));
            }
        }
    }

    // --- NATIVE AUDIO PLAYBACK HANDLER ---

    private void playNativeAudio(String src) {
        // A null or empty source changes nothing, not even the player flags.
        if (src == null || src.isEmpty()) return;

        try {
            // The first call creates the player with partial wake mode and music attributes; later
            // calls reuse it.
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build());
            } else {
                // The flags are cleared before reset so the getters stop querying a player that is
                // back in the idle state, where setDataSource may be called again.
                isPrepared = false;
                isPreparing = false;
                mediaPlayer.reset();
            }

            // Each numbered step runs only if no earlier step set a source, so at most one
            // setDataSource succeeds.
            boolean sourceSet = false;
            // A null id skips the asset, cache and CDN steps, leaving only the raw URI step.
            String videoId = extractVideoId(src);

            // 1. Try fast APK offline assets (Instant play if bundled!)
            if (videoId != null) {
                try {
                    // Throws if the asset is absent or cannot be opened as a descriptor; the
                    // exception is swallowed and the next step is tried.
                    AssetFileDescriptor afd = getAssets().openFd("public/media/" + videoId + ".m4a");
                    // The offset and length select this file inside the package. Closing the
                    // descriptor afterwards is allowed, because the player no longer needs the
                    // caller's descriptor once setDataSource returns.
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    sourceSet = true;
                    Log.i("EvladexAudio", "Playing instantly from APK asset: " + videoId);
                } catch (Exception ignored) {}
            }

            // 2. Try high-speed Disk Cache (Instant play if previously heard)
            if (!sourceSet && videoId != null) {
                // Only files above 50,000 bytes count, matching the size rule in cacheAudioFile.
                File cacheFile = getDiskCacheFile(videoId);
                if (cacheFile.exists() && cacheFile.length() > 50000) {
                    try {
                        mediaPlayer.setDataSource(cacheFile.getAbsolutePath());
                        sourceSet = true;
                        Log.i("EvladexAudio", "Playing instantly from local disk cache: " + videoId);
                    } catch (Exception ignored) {}
                }
            }

            // 3. Try raw network URL string
            if (!sourceSet) {
                // Content and file URIs are resolved through the context. If setDataSource throws
                // here or in the http branch, the outer catch logs it and the CDN step and
                // preparation are skipped.
                if (src.startsWith("content://") || src.startsWith("file://")) {
                    mediaPlayer.setDataSource(getApplicationContext(), Uri.parse(src));
                    sourceSet = true;
                } else if (src.startsWith("http://") || src.startsWith("https://")) {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("User-Agent", "Mozilla/5.0 (Android; Mobile)");
                    mediaPlayer.setDataSource(getApplicationContext(), Uri.parse(src), headers);
                    sourceSet = true;
                    // The stream is also copied to disk in the background, so a later play of the
                    // same id succeeds at step 2.
                    if (videoId != null) {
                        artworkExecutor.execute(() -> cacheAudioFile(src, videoId));
                    }
                }
            }

            // 4. Try live native CDN mirrors
            if (!sourceSet && videoId != null) {
                // Built from the id alone, so it is reached only when the source carried an id but
                // no earlier step worked.
                try {
                    String cdnUrl = "https://media-cdn.example/public/media/" + videoId + ".m4a";
                    Map<String, String> headers = new HashMap<>();
                    headers.put("User-Agent", "Mozilla/5.0 (Android; Mobile)");
                    mediaPlayer.setDataSource(getApplicationContext(), Uri.parse(cdnUrl), headers);
                    sourceSet = true;
                    artworkExecutor.execute(() -> cacheAudioFile(cdnUrl, videoId));
                } catch (Exception ignored) {}
            }

            // Trigger background pre-fetch of the next track
            precacheNextTrack();

            // Without a source nothing is prepared, the flags keep the values set by the reset,
            // and isPlaying is unchanged.
            if (sourceSet) {
                // Reapplies the speed, starts playback only if startWhenPrepared is still true,
                // reads the real duration, then republishes state, metadata and the foreground
                // notification.
                mediaPlayer.setOnPreparedListener(mp -> {
                    isPrepared = true;
                    isPreparing = false;
                    if (currentSpeed > 0) {
                        try {
                            mp.setPlaybackParams(mp.getPlaybackParams().setSpeed(currentSpeed));
                        } catch (Exception ignored) {}
                    }
                    // A pause while the source was preparing leaves it prepared but not started.
                    if (startWhenPrepared) mp.start();
                    // This makes a preparation that was paused report paused rather than playing.
                    isPlaying = startWhenPrepared;
                    // Only a positive player duration replaces the hint passed to playTrack.
                    if (mp.getDuration() > 0) {
                        durationMs = mp.getDuration();
                    }
                    positionMs = mp.getCurrentPosition();
                    updatePlaybackState();
                    updateMetadata();
                    
                    // Re-promote to foreground with the updated notification
                    Notification notification = buildNotification();
                    // Promoting again here refreshes the foreground notification with the real
                    // playing state.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        startForeground(NOTIFICATION_ID, notification,
                            android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                    } else {
                        startForeground(NOTIFICATION_ID, notification);
                    }
                    updateNotification();
                    notifyUiSync("playing");
                });

                // The ended state and the "ended" event are published before deciding whether to
                // advance.
                mediaPlayer.setOnCompletionListener(mp -> {
                    isPlaying = false;
                    isPrepared = false;
                    positionMs = durationMs;
                    updatePlaybackState();
                    updateNotification();
                    notifyUiSync("ended");
                    
                    // Defensive ACTUAL completion checks to prevent false-positive ends
                    long curPos = 0;
                    // Falls back to the player's own duration when no positive duration is known.
                    long dur = durationMs;
                    try {
                        curPos = mp.getCurrentPosition();
                        if (dur <= 0) dur = mp.getDuration();
                    } catch (Exception ignored) {}
                    
                    boolean genuineEnd = false;
                    // Advances only near the end. With a duration of 200,000 ms and a position of
                    // 197,000, the first test (at least 196,000) passes. With 2,500 and 1,800, the
                    // second test (at least 1,500) passes. With 3,500 and 0, the first test also
                    // passes, since 0 is at least -500.
                    if (dur > 3000 && curPos >= dur - 4000) {
                        genuineEnd = true; // Within the last 4 seconds
                    } else if (dur > 0 && curPos > 0 && curPos >= dur - 1000) {
                        genuineEnd = true; // Within the last second
                    }
                    
                    // When the end is not genuine, playback stays stopped at positionMs =
                    // durationMs until a new command arrives.
                    if (genuineEnd) {
                        playNextTrackNatively();
                    }
                });

                // Returning true keeps the player from also calling the completion listener after
                // the error, so an error never advances the track.
                mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                    Log.w("EvladexAudio", "Native MediaPlayer warning: " + what + ", " + extra);
                    // Don't stop service or drop media session. Just mark as not playing
                    // so that the next playback command can safely reset and retry!
                    isPlaying = false;
                    isPrepared = false;
                    isPreparing = false;
                    updatePlaybackState();
                    updateNotification();
                    notifyUiSync("error");
                    return true; // Marks the error as handled
                });

                // Set just before prepareAsync. A resumeAudio during this window sets
                // startWhenPrepared again, and a pauseAudio clears it.
                isPreparing = true;
                startWhenPrepared = true;
                mediaPlayer.prepareAsync();
            }
        } catch (Exception e) {
            // After a reset, isPrepared stays false here, so the next resumeAudio rebuilds from
            // currentAudioSrc.
            Log.e("EvladexAudio", "Error configuring MediaPlayer: " + e.getMessage(), e);
        }
    }

    /**
     * Pauses the player only when it exists and isPlaying is true; the flags and events are
     * updated in every case, including web mode, where no audio is touched here.
     */
    public synchronized void pauseAudio() {
        if (mediaPlayer != null && isPlaying) {
            try {
                mediaPlayer.pause();
                positionMs = mediaPlayer.getCurrentPosition();
            } catch (Exception ignored) {}
        }
        isPlaying = false;
        // Clearing this makes a preparation that is still in progress end prepared but not
        // started.
        startWhenPrepared = false;
        // Foreground promotion is kept while paused
        updatePlaybackState();
        updateNotification();
        notifyUiSync("pause");
    }

    /**
     * The web-mode counterpart of playTrack: it updates the displayed track, playlist index,
     * artwork and foreground state without loading audio. Matching uses the untrimmed title or the
     * audio source, ignoring case.
     */
    public synchronized void prepareTrackMetadata(String title, String artist, String artworkUrl, String audioSrc, long durMs) {
        isWebPlayback = true;
        if (title != null && !title.isEmpty()) currentTitle = title;
        if (artist != null && !artist.isEmpty()) currentArtist = artist;
        if (durMs > 0) durationMs = durMs;
        currentAudioSrc = audioSrc;

        // Maintain and sync active index in playlist silently
        if (title != null && !title.isEmpty()) {
            // Unknown tracks are appended at the end, and only when they have a source. For
            // example, [A, B] plus a new C becomes [A, B, C] with index 2.
            boolean found = false;
            for (int i = 0; i < playlist.size(); i++) {
                TrackItem item = playlist.get(i);
                if (title.equalsIgnoreCase(item.title) || 
                    (audioSrc != null && !audioSrc.isEmpty() && audioSrc.equalsIgnoreCase(item.audioSrc))) {
                    currentIndex = i;
                    found = true;
                    break;
                }
            }
            if (!found && audioSrc != null && !audioSrc.isEmpty()) {
                playlist.add(new TrackItem(currentTitle, currentArtist, artworkUrl, currentAudioSrc, durationMs));
                currentIndex = playlist.size() - 1;
            }
        } else if (playlist.isEmpty() && currentAudioSrc != null && !currentAudioSrc.isEmpty()) {
            // Without a title, a track is added only to an empty playlist.
            playlist.add(new TrackItem(currentTitle, currentArtist, artworkUrl, currentAudioSrc, durationMs));
            currentIndex = 0;
        }

        if (artworkUrl != null && !artworkUrl.isEmpty()) {
            if (!artworkUrl.equals(lastArtworkUrl)) {
                lastArtworkUrl = artworkUrl;
                cachedArtwork = null;
                loadArtworkAsync(artworkUrl);
            }
        } else {
            cachedArtwork = null;
            lastArtworkUrl = null;
        }

        updateMetadata();
        updateNotification();

        try {
            Notification notification = buildNotification();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Mirrors a state report from the web player. Changed metadata is republished, but the
     * notification is rebuilt only on a metadata or play-state change, so frequent position
     * reports touch only the session playback state. It never calls notifyUiSync, so reports are
     * not echoed back to the listener.
     */
    public synchronized void updateFromWebPlayback(String title, String artist, String artworkUrl, boolean isPlayingNow, long durMs, long posMs) {
        isWebPlayback = true;
        boolean metaChanged = false;
        if (title != null && !title.isEmpty() && !title.equals(currentTitle)) {
            currentTitle = title;
            metaChanged = true;
        }
        if (artist != null && !artist.isEmpty() && !artist.equals(currentArtist)) {
            currentArtist = artist;
            metaChanged = true;
        }
        if (durMs > 0) durationMs = durMs;
        if (posMs >= 0) positionMs = posMs;
        // Computed before isPlaying is overwritten, so it compares the old value with the new one.
        boolean playStateChanged = isPlaying != isPlayingNow;
        isPlaying = isPlayingNow;

        // Re-promote to foreground if playback started
        if (isPlayingNow) {
            // Runs on every report where isPlayingNow is true, not only when playback starts.
            try {
                Notification notification = buildNotification();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(NOTIFICATION_ID, notification,
                        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    startForeground(NOTIFICATION_ID, notification);
                }
            } catch (Exception ignored) {}
        }

        // A new artwork URL counts as a metadata change, so the metadata is reposted first with
        // the default icon; loadArtworkAsync reposts it again once the bitmap arrives.
        if (artworkUrl != null && !artworkUrl.isEmpty() && !artworkUrl.equals(lastArtworkUrl)) {
            lastArtworkUrl = artworkUrl;
            cachedArtwork = null;
            metaChanged = true;
            loadArtworkAsync(artworkUrl);
        }
        // Negative positions and non-positive durations were ignored above, so the stored values
        // keep their last good numbers.
        updatePlaybackState();
        if (metaChanged) updateMetadata();
        if (metaChanged || playStateChanged) updateNotification();
    }

    /**
     * Promotes to foreground before anything else, in both modes.
     */
    public synchronized void resumeAudio() {
        // Promote to foreground
        try {
            Notification notification = buildNotification();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Exception ignored) {}

        // In web mode only the flag and the events change; no player call is made.
        if (isWebPlayback) {
            isPlaying = true;
            updatePlaybackState();
            updateNotification();
            notifyUiSync("play");
            return;
        }

        // The branches run in this order: start a prepared player, mark a loading one as playing,
        // rebuild from currentAudioSrc (also after an error or completion), and finally replay
        // from the playlist.
        if (mediaPlayer != null && isPrepared) {
            // If start throws, isPlaying keeps its old value, but the state and the "play" event
            // below are still published.
            try {
                mediaPlayer.start();
                isPlaying = true;
                positionMs = mediaPlayer.getCurrentPosition();
            } catch (Exception ignored) {}
        } else if (mediaPlayer != null && isPreparing) {
            // Returns before publishing, so the session keeps its old state until onPrepared
            // publishes the real one.
            isPlaying = true;
            startWhenPrepared = true;
            // Playback is loading/buffering, onPrepared listener will trigger start()
            return;
        } else if (currentAudioSrc != null && !currentAudioSrc.isEmpty()) {
            // playNativeAudio sets startWhenPrepared itself, and onPrepared publishes the state.
            playNativeAudio(currentAudioSrc);
            return;
        } else if (playlist != null && !playlist.isEmpty()) {
            // An out-of-range index falls back to the first entry.
            TrackItem first = playlist.get(currentIndex >= 0 && currentIndex < playlist.size() ? currentIndex : 0);
            playTrack(first.title, first.artist, first.artworkUrl, first.audioSrc, first.durationMs);
            return;
        }
        // Reached after starting a prepared player, or when there is nothing to play; in the
        // latter case isPlaying is unchanged and may be published as paused.
        updatePlaybackState();
        updateNotification();
        notifyUiSync("play");
    }

    /**
     * Stores the position even without a player, so the fallback getters and the web mode report
     * it.
     */
    public synchronized void seekToAudio(long posMs) {
        positionMs = posMs;
        if (mediaPlayer != null) {
            try {
                // MediaPlayer.seekTo takes an int, hence the cast. Exceptions, such as seeking
                // while the player is not prepared, are ignored.
                mediaPlayer.seekTo((int) posMs);
            } catch (Exception ignored) {}
        }
        updatePlaybackState();
        notifyUiSync("seek");
    }

    public synchronized void setSpeed(float speed) {
        // Stored so onPrepared reapplies it after each new source. The session rate is refreshed
        // only at the next updatePlaybackState.
        currentSpeed = speed;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed));
            } catch (Exception ignored) {}
        }
    }

    /**
     * In native mode it moves the index with wraparound and calls playTrack, which matches by
     * title again. With [A, B, A] at index 1, the index moves to 2, but playTrack("A") resets it
     * to 0. The "next" event is sent in both modes, even with an empty playlist.
     */
    public synchronized void playNextTrackNatively() {
        if (!isWebPlayback && playlist != null && !playlist.isEmpty()) {
            currentIndex = (currentIndex + 1) % playlist.size();
            TrackItem next = playlist.get(currentIndex);
            playTrack(next.title, next.artist, next.artworkUrl, next.audioSrc, next.durationMs);
        } else if (playlist != null && !playlist.isEmpty()) {
            // Driven by JS player (WebView). Update internal title metadata.
            currentIndex = (currentIndex + 1) % playlist.size();
            // In web mode only the displayed track changes, and no audio is touched.
            TrackItem next = playlist.get(currentIndex);
            currentTitle = next.title;
            currentArtist = next.artist;
            // cachedArtwork is not cleared here, so the old bitmap stays until the new download
            // replaces it.
            if (next.artworkUrl != null && !next.artworkUrl.isEmpty()) {
                lastArtworkUrl = next.artworkUrl;
                loadArtworkAsync(next.artworkUrl);
            }
            updateMetadata();
            updateNotification();
        }
        notifyUiSync("next");
    }

    public synchronized void playPrevTrackNatively() {
        if (!isWebPlayback && playlist != null && !playlist.isEmpty()) {
            // Wraps backwards: with 4 entries and index 0, (0 - 1 + 4) % 4 gives 3.
            currentIndex = (currentIndex - 1 + playlist.size()) % playlist.size();
            TrackItem prev = playlist.get(currentIndex);
            playTrack(prev.title, prev.artist, prev.artworkUrl, prev.audioSrc, prev.durationMs);
        } else if (playlist != null && !playlist.isEmpty()) {
            // Driven by JS player (WebView). Update internal title metadata.
            currentIndex = (currentIndex - 1 + playlist.size()) % playlist.size();
            TrackItem prev = playlist.get(currentIndex);
            currentTitle = prev.title;
            currentArtist = prev.artist;
            if (prev.artworkUrl != null && !prev.artworkUrl.isEmpty()) {
                lastArtworkUrl = prev.artworkUrl;
                loadArtworkAsync(prev.artworkUrl);
            }
            updateMetadata();
            updateNotification();
        }
        notifyUiSync("prev");
    }

    /**
     * Starts at the first kept entry.
     */
    public synchronized void updatePlaylistFromJson(String queueJson) {
        updatePlaylistFromJson(queueJson, 0);
    }

    /**
     * Replaces the queue. Entries without a source are skipped, so startIndex counts kept entries,
     * not JSON positions. For example, [no source, A, B] with startIndex 1 selects B.
     */
    public synchronized void updatePlaylistFromJson(String queueJson, int startIndex) {
        if (queueJson == null || queueJson.isEmpty()) return;
        try {
            // Malformed top-level JSON throws here, before clear, so the old playlist survives. A
            // bad element throws after clear, leaving a partial list and the old index.
            JSONArray arr = new JSONArray(queueJson);
            playlist.clear();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                String t = obj.optString("title", "Song");
                // Uses "author" first, then "artist", then "Artist".
                String a = obj.optString("author", obj.optString("artist", "Artist"));
                String art = obj.optString("thumbnail", "");
                String src = obj.optString("audioSrc", obj.optString("streamUrl", ""));
                // Converts seconds to milliseconds: the default 180 gives 180,000 and 201.5 gives
                // 201,500.
                long dur = (long) (obj.optDouble("durationSec", 180.0) * 1000);
                if (src != null && !src.isEmpty()) {
                    playlist.add(new TrackItem(t, a, art, src, dur));
                }
            }
            // Any startIndex outside the kept entries, including for an empty list, resets the
            // index to 0.
            if (startIndex >= 0 && startIndex < playlist.size()) {
                currentIndex = startIndex;
            } else {
                currentIndex = 0;
            }
        } catch (Exception e) {
            Log.w("EvladexAudio", "Error parsing queue JSON: " + e.getMessage());
        }
    }

    /**
     * Prefers the live player while it is prepared; otherwise returns the stored value, which
     * web-mode updates and seeks write.
     */
    public long getNativePosition() {
        if (mediaPlayer != null && isPrepared) {
            try {
                return mediaPlayer.getCurrentPosition();
            } catch (Exception ignored) {}
        }
        return positionMs;
    }

    public long getNativeDuration() {
        if (mediaPlayer != null && isPrepared) {
            try {
                int d = mediaPlayer.getDuration();
                // A non-positive duration from the player falls back to the stored hint.
                if (d > 0) return d;
            } catch (Exception ignored) {}
        }
        return durationMs;
    }

    /**
     * Reads the player directly while prepared, so a stream that stalled or ended shows as not
     * playing even if the flag says otherwise.
     */
    public boolean isNativePlaying() {
        if (mediaPlayer != null && isPrepared) {
            try {
                return mediaPlayer.isPlaying();
            } catch (Exception ignored) {}
        }
        return isPlaying;
    }

    /**
     * Builds a snapshot for callers outside the service without taking the lock. Null artwork and
     * source become empty strings, and any JSON error returns "{}".
     */
    public String getCurrentTrackJson() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("title", currentTitle);
            obj.put("artist", currentArtist);
            obj.put("artworkUrl", lastArtworkUrl != null ? lastArtworkUrl : "");
            obj.put("audioSrc", currentAudioSrc != null ? currentAudioSrc : "");
            obj.put("isPlaying", isNativePlaying());
            obj.put("positionMs", getNativePosition());
            obj.put("durationMs", getNativeDuration());
            return obj.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /**
     * Runs on the caller's thread; callers are mostly synchronized methods, in which case the
     * listener runs while the service lock is held.
     */
    private void notifyUiSync(String event) {
        if (sUiSyncListener != null) {
            sUiSyncListener.onSyncEvent(event, isNativePlaying(), getNativePosition(), getNativeDuration(), currentTitle, currentArtist, lastArtworkUrl);
        }
    }

    // --- UTILITIES ---

    private void updatePlaybackState() {
        // Returns early once onDestroy has released the session.
        if (mediaSession == null) return;

        // Only playing or paused is ever published. The rate is 0 when paused, so controllers do
        // not move the position forward on their own.
        int state = isPlaying ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
        long actions = PlaybackState.ACTION_PLAY_PAUSE |
                       PlaybackState.ACTION_PLAY |
                       PlaybackState.ACTION_PAUSE |
                       PlaybackState.ACTION_SKIP_TO_NEXT |
                       PlaybackState.ACTION_SKIP_TO_PREVIOUS |
                       PlaybackState.ACTION_SEEK_TO;

        // The same position the getters return: live while prepared, stored otherwise.
        long pos = getNativePosition();
        PlaybackState.Builder stateBuilder = new PlaybackState.Builder()
                .setActions(actions)
                .setState(state, pos, isPlaying ? currentSpeed : 0f);

        mediaSession.setPlaybackState(stateBuilder.build());

        // The wake lock follows the state: taken when playing starts (not again on each position
        // update), released on pause, end or error. The 24-hour timeout bounds it if neither a
        // pause nor onDestroy comes.
        if (wakeLock != null) {
            try {
                if (isPlaying && !wakeLock.isHeld()) wakeLock.acquire(24 * 60 * 60 * 1000L); // 24 hours
                else if (!isPlaying && wakeLock.isHeld()) wakeLock.release();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Also runs on the artwork thread after a download. It returns early once the session is
     * released in onDestroy.
     */
    private void updateMetadata() {
        if (mediaSession == null) return;

        MediaMetadata.Builder metaBuilder = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, currentTitle)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, currentArtist)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, "Evladex Music")
                .putLong(MediaMetadata.METADATA_KEY_DURATION, getNativeDuration());

        // The bitmap goes under both art keys, so controllers that read either one show it.
        if (cachedArtwork != null) {
            metaBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, cachedArtwork);
            metaBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, cachedArtwork);
        } else {
            Bitmap def = getDefaultIcon();
            if (def != null) {
                metaBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, def);
                metaBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, def);
            }
        }

        mediaSession.setMetadata(metaBuilder.build());
    }

    public boolean isPrepared() {
        return isPrepared;
    }

    /**
     * Downloads on the executor with 3-second connect and read timeouts; a decode failure or
     * timeout leaves the bitmap null.
     */
    private void loadArtworkAsync(String urlStr) {
        artworkExecutor.execute(() -> {
            Bitmap bmp = null;
            try {
                URL url = new URL(urlStr);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                conn.setDoInput(true);
                conn.connect();
                InputStream is = conn.getInputStream();
                bmp = BitmapFactory.decodeStream(is);
                is.close();
            } catch (Exception ignored) {}

            // Fall back to hqdefault if the hq720 image couldn't be loaded
            if (bmp == null && urlStr.contains("hq720.jpg")) {
                // The single fallback swaps the file name once; any other URL gets no retry.
                try {
                    URL fallbackUrl = new URL(urlStr.replace("hq720.jpg", "hqdefault.jpg"));
                    HttpURLConnection conn2 = (HttpURLConnection) fallbackUrl.openConnection();
                    conn2.setConnectTimeout(3000);
                    conn2.setReadTimeout(3000);
                    conn2.setDoInput(true);
                    conn2.connect();
                    InputStream is2 = conn2.getInputStream();
                    bmp = BitmapFactory.decodeStream(is2);
                    is2.close();
                } catch (Exception ignored) {}
            }

            if (bmp != null) {
                // Check if artwork url hasn't mutated while downloading to avoid lag-race
                if (lastArtworkUrl == null || !urlStr.equals(lastArtworkUrl)) return;

                // Downscale bitmap to save memory (max 384px)
                int maxDim = 384;
                // Scales by the smaller ratio so the longer side becomes 384. For example,
                // 1280×720 gives min(0.3, 0.533) = 0.3, so the result is 384×216.
                if (bmp.getWidth() > maxDim || bmp.getHeight() > maxDim) {
                    float ratio = Math.min((float) maxDim / bmp.getWidth(), (float) maxDim / bmp.getHeight());
                    int targetW = Math.max(1, Math.round(bmp.getWidth() * ratio));
                    int targetH = Math.max(1, Math.round(bmp.getHeight() * ratio));
                    bmp = Bitmap.createScaledBitmap(bmp, targetW, targetH, true);
                }

                // Checked again under the lock that track changes take, so artwork that finished
                // after a track change is never stored for the new track.
                synchronized (BackgroundAudioService.this) {
                    // Same URL test as above, repeated under the lock.
                    if (!urlStr.equals(lastArtworkUrl)) return;
                    cachedArtwork = bmp;
                }
                // Called outside the lock; both calls read the stored bitmap afresh.
                updateMetadata();
                updateNotification();
            }
        });
    }

    /**
     * Synchronized so the two threads that call it decode at most once. It decodes again after a
     * recycle, and a decode failure returns null, which callers skip.
     */
    private synchronized Bitmap getDefaultIcon() {
        if (defaultIcon == null || defaultIcon.isRecycled()) {
            try {
                defaultIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            } catch (Exception ignored) {}
        }
        return defaultIcon;
    }

    /**
     * Rebuilds the whole notification from the current fields each time, so the play/pause icon
     * and the ongoing flag always match isPlaying at build time.
     */
    private Notification buildNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Different request codes and actions keep the three service PendingIntents separate.
        // FLAG_IMMUTABLE is required for PendingIntents on recent releases.
        PendingIntent prevIntent = PendingIntent.getService(this, 101,
                new Intent(this, BackgroundAudioService.class).setAction(ACTION_PREV),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent playPauseIntent = PendingIntent.getService(this, 102,
                new Intent(this, BackgroundAudioService.class).setAction(ACTION_PLAY_PAUSE),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent nextIntent = PendingIntent.getService(this, 103,
                new Intent(this, BackgroundAudioService.class).setAction(ACTION_NEXT),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        // Style notification with MediaStyle (enables lock-screen/shade controls)
        Notification.MediaStyle mediaStyle = new Notification.MediaStyle();
        if (mediaSession != null) {
            mediaStyle.setMediaSession(mediaSession.getSessionToken());
        }
        // The indices follow the order of the addAction calls below (0 = previous, 1 = play/pause,
        // 2 = next), so reordering those calls changes the compact view.
        mediaStyle.setShowActionsInCompactView(0, 1, 2); // Prev, PlayPause, Next in compact view

        // Marked ongoing only while playing, so a paused notification is not flagged as ongoing.
        builder.setStyle(mediaStyle)
               .setContentTitle(currentTitle)
               .setContentText(currentArtist)
               .setSmallIcon(R.mipmap.ic_launcher)
               .setContentIntent(pendingIntent)
               .setVisibility(Notification.VISIBILITY_PUBLIC)
               .setOngoing(isPlaying); // Ongoing only while playing

        if (cachedArtwork != null) {
            builder.setLargeIcon(cachedArtwork);
        } else {
            Bitmap def = getDefaultIcon();
            if (def != null) {
                builder.setLargeIcon(def);
            }
        }

        // Add Actions
        builder.addAction(new Notification.Action.Builder(
                android.R.drawable.ic_media_previous,
                "Previous",
                prevIntent).build());

        // The icon and label reflect isPlaying when built, which is why each state change is
        // followed by updateNotification.
        builder.addAction(new Notification.Action.Builder(
                isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                isPlaying ? "Pause" : "Play",
                playPauseIntent).build());

        builder.addAction(new Notification.Action.Builder(
                android.R.drawable.ic_media_next,
                "Next",
                nextIntent).build());

        return builder.build();
    }

    /**
     * Reposts under the same id, replacing the shown notification; failures are ignored.
     */
    private void updateNotification() {
        if (notificationManager != null) {
            try {
                notificationManager.notify(NOTIFICATION_ID, buildNotification());
            } catch (Exception ignored) {}
        }
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance with sound and vibration off keeps the frequent updates silent.
            // Before O nothing is created, and the builder is made without a channel.
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Evladex Music Playback",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Shows active playback controls in notification shade and lock screen");
            channel.setShowBadge(false);
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Stays in the foreground only when the native player exists and isPlaying is true; otherwise
     * it stops, which includes web mode when no native player was ever created.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // App is cleared from recents! If it's currently playing, keep it alive in the foreground!
        if (isPlaying && mediaPlayer != null) {
            try {
                Notification notification = buildNotification();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(NOTIFICATION_ID, notification,
                        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    startForeground(NOTIFICATION_ID, notification);
                }
            } catch (Exception ignored) {}
        } else {
            // stopSelf leads to onDestroy, which releases the player, session and wake lock.
            stopSelf();
        }
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Binding is not supported; callers use intents or getInstance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Cleared first so getInstance stops returning a service that is being torn down.
        sInstance = null;
        if (mediaPlayer != null) {
            try {
                // Stop and release share one try, so a stop that throws also skips release; the
                // reference is cleared either way.
                mediaPlayer.stop();
                mediaPlayer.release();
            } catch (Exception ignored) {}
            mediaPlayer = null;
        }
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }
        // shutdown lets tasks that are already queued finish. Their updateMetadata calls then
        // return early because the session is null.
        if (artworkExecutor != null) {
            artworkExecutor.shutdown();
        }
        if (defaultIcon != null && !defaultIcon.isRecycled()) {
            try { defaultIcon.recycle(); } catch (Exception ignored) {}
            defaultIcon = null;
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
            } catch (Exception ignored) {}
        }
        // Removes the foreground notification as the service ends.
        stopForeground(true);
        super.onDestroy();
    }
}
