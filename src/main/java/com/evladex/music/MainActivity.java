/*
 * Hosts the Capacitor web UI and exposes a JavaScript object, AndroidAudioBridge, that lets the
 * page drive BackgroundAudioService, search YouTube and fetch related tracks, save audio to
 * Downloads and open external links. Commands from the page go onto a four-thread executor and are
 * forwarded to the service's static sInstance, or start the service with an Intent when no
 * instance exists, while the read-only getters answer at once. Search and related lookups return
 * JSON arrays of track objects built by the static parse and clean helpers, either synchronously
 * or through async variants that post the result back into window callbacks by request id. In the
 * other direction, the service's UI sync listener and the back-button handler push state and
 * commands into the page through evaluateJavascript on the UI thread. Lifecycle overrides keep the
 * WebView's timers running while the activity is paused or stopped, and onDestroy shuts the
 * executor down.
 */
package com.evladex.music;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends Capacitor's BridgeActivity, whose bridge field supplies the WebView; each use of bridge
 * in this class is guarded by a null check on both the bridge and its WebView.
 */
public class MainActivity extends BridgeActivity {

    /**
     * Runs bridge commands, downloads and async lookups away from the WebView's JavaScript thread,
     * with up to four tasks in flight at once. It is shut down in onDestroy, and after that a
     * submission through execute throws RejectedExecutionException.
     */
    private final ExecutorService audioBridgeExecutor = Executors.newFixedThreadPool(4);


