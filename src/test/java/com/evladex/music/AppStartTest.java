/*
 * Launches the app through Host and checks three things: the bridge starts with an empty, idle
 * track, BackgroundAudioService is running, and WebView content debugging is off.
 */
package com.evladex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.evladex.music.stubs.Host;
import com.evladex.music.stubs.RecordingShadowWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launchRegistersTheBridgeAndStartsTheService() throws Exception {
        Host host = Host.launch();
        assertEquals("{}", host.call("getCurrentTrackJson"));
        assertEquals(false, host.call("isPlaying"));
        // Host.launch clears sInstance, so a value here means the service was created after
        // launch, by the settle() that Host.call runs.
        assertNotNull(BackgroundAudioService.sInstance);
        assertNotNull(host.service());
        assertFalse(RecordingShadowWebView.isWebContentsDebuggingEnabled());
    }
}
