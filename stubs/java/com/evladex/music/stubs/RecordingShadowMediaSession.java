package com.evladex.music.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the system's media session service, which under Robolectric takes what a session
 * sets and keeps nothing: keeps the last metadata, playback state and callback the app set, as it
 * set them, so the host can show them and press buttons as a lock screen or a controller would.
 */
@Implements(MediaSession.class)
public class RecordingShadowMediaSession extends ShadowMediaSession {
    @RealObject private MediaSession session;
    private MediaMetadata metadata;
    private PlaybackState playbackState;
    private MediaSession.Callback callback;

    @Implementation
    protected void setCallback(MediaSession.Callback callback, Handler handler) {
        this.callback = callback;
        reflector(SessionReflector.class, session).setCallback(callback, handler);
    }

    @Implementation
    protected void setMetadata(MediaMetadata metadata) {
        this.metadata = metadata;
        reflector(SessionReflector.class, session).setMetadata(metadata);
    }

    @Implementation
    protected void setPlaybackState(PlaybackState state) {
        this.playbackState = state;
        reflector(SessionReflector.class, session).setPlaybackState(state);
    }

    public MediaMetadata getMetadata() {
        return metadata;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    /** The app's callback, which media buttons and controllers reach through the system. */
    public MediaSession.Callback getCallback() {
        return callback;
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);

        @Direct
        void setMetadata(MediaMetadata metadata);

        @Direct
        void setPlaybackState(PlaybackState state);
    }
}