    /**
     * Setup runs in a fixed order: choose the display mode, configure the WebView and register the
     * JavaScript bridge, install the service sync listener, install the back handler, then start
     * the audio service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        keepRunning = true;

        // The bridge and WebView checks below come after this call, because BridgeActivity builds
        // its bridge in its own onCreate.
        super.onCreate(savedInstanceState);

        // Runs before the WebView is configured, so the window asks for the fastest display mode
        // from the start; any failure inside is swallowed and setup continues.
        unlockMaxRefreshRate();
        
        // Without a bridge or WebView, no JavaScript object is registered. The sync listener and
        // back callback below are still installed, and their own null checks turn them into
        // no-ops.
        if (bridge != null && bridge.getWebView() != null) {
            // Remote WebView debugging follows the FLAG_DEBUGGABLE bit of the installed app, so a
            // release build leaves it off.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            WebView webView = bridge.getWebView();
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
            webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            try {
                // Wrapped so that a failure to switch to a hardware layer does not stop the rest
                // of the WebView setup.
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } catch (Exception ignored) {}
            
            WebSettings settings = webView.getSettings();
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
            // Lets the page start audio from script without a tap, which playback calls coming
            // from native sync events depend on.
            settings.setMediaPlaybackRequiresUserGesture(false);
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            // setSafeBrowsingEnabled exists only from API 26, hence the version guard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                settings.setSafeBrowsingEnabled(false);
            }
            // Let the WebView pre-raster rendered layers while offscreen.
            try {
                // Guarded in the same way as the layer type, so an exception here is ignored and
                // registration of the bridge still happens.
                settings.setOffscreenPreRaster(true);
            } catch (Exception ignored) {}

            // Only methods annotated with @JavascriptInterface are reachable from the page, as
            // window.AndroidAudioBridge. WebView invokes them on its own background thread, not
            // the UI thread, which is why UI work below is posted with runOnUiThread.
            webView.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void playTrack(String title, String artist, String artworkUrl, String audioSrc, long durationMs) {
                    // With a live service the track goes straight to playTrack. Otherwise the
                    // service is started with ACTION_PLAY_TRACK and the same five values as Intent
                    // extras under matching keys, so the first play also creates the service.
                    audioBridgeExecutor.execute(() -> {
                        BackgroundAudioService service = BackgroundAudioService.sInstance;
                        if (service != null) {
                            service.playTrack(title, artist, artworkUrl, audioSrc, durationMs);
                        } else {
                            Intent intent = new Intent(MainActivity.this, BackgroundAudioService.class);
                            intent.setAction(BackgroundAudioService.ACTION_PLAY_TRACK);
                            intent.putExtra("title", title);
                            intent.putExtra("artist", artist);
                            intent.putExtra("artworkUrl", artworkUrl);
                            intent.putExtra("audioSrc", audioSrc);
                            intent.putExtra("durationMs", durationMs);
                            // From Android 8 a service started this way must be started with
                            // startForegroundService; older versions use plain startService.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(intent);
                            } else {
                                startService(intent);
                            }
                        }
                    });
                }

                @JavascriptInterface
                public void prepareTrack(String title, String artist, String artworkUrl, String audioSrc, long durationMs) {
                    // Unlike playTrack, this never starts the service: with no instance the
                    // metadata is dropped.
                    audioBridgeExecutor.execute(() -> {
                        BackgroundAudioService service = BackgroundAudioService.sInstance;
                        if (service != null) {
                            service.prepareTrackMetadata(title, artist, artworkUrl, audioSrc, durationMs);
                        }
                    });
                }

                @JavascriptInterface
                public void pause() {
                    // A no-op when the service is not running, as are seekTo, setPlaybackSpeed and
                    // the two queue setters.
                    audioBridgeExecutor.execute(() -> {
                        BackgroundAudioService service = BackgroundAudioService.sInstance;
                        if (service != null) {
                            service.pauseAudio();
                        }
                    });
                }

                @JavascriptInterface
                public void resume() {
                    // When the service is gone, it is started with ACTION_PLAY and no track
                    // extras, so what plays then depends only on how the service handles that
                    // action.
                    audioBridgeExecutor.execute(() -> {
                        BackgroundAudioService service = BackgroundAudioService.sInstance;
                        if (service != null) {
                            service.resumeAudio();
                        } else {
                            // Service is stopped, start from scratch with ACTION_PLAY
                            Intent intent = new Intent(MainActivity.this, BackgroundAudioService.class);
                            intent.setAction(BackgroundAudioService.ACTION_PLAY);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(intent);
                            } else {
                                startService(intent);
                            }
                        }
                    });
                }

                @JavascriptInterface
                public void seekTo(long positionMs) {
                    audioBridgeExecutor.execute(() -> {
                        BackgroundAudioService service = BackgroundAudioService.sInstance;
                        if (service != null) {
                            // The position is passed through unchanged in milliseconds; no
                            // clamping to the duration happens here.
                            service.seekToAudio(positionMs);
                        }
                    });
                }

                @JavascriptInterface
                public void setPlaybackSpeed(float speed) {
                    audioBridgeExecutor.execute(() -> {
                        BackgroundAudioService service = BackgroundAudioService.sInstance;
                        if (service != null) {
                            service.setSpeed(speed);
                        }
                    });
                }

                @JavascriptInterface
                public long getCurrentPosition() {
                    // Runs synchronously on the bridge thread rather than the executor, so the
                    // page gets a value at once; it returns 0 when no service exists, the same
                    // value as a position at the very start.
                    BackgroundAudioService service = BackgroundAudioService.sInstance;
                    if (service != null) {
                        return service.getNativePosition();
                    }
                    return 0;
                }

                @JavascriptInterface
                public long getDuration() {
                    // Same pattern as the position getter: the service's duration in milliseconds,
                    // or 0 when no service is running.
                    BackgroundAudioService service = BackgroundAudioService.sInstance;
                    if (service != null) {
                        return service.getNativeDuration();
                    }
                    return 0;
                }

                @JavascriptInterface
                public boolean isPlaying() {
                    BackgroundAudioService service = BackgroundAudioService.sInstance;
                    // Short-circuits to false when there is no service, so a stopped service reads
                    // as not playing.
                    return service != null && service.isNativePlaying();
                }

                @JavascriptInterface
                public void setQueue(String queueJson) {
                    audioBridgeExecutor.execute(() -> {
                        BackgroundAudioService service = BackgroundAudioService.sInstance;
                        if (service != null) {
                            // Equivalent to setQueueWithIndex with a start index of 0; the JSON
                            // text is handed to the service unparsed.
                            service.updatePlaylistFromJson(queueJson, 0);
                        }
                    });
                }

                @JavascriptInterface
                public void setQueueWithIndex(String queueJson, int startIndex) {
                    audioBridgeExecutor.execute(() -> {
                        BackgroundAudioService service = BackgroundAudioService.sInstance;
                        if (service != null) {
                            // The start index is passed through unchecked; range handling is left
                            // to updatePlaylistFromJson.
                            service.updatePlaylistFromJson(queueJson, startIndex);
                        }
                    });
                }

                @JavascriptInterface
                public boolean downloadTrackToDevice(String audioUrl, String fileName, String title, String artist) {
                    // The only path that returns false: a null or blank URL.
                    if (audioUrl == null || audioUrl.trim().isEmpty()) {
                        return false;
                    }

                    // Empty or null title and artist fall back to fixed labels, and these labels
                    // are used for the file name, Toasts and MediaStore columns.
                    String cleanTitle = (title != null && !title.isEmpty()) ? title : "Audio Track";
                    String cleanArtist = (artist != null && !artist.isEmpty()) ? artist : "Evladex Music";
                    String targetUrl = audioUrl.trim();
                    // A null id skips the bundled-asset and cache steps and leaves the URL
                    // unchanged.
                    String videoId = BackgroundAudioService.extractVideoId(targetUrl);

                    // Map relative or dev-server stream URLs to the hosted media file
                    if ((targetUrl.startsWith("/api/stream/") || targetUrl.contains("10.0.2.2:3000") || targetUrl.contains("localhost:3000") || targetUrl.startsWith("/")) && videoId != null) {
                        targetUrl = "https://media.example/music-app/main/public/media/" + videoId + ".m4a";
                    }

                    // getName drops any directory part, so "music/../song.mp3" becomes "song.mp3";
                    // a null name becomes empty and the title is used instead.
                    String requestedName = (fileName != null) ? new File(fileName).getName() : "";
                    // Characters other than letters, digits, dot and hyphen become underscores, so
                    // the title "My Song!" gives "My_Song_.m4a".
                    String saveFileName = !requestedName.isEmpty() ? requestedName : (cleanTitle.replaceAll("[^a-zA-Z0-9.-]", "_") + ".m4a");
                    // Only .m4a and .mp3 are kept as given: "track" becomes "track.m4a" and
                    // "a.wav" becomes "a.wav.m4a".
                    if (!saveFileName.endsWith(".m4a") && !saveFileName.endsWith(".mp3")) {
                        saveFileName += ".m4a";
                    }

                    // Final copies so the executor lambda can capture the possibly reassigned URL
                    // and name.
                    final String finalUrl = targetUrl;
                    final String finalFileName = saveFileName;

                    audioBridgeExecutor.execute(() -> {
                        // The asset and cache steps are keyed by the video id, so they run only
                        // when one was extracted.
                        if (videoId != null) {
                            // 1. Try to copy directly from bundled assets
                            try {
                                String assetPath = "public/media/" + videoId + ".m4a";
                                // open throws when the asset is absent; the surrounding catch then
                                // falls through to the cache step. A return here ends the whole
                                // task, skipping every later step.
                                try (InputStream in = getAssets().open(assetPath)) {
                                    boolean savedSuccessfully = saveStreamToDownloads(in, finalFileName, cleanTitle, cleanArtist);
                                    if (savedSuccessfully) {
                                        runOnUiThread(() -> Toast.makeText(MainActivity.this, "Saved to Downloads: " + cleanTitle, Toast.LENGTH_SHORT).show());
                                        return;
                                    }
                                }
                            } catch (Exception ignored) {}

                            // 2. Try to copy from local cached downloaded audio
                            try {
                                File cacheDir = new File(getCacheDir(), "audio_cache");
                                File fileCache = new File(cacheDir, videoId + ".m4a");
                                // Only cached files longer than 50000 bytes are used; smaller or
                                // missing files go on to the network steps.
                                if (fileCache.exists() && fileCache.length() > 50000) {
                                    try (InputStream in = new FileInputStream(fileCache)) {
                                        boolean savedSuccessfully = saveStreamToDownloads(in, finalFileName, cleanTitle, cleanArtist);
                                        if (savedSuccessfully) {
                                            runOnUiThread(() -> Toast.makeText(MainActivity.this, "Saved to Downloads: " + cleanTitle, Toast.LENGTH_SHORT).show());
                                            return;
                                        }
                                    }
                                }
                            } catch (Exception ignored) {}
                        }

                        // 3. System DownloadManager for http(s) URLs
                        boolean managerEnqueued = false;
                        // From here on the video id no longer matters; these steps work only from
                        // finalUrl.
                        try {
                            // Only absolute http or https URLs go to DownloadManager. A relative
                            // URL with no id skips this step, fails to parse as a URL in the next
                            // step and ends at the bundled fallback.
                            if (finalUrl.startsWith("http://") || finalUrl.startsWith("https://")) {
                                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(finalUrl));
                                request.setTitle(cleanTitle);
                                request.setDescription(cleanArtist);
                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                // The download manager writes into the public Downloads directory
                                // under the same file name used by the other steps.
                                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, finalFileName);
                                request.allowScanningByMediaScanner();
                                
                                DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                                if (dm != null) {
                                    dm.enqueue(request);
                                    // Once the request is enqueued, the direct download and the
                                    // fallback asset are skipped, even if the system download
                                    // fails later; completion is reported only by the system
                                    // notification.
                                    managerEnqueued = true;
                                    runOnUiThread(() -> Toast.makeText(MainActivity.this, "Downloading: " + cleanTitle, Toast.LENGTH_SHORT).show());
                                }
                            }
                        } catch (Exception e) {
                            // An exception while building or enqueuing the request leaves
                            // managerEnqueued false, so the direct download is still tried.
                            Log.w("EvladexAudio", "DownloadManager notice: " + e.getMessage());
                        }

                        if (!managerEnqueued) {
                            // 4. HttpURLConnection straight stream download in background
                            boolean streamSuccess = false;
                            try {
                                java.net.URL url = new java.net.URL(finalUrl);
                                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                                // Allows 12 seconds to connect and 25 seconds between reads before
                                // the attempt throws and falls through to the bundled fallback.
                                conn.setConnectTimeout(12000);
                                conn.setReadTimeout(25000);
                                // HttpURLConnection follows redirects only within the same
                                // protocol, so an http to https redirect is not followed here.
                                conn.setInstanceFollowRedirects(true);
                                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Android; Mobile)");
                                int code = conn.getResponseCode();
                                // Any status from 200 to 399 is treated as a readable body and
                                // copied to Downloads.
                                if (code >= 200 && code < 400) {
                                    try (InputStream in = conn.getInputStream()) {
                                        boolean savedSuccessfully = saveStreamToDownloads(in, finalFileName, cleanTitle, cleanArtist);
                                        if (savedSuccessfully) {
                                            streamSuccess = true;
                                            runOnUiThread(() -> Toast.makeText(MainActivity.this, "Saved to Downloads: " + cleanTitle, Toast.LENGTH_SHORT).show());
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Log.w("EvladexAudio", "Direct download note: " + e.getMessage());
                            }

                            // Reached when the connection, the status or the save failed. It saves
                            // one fixed bundled asset under the requested file name, title and
                            // artist, whichever track was asked for.
                            if (!streamSuccess) {
                                // 5. Last resort: save the bundled fallback asset
                                try {
                                    String fallbackAssetPath = "public/media/gPpQNzQP6gE.m4a";
                                    try (InputStream in = getAssets().open(fallbackAssetPath)) {
                                        boolean savedSuccessfully = saveStreamToDownloads(in, finalFileName, cleanTitle, cleanArtist);
                                        if (savedSuccessfully) {
                                            runOnUiThread(() -> Toast.makeText(MainActivity.this, "Saved to Downloads: " + cleanTitle, Toast.LENGTH_SHORT).show());
                                        }
                                    }
                                } catch (Exception ignored) {}
                            }
                        }
                    });

                    // Returned before any of the queued steps has run, as soon as the URL passed
                    // the blank check.
                    return true;
                }

                @JavascriptInterface
                public String getCurrentTrackJson() {
                    BackgroundAudioService service = BackgroundAudioService.sInstance;
                    if (service != null) {
                        // Returns the service's JSON text as is; "{}" stands for no running
                        // service.
                        return service.getCurrentTrackJson();
                    }
                    return "{}";
                }

                @JavascriptInterface
                public void updatePlaybackState(String title, String artist, String artworkUrl, boolean isPlaying, long durationMs, long positionMs) {
                    // A running service takes the web player's state as given. Without one, only a
                    // playing state starts the service, with title, artist, artwork and duration
                    // as extras; position and paused updates are dropped.
                    audioBridgeExecutor.execute(() -> {
                        BackgroundAudioService service = BackgroundAudioService.sInstance;
                        if (service != null) {
                            service.updateFromWebPlayback(title, artist, artworkUrl, isPlaying, durationMs, positionMs);
                        } else {
                            // Sync service on startup if requested
                            if (isPlaying) {
                                Intent serviceIntent = new Intent(MainActivity.this, BackgroundAudioService.class);
                                serviceIntent.setAction(BackgroundAudioService.ACTION_PLAY);
                                serviceIntent.putExtra("title", title);
                                serviceIntent.putExtra("artist", artist);
                                serviceIntent.putExtra("artworkUrl", artworkUrl);
                                serviceIntent.putExtra("durationMs", durationMs);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    startForegroundService(serviceIntent);
                                } else {
                                    startService(serviceIntent);
                                }
                            }
                        }
                    });
                }

                // =============================================================
                // NATIVE YOUTUBE SEARCH + SUGGESTIONS
                // =============================================================

                @JavascriptInterface
                public String searchYouTube(String query, int limit) {
                    // Blocks the calling thread on up to two network requests; searchYouTubeAsync
                    // wraps it for use off the bridge thread.
                    if (query == null || query.trim().isEmpty()) return "[]";
                    // A limit of 0 or below gives 35; others are capped at 50, so 10 stays 10 and
                    // 80 becomes 50.
                    int maxResults = limit > 0 ? Math.min(limit, 50) : 35;
                    String cleanQ = query.trim();

                    // PRIMARY: YouTube InnerTube web API
                    try {
                        // The primary attempt posts JSON to the InnerTube search endpoint; any
                        // exception, non-2xx status or empty parse result moves on to the HTML
                        // page.
                        java.net.URL itUrl = new java.net.URL("https://www.youtube.com/youtubei/v1/search");
                        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) itUrl.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setConnectTimeout(6000);
                        conn.setReadTimeout(9000);
                        conn.setDoOutput(true);
                        conn.setDoInput(true);
                        conn.setRequestProperty("Content-Type", "application/json");
                        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36");
                        conn.setRequestProperty("Accept-Language", "en-US,en;q=0.9");

                        // The body has the shape {"context":{"client":{...}},"query":q}; hl and gl
                        // carry the language and region sent with the request.
                        org.json.JSONObject clientObj = new org.json.JSONObject();
                        clientObj.put("clientName", "WEB");
                        clientObj.put("clientVersion", "2.20240501.00.00");
                        clientObj.put("hl", "en");
                        clientObj.put("gl", "IN");
                        org.json.JSONObject contextObj = new org.json.JSONObject();
                        contextObj.put("client", clientObj);
                        org.json.JSONObject body = new org.json.JSONObject();
                        body.put("context", contextObj);
                        body.put("query", cleanQ);

                        byte[] bytes = body.toString().getBytes("UTF-8");
                        // A fixed-length streaming mode sends a Content-Length header and writes
                        // the body without buffering it in the connection.
                        conn.setFixedLengthStreamingMode(bytes.length);
                        try (java.io.OutputStream os = conn.getOutputStream()) {
                            os.write(bytes);
                            os.flush();
                        }

                        int status = conn.getResponseCode();
                        if (status >= 200 && status < 300) {
                            java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream(), "UTF-8"));
                            StringBuilder sb = new StringBuilder(65536);
                            String line;
                            while ((line = reader.readLine()) != null) sb.append(line);
                            reader.close();
                            conn.disconnect();
                            // A body that is not a JSON object throws here and is caught below,
                            // which leads to the HTML fallback.
                            org.json.JSONObject data = new org.json.JSONObject(sb.toString());
                            JSONArray itResults = MainActivity.parseInnerTubeData(data, maxResults);
                            // An empty array is not returned; it drops through to the HTML
                            // fallback instead.
                            if (itResults.length() > 0) return itResults.toString();
                        } else {
                            conn.disconnect();
                        }
                    } catch (Exception e) {
                        Log.w("EvladexAudio", "InnerTube search attempt note: " + e.getMessage());
                    }

                    // FALLBACK: Raw HTML scraper for ytInitialData
                    try {
                        // The query is URL-encoded; the sp parameter is sent exactly as written.
                        String encoded = java.net.URLEncoder.encode(cleanQ, "UTF-8");
                        String urlString = "https://www.youtube.com/results?search_query=" + encoded + "&sp=EgIQAQ%253D%253D";
                        java.net.URL url = new java.net.URL(urlString);
                        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("GET");
                        conn.setConnectTimeout(6000);
                        conn.setReadTimeout(10000);
                        conn.setInstanceFollowRedirects(true);
                        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36");
                        conn.setRequestProperty("Accept-Language", "en-US,en;q=0.9");

                        int status = conn.getResponseCode();
                        if (status >= 200 && status < 300) {
                            java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream(), "UTF-8"));
                            StringBuilder html = new StringBuilder(262144);
                            String line;
                            // Lines are joined with newlines, and reading stops once the buffer
                            // passes 2,500,000 characters, so a very long page is cut short and
                            // its JSON may fail to parse, which the catch turns into an empty
                            // result.
                            while ((line = reader.readLine()) != null) {
                                html.append(line).append('\n');
                                if (html.length() > 2500000) break;
                            }
                            reader.close();
                            conn.disconnect();

                            String htmlStr = html.toString();
                            // The JSON is taken from the first "{" after the ytInitialData marker
                            // up to ";</script>", or up to "</script>" when that is missing. For
                            // "ytInitialData = {...};</script>" the substring is "{...}".
                            int initDataIdx = htmlStr.indexOf("ytInitialData");
                            if (initDataIdx != -1) {
                                int braceStart = htmlStr.indexOf('{', initDataIdx);
                                if (braceStart != -1) {
                                    int scriptEnd = htmlStr.indexOf(";</script>", braceStart);
                                    if (scriptEnd == -1) scriptEnd = htmlStr.indexOf("</script>", braceStart);
                                    if (scriptEnd != -1) {
                                        String jsonStr = htmlStr.substring(braceStart, scriptEnd).trim();
                                        // Needed for the "</script>" case, where the semicolon
                                        // before the closing tag is still inside the substring.
                                        if (jsonStr.endsWith(";")) jsonStr = jsonStr.substring(0, jsonStr.length() - 1).trim();
                                        org.json.JSONObject data = new org.json.JSONObject(jsonStr);
                                        // The same parser serves both the InnerTube response and
                                        // the page data, since both carry a top-level contents
                                        // object.
                                        JSONArray htmlResults = MainActivity.parseInnerTubeData(data, maxResults);
                                        if (htmlResults.length() > 0) return htmlResults.toString();
                                    }
                                }
                            }
                        } else {
                            conn.disconnect();
                        }
                    } catch (Exception e) {
                        Log.e("EvladexAudio", "HTML search fallback error: " + e.getMessage());
                    }

                    // Both attempts failing, throwing or finding nothing end here with an empty
                    // JSON array.
                    return "[]";
                }

                @JavascriptInterface
                public String getYouTubeSuggestions(String query) {
                    if (query == null || query.trim().isEmpty()) return "[]";
                    try {
                        String encoded = java.net.URLEncoder.encode(query.trim(), "UTF-8");
                        String urlString = "https://suggestqueries.google.com/complete/search?client=firefox&ds=yt&q=" + encoded;
                        java.net.URL url = new java.net.URL(urlString);
                        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("GET");
                        conn.setConnectTimeout(3000);
                        conn.setReadTimeout(3000);
                        conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                        int status = conn.getResponseCode();
                        if (status >= 200 && status < 300) {
                            java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream(), "UTF-8"));
                            StringBuilder sb = new StringBuilder();
                            String l;
                            while ((l = reader.readLine()) != null) sb.append(l);
                            reader.close();
                            conn.disconnect();
                            // The response is read as a JSON array whose second element is the
                            // list of suggestions, and that element alone is returned as JSON
                            // text.
                            JSONArray arr = new JSONArray(sb.toString());
                            // An array with fewer than two elements, a non-2xx status or any
                            // exception all yield "[]".
                            if (arr.length() > 1) return arr.getJSONArray(1).toString();
                        }
                        conn.disconnect();
                    } catch (Exception e) {
                        // Suggestions fail silently
                    }
                    return "[]";
                }

                @JavascriptInterface
                public void searchYouTubeAsync(String query, int limit, int requestId) {
                    // The search runs on the executor and the result is posted to the UI thread,
                    // where evaluateJavascript must be called. The request id is passed back so
                    // the page can match each result to the query that produced it.
                    audioBridgeExecutor.execute(() -> {
                        String result = searchYouTube(query, limit);
                        runOnUiThread(() -> {
                            if (bridge != null && bridge.getWebView() != null) {
                                // The result is inserted as a raw JSON literal, which is always a
                                // JSON array from searchYouTube. Request 7 with no hits becomes
                                // "if (window.__onSearchResult) { window.__onSearchResult(7, []);
                                // }".
                                String js = "if (window.__onSearchResult) { window.__onSearchResult(" + requestId + ", " + result + "); }";
                                bridge.getWebView().evaluateJavascript(js, null);
                            }
                        });
                    });
                }

                @JavascriptInterface
                public void getSuggestionsAsync(String query, int requestId) {
                    // Same flow as searchYouTubeAsync, delivering the suggestion array to
                    // window.__onSuggestionsResult if the page defines it.
                    audioBridgeExecutor.execute(() -> {
                        String result = getYouTubeSuggestions(query);
                        runOnUiThread(() -> {
                            if (bridge != null && bridge.getWebView() != null) {
                                String js = "if (window.__onSuggestionsResult) { window.__onSuggestionsResult(" + requestId + ", " + result + "); }";
                                bridge.getWebView().evaluateJavascript(js, null);
                            }
                        });
                    });
                }

                @JavascriptInterface
                public String getYouTubeRelated(String videoId, int limit) {
                    if (videoId == null || videoId.trim().isEmpty()) return "[]";
                    // A limit of 0 or below gives 15; others are capped at 25, so 40 becomes 25.
                    int maxResults = limit > 0 ? Math.min(limit, 25) : 15;
                    // Removes the "ymusic-" prefix that the track builders put on ids, so both
                    // "ymusic-X" and "X" send X.
                    String cleanId = videoId.trim().replace("ymusic-", "");
                    try {
                        // Uses the InnerTube next endpoint with the same client context as search,
                        // with the video id in place of the query.
                        java.net.URL url = new java.net.URL("https://www.youtube.com/youtubei/v1/next");
                        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setConnectTimeout(6000);
                        conn.setReadTimeout(9000);
                        conn.setDoOutput(true);
                        conn.setDoInput(true);
                        conn.setRequestProperty("Content-Type", "application/json");
                        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36");
                        conn.setRequestProperty("Accept-Language", "en-US,en;q=0.9");

                        org.json.JSONObject clientObj = new org.json.JSONObject();
                        clientObj.put("clientName", "WEB");
                        clientObj.put("clientVersion", "2.20240501.00.00");
                        clientObj.put("hl", "en");
                        clientObj.put("gl", "IN");
                        org.json.JSONObject contextObj = new org.json.JSONObject();
                        contextObj.put("client", clientObj);
                        org.json.JSONObject body = new org.json.JSONObject();
                        body.put("context", contextObj);
                        body.put("videoId", cleanId);

                        byte[] bytes = body.toString().getBytes("UTF-8");
                        conn.setFixedLengthStreamingMode(bytes.length);
                        try (java.io.OutputStream os = conn.getOutputStream()) {
                            os.write(bytes);
                            os.flush();
                        }

                        int status = conn.getResponseCode();
                        if (status >= 200 && status < 300) {
                            java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream(), "UTF-8"));
                            StringBuilder sb = new StringBuilder(65536);
                            String line;
                            while ((line = reader.readLine()) != null) sb.append(line);
                            reader.close();
                            conn.disconnect();

                            org.json.JSONObject data = new org.json.JSONObject(sb.toString());
                            // The requested id is passed in so the parser leaves the current video
                            // out of its own related list.
                            JSONArray results = parseInnerTubeNextData(data, cleanId, maxResults);
                            if (results.length() > 0) return results.toString();
                        } else {
                            conn.disconnect();
                        }
                    } catch (Exception e) {
                        Log.w("EvladexAudio", "Error fetching related tracks: " + e.getMessage());
                    }
                    return "[]";
                }

                @JavascriptInterface
                public void getRelatedTracksAsync(String videoId, int limit, int requestId) {
                    // Same flow as the other async lookups, delivering the related tracks to
                    // window.__onRelatedResult with the caller's request id.
                    audioBridgeExecutor.execute(() -> {
                        String result = getYouTubeRelated(videoId, limit);
                        runOnUiThread(() -> {
                            if (bridge != null && bridge.getWebView() != null) {
                                String js = "if (window.__onRelatedResult) { window.__onRelatedResult(" + requestId + ", " + result + "); }";
                                bridge.getWebView().evaluateJavascript(js, null);
                            }
                        });
                    });
                }

                @JavascriptInterface
                public void openExternalUrl(String url) {
                    if (url == null || url.trim().isEmpty()) return;
                    final String targetUrl = url.trim();

                    runOnUiThread(() -> {
                        try {
                            // Check if it's a Telegram invite link "t.me/+hash" and deep-link to the app directly
                            if (targetUrl.contains("t.me/+")) {
                                // The offset 6 is the length of "t.me/+". For ".../t.me/+Ab12?x=1"
                                // the hash becomes "Ab12" once the query and any trailing path are
                                // cut off.
                                String inviteHash = targetUrl.substring(targetUrl.indexOf("t.me/+") + 6);
                                // strip query strings, trailing slashes or anything appended
                                if (inviteHash.contains("?")) {
                                    inviteHash = inviteHash.substring(0, inviteHash.indexOf("?"));
                                }
                                if (inviteHash.contains("/")) {
                                    inviteHash = inviteHash.substring(0, inviteHash.indexOf("/"));
                                }
                                inviteHash = inviteHash.trim();
                                if (!inviteHash.isEmpty()) {
                                    // Try Telegram-specific deep link first
                                    try {
                                        // setPackage limits the intent to that one package; when
                                        // it is not installed, startActivity throws
                                        // ActivityNotFoundException and the generic tg scheme is
                                        // tried.
                                        Intent tgIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://join?invite=" + inviteHash));
                                        tgIntent.setPackage("org.telegram.messenger");
                                        tgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(tgIntent);
                                        return;
                                    } catch (Exception ignored) {
                                        // Telegram app not found — try generic tg:// scheme
                                        try {
                                            Intent tgIntent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://join?invite=" + inviteHash));
                                            tgIntent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(tgIntent2);
                                            // Each return leaves the whole lambda, so the browser
                                            // intent below runs only when neither tg intent could
                                            // start.
                                            return;
                                        } catch (Exception ignored2) {}
                                    }
                                }
                            }
                            // Generic: try opening in system browser
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
                            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(browserIntent);
                        } catch (Exception e) {
                            Log.w("EvladexAudio", "Error opening external URL: " + e.getMessage());
                            // Last resort — try any app that can handle it
                            try {
                                // Reached when even the browser intent failed; wrapping it in a
                                // chooser is the last attempt, and failure here is only logged.
                                Intent anyIntent = Intent.createChooser(
                                    new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl)),
                                    "Open link"
                                );
                                anyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(anyIntent);
                            } catch (Exception ex) {
                                Log.e("EvladexAudio", "Chooser also failed: " + ex.getMessage());
                            }
                        }
                    });
                }
            }, "AndroidAudioBridge");
        }

        // The service calls this listener from its own thread; the script is posted to the UI
        // thread and sent to window.onNativeAudioSync if the page defines it. For event play,
        // playing, 1000 ms of 200000 ms, title A, artist B and no artwork the call is
        // onNativeAudioSync('play', true, 1000, 200000, "A", "B", '').
        BackgroundAudioService.setUiSyncListener((event, isPlaying, posMs, durMs, t, a, art) -> {
            runOnUiThread(() -> {
                if (bridge != null && bridge.getWebView() != null) {
                    String script = String.format(
                            "if (window.onNativeAudioSync) { window.onNativeAudioSync('%s', %b, %d, %d, %s, %s, %s); }",
                            event, isPlaying, posMs, durMs, escapeJs(t), escapeJs(a), escapeJs(art)
                    );
                    bridge.getWebView().evaluateJavascript(script, null);
                }
            });
        });

        // Let the web UI close open overlays on back; otherwise send the app to the background.
        getOnBackPressedDispatcher().addCallback(this, new androidx.activity.OnBackPressedCallback(true) {
            // The page gets the first chance to close an overlay; the app goes to the background
            // only when the page reports that nothing was open.
            @Override
            public void handleOnBackPressed() {
                try {
                    if (bridge != null && bridge.getWebView() != null) {
                        // The script checks, in order, the speed modal, the queue drawer and the
                        // now-playing overlay, preferring the page's own close functions, and
                        // returns 'handled' for the first one it closes or 'none'.
                        bridge.getWebView().evaluateJavascript(
                            "(function() {" +
                            "   var sm = document.getElementById('evladexSpeedModal');" +
                            "   if (sm && sm.style.display === 'flex') {" +
                            "     if (window.closeSpeedModal) { window.closeSpeedModal(); return 'handled'; }" +
                            "     sm.style.display = 'none'; return 'handled';" +
                            "   }" +
                            "   var qd = document.getElementById('cvQueueDrawer');" +
                            "   if (qd && qd.classList.contains('open')) {" +
                            "     if (window.closeQueueDrawer) { window.closeQueueDrawer(); return 'handled'; }" +
                            "     qd.classList.remove('open'); return 'handled';" +
                            "   }" +
                            "   var cv = document.getElementById('nowPlayingOverlay') || document.getElementById('cineVaultOverlay');" +
                            "   if (cv && cv.classList.contains('open')) {" +
                            "     if (window.closeNowPlaying) { window.closeNowPlaying(); return 'handled'; }" +
                            "     if (window.closeCineVault) { window.closeCineVault(); return 'handled'; }" +
                            "     cv.classList.remove('open'); return 'handled';" +
                            "   }" +
                            "   return 'none';" +
                            " })()",
                            value -> {
                                // evaluateJavascript returns the value JSON-encoded, as
                                // "\"handled\"", which is why contains is used rather than equals.
                                // A null or any other value moves the task to the back, leaving
                                // the activity alive instead of finishing it.
                                if (value == null || !value.contains("handled")) {
                                    moveTaskToBack(true);
                                }
                            }
                        );
                        // Returns at once so the fallback below cannot run before the asynchronous
                        // callback has decided.
                        return;
                    }
                } catch (Exception ignored) {}
                // Reached when there is no WebView or the script could not be sent; the back press
                // then backgrounds the app directly.
                moveTaskToBack(true);
            }
        });

        // Starts the service with no action once the listener is in place, so updates the service
        // sends can reach the page.
        startAudioService();
    }

    /**
     * JSONObject.quote returns a double-quoted, escaped string that is also a valid JavaScript
     * string literal, so He said "hi" becomes "He said \"hi\""; null becomes the empty literal ''.
     */
    private static String escapeJs(String val) {
        if (val == null) return "''";
        return org.json.JSONObject.quote(val);
    }

