/*
 * Tests two web-view pieces on their own under Robolectric. The GreeWebView's GreeCommand
 * JavaScript interface must pass an unknown command only to a listener's onCommand.
 * WebAppSoundManager must count loops afresh each time it is set up again, and refuse a sound the
 * media player cannot read.
 */
package net.talveren.asdk.app.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import net.talveren.asdk.R;
import net.talveren.asdk.core.ui.CommandInterface;
import net.talveren.asdk.core.ui.GreeWebView;

/** The parts of the web-app view that stand on their own: the old-markup transport and the sound manager. */
@RunWith(RobolectricTestRunner.class)
public class WebAppPartsTest {

    @Test
    public void anUnknownOldMarkupCommandReachesOnlyOnCommand() {
        GreeWebView view = new GreeWebView(RuntimeEnvironment.getApplication());
        // setUp is what registers the GreeCommand interface read below.
        view.setUp();
        final List<String> heard = new ArrayList<String>();
        // The dynamic proxy logs every listener method called with its last argument, so any
        // method besides onCommand would appear in the list.
        view.addNewListener((CommandInterface.OnCommandListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { CommandInterface.OnCommandListener.class }, (proxy, method, args) -> heard.add(method.getName() + " " + args[args.length - 1])));
        ((CommandInterface) shadowOf(view).getJavascriptInterface("GreeCommand")).send("fly", null);
        // The command is dispatched through the main looper, so nothing is heard until it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        // A null params string reaches the listener as an empty JSON object.
        assertEquals("[onCommand {}]", heard.toString());
    }

    @Test
    public void aReusedManagerPlaysEveryLoopOfALaterTrack() {
        // Giving every source a 1000 ms duration makes the placeholder sound playable; without it
        // setUp refuses the sound, as the last test shows.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        Context context = RuntimeEnvironment.getApplication();
        WebAppSoundManager bgm = new WebAppSoundManager();
        // Two passes on one manager: the second shows that setUp resets the loop counter left by
        // the first track.
        for (int track = 0; track < 2; track++) {
            bgm.setUp(context, R.raw.sound_placeholder, "sound_placeholder");
            // With a loop count of 1, the first completion replays the track and the second leaves
            // the manager empty.
            bgm.setLoopCount(1);
            bgm.soundPlay();
            shadowOf(bgm.getMediaPlayer()).invokeCompletionListener();
            assertEquals("replays once", WebAppSoundManager.SM_STATE_PLAY, bgm.getStatus());
            shadowOf(bgm.getMediaPlayer()).invokeCompletionListener();
            assertEquals("then stops", WebAppSoundManager.SM_STATE_EMPTY, bgm.getStatus());
        }
    }

    @Test
    public void aRawSoundThatCannotBePlayedIsRefused() {
        // no media info is given, so the player cannot read the sound
        assertFalse(new WebAppSoundManager().setUp(RuntimeEnvironment.getApplication(), R.raw.sound_placeholder, "sound_placeholder"));
    }
}
