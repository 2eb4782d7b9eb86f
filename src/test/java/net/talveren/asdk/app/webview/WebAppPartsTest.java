package net.talveren.asdk.app.webview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import net.talveren.asdk.R;
import net.talveren.asdk.core.ui.CommandInterface;
import net.talveren.asdk.core.ui.GreeWebView;

/** The parts of the web-app view that stand on their own: the old-markup transport and BGM loops. */
@RunWith(RobolectricTestRunner.class)
public class WebAppPartsTest {

    @Test
    public void oldMarkupCommandsReachTheCallbackTheirNameChooses() {
        GreeWebView view = new GreeWebView(RuntimeEnvironment.getApplication());
        view.setUp();
        final List<String> heard = new ArrayList<String>();
        view.addNewListener(new CommandInterface.OnCommandListenerAdapter() {
            @Override
            public void onCommand(CommandInterface cmdIf, String cmd, JSONObject params) {
                heard.add(cmd + " " + params);
            }

            @Override
            public void onLogout(CommandInterface cmdIf, JSONObject params) {
                heard.add("onLogout");
                cmdIf.executeCallback(params.optString("callback"), new JSONObject());
            }
        });
        CommandInterface page = (CommandInterface) shadowOf(view).getJavascriptInterface("GreeCommand");
        page.send("logout", "{\"callback\":\"done\"}");
        page.send("fly", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[logout {\"callback\":\"done\"}, onLogout, fly {}]", heard.toString());
        assertEquals("javascript:done({});", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void aReusedManagerPlaysEveryLoopOfALaterTrack() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        Context context = RuntimeEnvironment.getApplication();
        WebAppSoundManager bgm = new WebAppSoundManager();
        for (int track = 0; track < 2; track++) {
            bgm.setUp(context, R.raw.sound_placeholder, "sound_placeholder");
            bgm.setLoopCount(1);
            bgm.soundPlay();
            shadowOf(bgm.getMediaPlayer()).invokeCompletionListener();
            assertEquals("replays once", WebAppSoundManager.SM_STATE_PLAY, bgm.getStatus());
            shadowOf(bgm.getMediaPlayer()).invokeCompletionListener();
            assertEquals("then stops", WebAppSoundManager.SM_STATE_EMPTY, bgm.getStatus());
        }
    }
}