    /**
     * Looks for sections in twoColumnSearchResultsRenderer, then in a top-level
     * sectionListRenderer, and walks each itemSectionRenderer's items. Null data or a missing path
     * gives an empty array rather than an exception.
     */
    public static JSONArray parseInnerTubeData(JSONObject data, int maxResults) {
        JSONArray results = new JSONArray();
        java.util.HashSet<String> seenIds = new java.util.HashSet<>();
        if (data == null) return results;

        org.json.JSONObject contentsObj = data.optJSONObject("contents");
        if (contentsObj == null) return results;

        org.json.JSONArray sections = null;

        // 1. Get sections from twoColumnSearchResultsRenderer (desktop HTML structure)
        org.json.JSONObject twoCol = contentsObj.optJSONObject("twoColumnSearchResultsRenderer");
        if (twoCol != null) {
            org.json.JSONObject prim = twoCol.optJSONObject("primaryContents");
            if (prim != null) {
                org.json.JSONObject secList = prim.optJSONObject("sectionListRenderer");
                if (secList != null) {
                    sections = secList.optJSONArray("contents");
                }
            }
        }

        // 2. Fallback to a top-level sectionListRenderer
        if (sections == null) {
            org.json.JSONObject secList = contentsObj.optJSONObject("sectionListRenderer");
            if (secList != null) {
                sections = secList.optJSONArray("contents");
            }
        }

        if (sections == null) return results;

        // 3. Loop through sections to extract items
        for (int s = 0; s < sections.length() && results.length() < maxResults; s++) {
            org.json.JSONObject sec = sections.optJSONObject(s);
            if (sec == null) continue;

            org.json.JSONObject itemSec = sec.optJSONObject("itemSectionRenderer");
            if (itemSec == null) continue;

            org.json.JSONArray items = itemSec.optJSONArray("contents");
            if (items == null) continue;

            for (int i = 0; i < items.length() && results.length() < maxResults; i++) {
                org.json.JSONObject item = items.optJSONObject(i);
                if (item == null) continue;

                // A. Direct video search result
                org.json.JSONObject v = item.optJSONObject("videoRenderer");
                if (v != null) {
                    addVideoRendererToResults(v, results, seenIds);
                }

                // B. Video results inside shelves
                org.json.JSONObject shelf = item.optJSONObject("shelfRenderer");
                if (shelf != null) {
                    org.json.JSONObject shelfContent = shelf.optJSONObject("content");
                    if (shelfContent != null) {
                        org.json.JSONObject vertList = shelfContent.optJSONObject("verticalListRenderer");
                        if (vertList != null) {
                            org.json.JSONArray vertItems = vertList.optJSONArray("items");
                            if (vertItems != null) {
                                for (int vi = 0; vi < vertItems.length() && results.length() < maxResults; vi++) {
                                    org.json.JSONObject sub = vertItems.optJSONObject(vi);
                                    if (sub == null) continue;
                                    org.json.JSONObject subV = sub.optJSONObject("videoRenderer");
                                    if (subV != null) {
                                        addVideoRendererToResults(subV, results, seenIds);
                                    }
                                }
                            }
                        }
                    }
                }

                // C. InnerTube lockupViewModel structure
                org.json.JSONObject lockup = item.optJSONObject("lockupViewModel");
                if (lockup != null) {
                    addLockupViewModelToResults(lockup, results, seenIds);
                }
            }
        }

        return results;
    }

    /**
     * Skips entries with no id, an id already seen, or no title, and otherwise appends one track
     * object. The id is marked as seen only after the title check, so an untitled entry does not
     * block a later titled one with the same id.
     */
    private static void addVideoRendererToResults(JSONObject v, JSONArray results, java.util.HashSet<String> seenIds) {
        String videoId = v.optString("videoId");
        if (videoId == null || videoId.isEmpty() || seenIds.contains(videoId)) return;

        // Extract Title
        String titleText = "";
        org.json.JSONObject titleObj = v.optJSONObject("title");
        if (titleObj != null) {
            org.json.JSONArray runs = titleObj.optJSONArray("runs");
            if (runs != null && runs.length() > 0) {
                StringBuilder tb = new StringBuilder();
                // A title split into runs is joined back in order; without runs, simpleText is
                // used instead.
                for (int r = 0; r < runs.length(); r++) {
                    tb.append(runs.optJSONObject(r).optString("text", ""));
                }
                titleText = tb.toString();
            } else {
                titleText = titleObj.optString("simpleText", "");
            }
        }
        if (titleText.isEmpty()) return;

        // Extract Author
        String authorText = "YouTube Music";
        org.json.JSONObject ownerObj = v.optJSONObject("ownerText");
        // ownerText is preferred, with shortBylineText as a fallback, and only the first run's
        // text is taken as the author.
        if (ownerObj == null) ownerObj = v.optJSONObject("shortBylineText");
        if (ownerObj != null) {
            org.json.JSONArray runs = ownerObj.optJSONArray("runs");
            if (runs != null && runs.length() > 0) {
                authorText = runs.optJSONObject(0).optString("text", "YouTube Music");
            }
        }

        // Extract Length/Duration
        String durationText = "3:30";
        org.json.JSONObject lenObj = v.optJSONObject("lengthText");
        if (lenObj != null) {
            durationText = lenObj.optString("simpleText", "3:30");
        }

        // Extract Thumbnail
        String thumbnailUrl = "https://i.ytimg.com/vi/" + videoId + "/hq720.jpg";
        org.json.JSONObject thumbObj = v.optJSONObject("thumbnail");
        if (thumbObj != null) {
            org.json.JSONArray thumbs = thumbObj.optJSONArray("thumbnails");
            if (thumbs != null && thumbs.length() > 0) {
                // Takes the last entry in the thumbnails array, and falls back to an hq720 URL
                // built from the id when there is none.
                thumbnailUrl = thumbs.optJSONObject(thumbs.length() - 1).optString("url", thumbnailUrl);
            }
        }
        // Cuts off the query string, so ".../hq720.jpg?sqp=x" becomes ".../hq720.jpg".
        if (thumbnailUrl.contains("?")) {
            thumbnailUrl = thumbnailUrl.substring(0, thumbnailUrl.indexOf('?'));
        }

        seenIds.add(videoId);

        try {
            org.json.JSONObject track = new org.json.JSONObject();
            // The "ymusic-" prefix on id is what getYouTubeRelated strips off again; youtubeId
            // keeps the bare id.
            track.put("id", "ymusic-" + videoId);
            track.put("youtubeId", videoId);
            track.put("title", cleanMusicTitleJava(titleText));
            track.put("author", cleanMusicAuthorJava(authorText));
            track.put("duration", durationText);
            track.put("thumbnail", thumbnailUrl);
            track.put("sourceUrl", "https://www.youtube.com/watch?v=" + videoId);
            track.put("category", "YouTube Music");
            track.put("isYouTube", true);
            track.put("isAudio", true);
            track.put("views", "Audio Stream");
            // Title and author pass through the clean helpers, and the description is built from
            // the cleaned author.
            track.put("description", "High-fidelity audio by " + cleanMusicAuthorJava(authorText));
            results.put(track);
        } catch (Exception ignored) {}
    }

    /**
     * Reads the id from the tap command's watchEndpoint and the title and author from the lockup
     * metadata; duration and thumbnail are not read, so "3:30" and an hq720 URL built from the id
     * are used. Any exception drops just this item.
     */
    private static void addLockupViewModelToResults(JSONObject lockup, JSONArray results, java.util.HashSet<String> seenIds) {
        try {
            // Video id extraction
            String contentId = "";
            org.json.JSONObject rendererContext = lockup.optJSONObject("rendererContext");
            if (rendererContext != null) {
                org.json.JSONObject cmdCtx = rendererContext.optJSONObject("commandContext");
                if (cmdCtx != null) {
                    org.json.JSONObject onTap = cmdCtx.optJSONObject("onTap");
                    if (onTap != null) {
                        org.json.JSONObject innertube = onTap.optJSONObject("innertubeCommand");
                        if (innertube != null) {
                            org.json.JSONObject watch = innertube.optJSONObject("watchEndpoint");
                            if (watch != null) {
                                contentId = watch.optString("videoId", "");
                            }
                        }
                    }
                }
            }

            // optString with a default never gives null here, so the length check does the work:
            // only ids of exactly 11 characters are kept.
            if (contentId == null || contentId.length() != 11 || seenIds.contains(contentId)) return;

            // Title
            String titleText = "";
            org.json.JSONObject meta = lockup.optJSONObject("metadata");
            if (meta != null) {
                org.json.JSONObject lockupMeta = meta.optJSONObject("lockupMetadataViewModel");
                if (lockupMeta != null) {
                    org.json.JSONObject tObj = lockupMeta.optJSONObject("title");
                    if (tObj != null) {
                        titleText = tObj.optString("content", "");
                    }
                }
            }
            if (titleText.isEmpty()) return;

            // Author
            String authorText = "YouTube Music";
            if (meta != null) {
                org.json.JSONObject lockupMeta = meta.optJSONObject("lockupMetadataViewModel");
                if (lockupMeta != null) {
                    org.json.JSONObject contentMeta = lockupMeta.optJSONObject("metadata");
                    if (contentMeta != null) {
                        org.json.JSONObject cmvm = contentMeta.optJSONObject("contentMetadataViewModel");
                        if (cmvm != null) {
                            org.json.JSONArray rows = cmvm.optJSONArray("metadataRows");
                            if (rows != null && rows.length() > 0) {
                                org.json.JSONObject row0 = rows.optJSONObject(0);
                                if (row0 != null) {
                                    org.json.JSONArray parts = row0.optJSONArray("metadataParts");
                                    if (parts != null && parts.length() > 0) {
                                        org.json.JSONObject firstPart = parts.optJSONObject(0);
                                        if (firstPart != null) {
                                            org.json.JSONObject textObj = firstPart.optJSONObject("text");
                                            if (textObj != null) {
                                                // The author is the first metadata part of the first
                                                // metadata row, and stays "YouTube Music" when any
                                                // level of that path is missing.
                                                authorText = textObj.optString("content", "YouTube Music");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            String thumbnailUrl = "https://i.ytimg.com/vi/" + contentId + "/hq720.jpg";
            seenIds.add(contentId);

            org.json.JSONObject track = new org.json.JSONObject();
            track.put("id", "ymusic-" + contentId);
            track.put("youtubeId", contentId);
            track.put("title", cleanMusicTitleJava(titleText));
            track.put("author", cleanMusicAuthorJava(authorText));
            track.put("duration", "3:30");
            track.put("thumbnail", thumbnailUrl);
            track.put("sourceUrl", "https://www.youtube.com/watch?v=" + contentId);
            track.put("category", "YouTube Music");
            track.put("isYouTube", true);
            track.put("isAudio", true);
            track.put("views", "Audio Stream");
            track.put("description", "High-fidelity audio by " + cleanMusicAuthorJava(authorText));
            results.put(track);

        } catch (Exception ignored) {}
    }

    /**
     * Follows contents.twoColumnWatchNextResults.secondaryResults, then either a nested
     * secondaryResults.results or a direct results array. The original id is seeded into seenIds
     * so the video being watched never appears among its own related tracks.
     */
    public static JSONArray parseInnerTubeNextData(JSONObject data, String originalId, int maxResults) {
        JSONArray results = new JSONArray();
        java.util.HashSet<String> seenIds = new java.util.HashSet<>();
        if (data == null) return results;
        if (originalId != null) seenIds.add(originalId);

        org.json.JSONObject contents = data.optJSONObject("contents");
        if (contents == null) return results;

        org.json.JSONObject twoCol = contents.optJSONObject("twoColumnWatchNextResults");
        if (twoCol == null) return results;

        org.json.JSONObject secondaryResultsContainer = twoCol.optJSONObject("secondaryResults");
        if (secondaryResultsContainer == null) return results;

        org.json.JSONObject secResults = secondaryResultsContainer.optJSONObject("secondaryResults");
        org.json.JSONArray items = secResults != null ? secResults.optJSONArray("results")
                : secondaryResultsContainer.optJSONArray("results");
        if (items == null) return results;

        for (int i = 0; i < items.length() && results.length() < maxResults; i++) {
            org.json.JSONObject item = items.optJSONObject(i);
            if (item == null) continue;

            // Method 1: lockupViewModel
            org.json.JSONObject lockup = item.optJSONObject("lockupViewModel");
            if (lockup != null) {
                String contentId = lockup.optString("contentId", "");
                // The lockup's contentId field is preferred; only when it is empty or not 11
                // characters is the watchEndpoint videoId read instead.
                if (contentId.isEmpty() || contentId.length() != 11) {
                    org.json.JSONObject rendererContext = lockup.optJSONObject("rendererContext");
                    if (rendererContext != null) {
                        org.json.JSONObject cmdCtx = rendererContext.optJSONObject("commandContext");
                        if (cmdCtx != null) {
                            org.json.JSONObject onTap = cmdCtx.optJSONObject("onTap");
                            if (onTap != null) {
                                org.json.JSONObject innertube = onTap.optJSONObject("innertubeCommand");
                                if (innertube != null) {
                                    org.json.JSONObject watch = innertube.optJSONObject("watchEndpoint");
                                    if (watch != null) {
                                        contentId = watch.optString("videoId", "");
                                    }
                                }
                            }
                        }
                    }
                }

                if (!contentId.isEmpty() && contentId.length() == 11 && !seenIds.contains(contentId)) {
                    // The id is claimed before the title check, so a later entry with the same id
                    // is skipped even if this one had no title.
                    seenIds.add(contentId);
                    String titleText = "";
                    org.json.JSONObject meta = lockup.optJSONObject("metadata");
                    if (meta != null) {
                        org.json.JSONObject lmeta = meta.optJSONObject("lockupMetadataViewModel");
                        if (lmeta != null) {
                            org.json.JSONObject tObj = lmeta.optJSONObject("title");
                            if (tObj != null) {
                                titleText = tObj.optString("content", "");
                            }
                        }
                    }
                    if (!titleText.isEmpty()) {
                        String authorText = "YouTube Music";
                        if (meta != null) {
                            org.json.JSONObject lmeta = meta.optJSONObject("lockupMetadataViewModel");
                            if (lmeta != null) {
                                org.json.JSONObject cmeta = lmeta.optJSONObject("metadata");
                                if (cmeta != null) {
                                    org.json.JSONObject cmvm = cmeta.optJSONObject("contentMetadataViewModel");
                                    if (cmvm != null) {
                                        org.json.JSONArray rows = cmvm.optJSONArray("metadataRows");
                                        if (rows != null && rows.length() > 0) {
                                            org.json.JSONObject row0 = rows.optJSONObject(0);
                                            if (row0 != null) {
                                                org.json.JSONArray parts = row0.optJSONArray("metadataParts");
                                                if (parts != null && parts.length() > 0) {
                                                    org.json.JSONObject firstPart = parts.optJSONObject(0);
                                                    if (firstPart != null) {
                                                        org.json.JSONObject textObj = firstPart.optJSONObject("text");
                                                        if (textObj != null) {
                                                            authorText = textObj.optString("content", authorText);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        try {
                            org.json.JSONObject track = new org.json.JSONObject();
                            track.put("id", "ymusic-" + contentId);
                            track.put("youtubeId", contentId);
                            track.put("title", cleanMusicTitleJava(titleText));
                            track.put("author", cleanMusicAuthorJava(authorText));
                            track.put("duration", "3:30");
                            track.put("thumbnail", "https://i.ytimg.com/vi/" + contentId + "/hq720.jpg");
                            track.put("sourceUrl", "https://www.youtube.com/watch?v=" + contentId);
                            track.put("category", "YouTube Music");
                            track.put("isYouTube", true);
                            track.put("isAudio", true);
                            track.put("views", "Audio Stream");
                            track.put("description", "High-fidelity audio by " + cleanMusicAuthorJava(authorText));
                            results.put(track);
                        } catch (Exception ignored) {}
                    }
                }
            }

            // Method 2: compactVideoRenderer
            org.json.JSONObject cv = item.optJSONObject("compactVideoRenderer");
            // Runs for the same item after the lockup branch, so an item carrying both shapes can
            // add two tracks if their ids differ.
            if (cv != null) {
                String videoId = cv.optString("videoId", "");
                // The same 11-character and seen checks apply, and here too the id is marked
                // before its title is known.
                if (!videoId.isEmpty() && videoId.length() == 11 && !seenIds.contains(videoId)) {
                    seenIds.add(videoId);
                    String titleText = "";
                    org.json.JSONObject titleObj = cv.optJSONObject("title");
                    if (titleObj != null) {
                        org.json.JSONArray runs = titleObj.optJSONArray("runs");
                        if (runs != null && runs.length() > 0) {
                            StringBuilder tb = new StringBuilder();
                            for (int r = 0; r < runs.length(); r++) {
                                tb.append(runs.optJSONObject(r).optString("text", ""));
                            }
                            titleText = tb.toString();
                        } else {
                            titleText = titleObj.optString("simpleText", "");
                        }
                    }
                    if (!titleText.isEmpty()) {
                        String authorText = "YouTube Music";
                        org.json.JSONObject bylineObj = cv.optJSONObject("shortBylineText");
                        if (bylineObj != null) {
                            org.json.JSONArray runs = bylineObj.optJSONArray("runs");
                            if (runs != null && runs.length() > 0) {
                                authorText = runs.optJSONObject(0).optString("text", authorText);
                            }
                        }
                        // The duration comes from lengthText when present; the thumbnail is always
                        // the hq720 URL built from the id.
                        String durationText = "3:30";
                        org.json.JSONObject lenObj = cv.optJSONObject("lengthText");
                        if (lenObj != null) {
                            durationText = lenObj.optString("simpleText", "3:30");
                        }

                        try {
                            org.json.JSONObject track = new org.json.JSONObject();
                            track.put("id", "ymusic-" + videoId);
                            track.put("youtubeId", videoId);
                            track.put("title", cleanMusicTitleJava(titleText));
                            track.put("author", cleanMusicAuthorJava(authorText));
                            track.put("duration", durationText);
                            track.put("thumbnail", "https://i.ytimg.com/vi/" + videoId + "/hq720.jpg");
                            track.put("sourceUrl", "https://www.youtube.com/watch?v=" + videoId);
                            track.put("category", "YouTube Music");
                            track.put("isYouTube", true);
                            track.put("isAudio", true);
                            track.put("views", "Audio Stream");
                            track.put("description", "High-fidelity audio by " + cleanMusicAuthorJava(authorText));
                            results.put(track);
                        } catch (Exception ignored) {}
                    }
                }
            }
        }
        return results;
    }

    /**
     * Applies the removals in a fixed order, and later patterns rely on earlier ones having
     * already run. For "Song Name (Official Video) [4K] #trending", step 1 leaves "[]", step 2
     * drops it, step 3 drops the parentheses, step 5 drops the hashtag, and "Song Name" is
     * returned.
     */
    public static String cleanMusicTitleJava(String title) {
        if (title == null || title.isEmpty()) return "Song";
        String t = title;
        // 1. Remove quality indicators
        t = t.replaceAll("(?i)\\b(?:4K|8K|HD|HQ|1080p|720p)\\b", "");
        
        // 2. Remove any text inside square brackets
        t = t.replaceAll("\\s*\\[[^\\]]*\\]", "");
        
        // 3. Remove keywords inside parentheses
        t = t.replaceAll("(?i)\\s*\\((?:Official|Music|Video|Audio|Visualizer|Lyric|Lyrical|Full|Teaser|Remastered|Slowed|Reverb|Trending)[^\\)]*\\)", "");
        
        // 4. Strip out separator-style suffixes
        // Remove everything from "|" if it contains typical promotional branding words
        t = t.replaceAll("(?i)\\|\\s*(?:Official|Music|Video|Audio|Visualizer|Lyric|Lyrical|Full)[^|]*$", "");
        
        // Remove segments between pipes that include keywords
        t = t.replaceAll("(?i)\\|\\s*[^|]*(?:Lyrical|Video|Song|Album|T-Series|Sony Music|Zee Music|YRF|Speed Records)[^|]*", "");
        
        // Remove suffixes after dash if they contain keywords
        t = t.replaceAll("(?i)\\s*-\\s*(?:Official|Music|Video|Audio|Visualizer|Lyric|Lyrical)[^-]*$", "");
        
        // 5. Remove hashtags
        t = t.replaceAll("\\s*#\\w+", "");
        
        // 6. Strip out common leading song keywords
        t = t.replaceAll("(?i)^Full Song:\\s*", "");
        // The anchored prefixes match only at the start, while the two patterns below match
        // anywhere; "Full Video Song" is tried first so its "Full" does not survive the shorter
        // match.
        t = t.replaceAll("(?i)^Video Song:\\s*", "");
        t = t.replaceAll("(?i)^Lyrical:\\s*", "");
        t = t.replaceAll("(?i)Full Video Song", "");
        t = t.replaceAll("(?i)Video Song", "");
        
        // 7. Normalize whitespaces
        t = t.replaceAll("\\s{2,}", " ").trim();
        
        // 8. Remove trailing/leading dashes or pipes left after stripping
        t = t.replaceAll("^[\\s\\-|:,]+", "").replaceAll("[\\s\\-|:,]+$", "").trim();
        
        // If cleaning removes everything, as for "(Official Video)" alone, the untouched original
        // title is returned instead of an empty string.
        return t.isEmpty() ? title : t;
    }

    /**
     * Null or empty gives "YouTube Music"; otherwise "Artist - Topic", "ArtistVEVO" and "Artist
     * Official" all reduce to "Artist", and runs of spaces collapse to one.
     */
    public static String cleanMusicAuthorJava(String author) {
        if (author == null || author.isEmpty()) return "YouTube Music";
        String a = author;
        a = a.replaceAll("(?i) - Topic$", "");
        a = a.replaceAll("(?i)\\s*VEVO$", "");
        a = a.replaceAll("(?i)\\s*Official\\s*$", "");
        return a.replaceAll("\\s{2,}", " ").trim();
    }

    /**
     * Starts the service with no action and no extras; an exception only prints a stack trace, and
     * the bridge methods keep falling back to starting the service by Intent.
     */
    private void startAudioService() {
        try {
            Intent serviceIntent = new Intent(this, BackgroundAudioService.class);
            startService(serviceIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the stream until end of input without closing it; the callers' try-with-resources own
     * and close it. Returns true only after a complete copy, and false on a null stream, a
     * rejected path or any exception.
     */
    private boolean saveStreamToDownloads(InputStream in, String fileName, String title, String artist) {
        if (in == null) return false;
        try {
            // From Android 10 the file is inserted through MediaStore into the Downloads
            // collection, with title and artist stored as columns.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp4");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                values.put(MediaStore.MediaColumns.TITLE, title != null ? title : "Audio Track");
                values.put(MediaStore.Audio.AudioColumns.ARTIST, artist != null ? artist : "Evladex Music");

                // A null URI, or a null output stream below, leaves the MediaStore branch without
                // reading anything, and the direct file write below is tried instead.
                Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                        if (out != null) {
                            byte[] buf = new byte[8192];
                            int r;
                            while ((r = in.read(buf)) != -1) {
                                out.write(buf, 0, r);
                            }
                            out.flush();
                            return true;
                        }
                    } catch (Exception e) {
                        // A copy that fails midway leaves no truncated entry in Downloads.
                        getContentResolver().delete(uri, null, null);
                        // Rethrowing sends control to the outer catch, so a failed MediaStore copy
                        // returns false rather than retrying through the direct file path.
                        throw e;
                    }
                }
            }

            // Fallback: write directly into the public Downloads directory
            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!downloadDir.exists()) {
                downloadDir.mkdirs();
            }
            // The canonical path must lie inside Downloads: a name like "../x.m4a" resolves
            // outside and is rejected, and the added separator keeps a sibling such as
            // "DownloadsX" from passing the prefix test.
            File dest = new File(downloadDir, fileName);
            if (!dest.getCanonicalPath().startsWith(downloadDir.getCanonicalPath() + File.separator)) {
                return false;
            }
            try (FileOutputStream out = new FileOutputStream(dest)) {
                byte[] buf = new byte[8192];
                int r;
                while ((r = in.read(buf)) != -1) {
                    out.write(buf, 0, r);
                }
                out.flush();
            }
            // Scan media file so it appears in gallery/music folders
            MediaScannerConnection.scanFile(this, new String[]{dest.getAbsolutePath()}, null, null);
            // The scan is started without waiting for it to finish, so the file may reach media
            // apps a little after true is returned.
            return true;
        } catch (Exception e) {
            Log.e("EvladexAudio", "Error saving to Downloads: " + e.getMessage());
            return false;
        }
    }

    /**
     * Picks the supported mode with the highest refresh rate, so modes at 60, 90 and 120 Hz give
     * the 120 Hz mode, and ties keep the earlier mode. Any exception leaves the window settings
     * unchanged.
     */
    private void unlockMaxRefreshRate() {
        try {
            Window window = getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                
                android.view.Display display;
                // Activity.getDisplay exists from Android 11; earlier versions ask the window
                // manager for the default display.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    display = this.getDisplay();
                } else {
                    display = window.getWindowManager().getDefaultDisplay();
                }
                
                if (display != null) {
                    android.view.Display.Mode[] modes = display.getSupportedModes();
                    if (modes != null && modes.length > 0) {
                        android.view.Display.Mode bestMode = modes[0];
                        for (android.view.Display.Mode mode : modes) {
                            if (mode.getRefreshRate() > bestMode.getRefreshRate()) {
                                bestMode = mode;
                            }
                        }
                        params.preferredDisplayModeId = bestMode.getModeId();
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                            // The mode id is set on all versions, while the refresh rate hint is
                            // added only on Android 11 and above.
                            params.preferredRefreshRate = bestMode.getRefreshRate();
                        }
                        window.setAttributes(params);
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Calls the WebView's onResume and resumeTimers right after super.onPause, so the page's
     * scripts and timers keep running while the activity is paused. resumeTimers acts on all
     * WebViews in the process, not just this one.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (bridge != null && bridge.getWebView() != null) {
            bridge.getWebView().onResume();
            bridge.getWebView().resumeTimers();
        }
    }

    /**
     * Does the same once the activity is no longer visible, so web-side playback logic keeps
     * running in the background.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (bridge != null && bridge.getWebView() != null) {
            bridge.getWebView().onResume();
            bridge.getWebView().resumeTimers();
        }
    }

    /**
     * Repeated on every focus change, gained or lost, so that a dialog or notification shade
     * taking focus does not leave the page paused.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (bridge != null && bridge.getWebView() != null) {
            bridge.getWebView().onResume();
            bridge.getWebView().resumeTimers();
        }
    }

    @Override
    public void onDestroy() {
        // shutdown lets tasks already queued finish but does not wait for them; bridge calls that
        // arrive later are rejected by the executor.
        super.onDestroy();
        try {
            audioBridgeExecutor.shutdown();
        } catch (Exception ignored) {}
    }
}
