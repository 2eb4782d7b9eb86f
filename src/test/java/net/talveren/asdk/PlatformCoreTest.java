/*
 * Robolectric tests of GreePlatform start-up: they initialize the platform from the app's XML
 * configuration and register a Recorder as task event listener. They then check the values
 * CoreData returns and the events the recorder logs, along with the thread each event arrived on.
 */
package net.talveren.asdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.GreePlatformListener;
import net.talveren.asdk.api.dashboard.GreePlatformDashboard;
import net.talveren.asdk.api.wallet.GreePlatformWallet;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.util.CoreData;

@RunWith(RobolectricTestRunner.class)
public class PlatformCoreTest {
    /**
     * Logs each event as class type and event type joined by a comma, with its thread kept at the
     * same index of a second list. Both lists are synchronized, since events may come from another
     * thread.
     */
    static class Recorder implements GreePlatformListener.TaskEventListener {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        final List<Thread> threads = Collections.synchronizedList(new ArrayList<Thread>());

        public void onEvent(Map<String, Object> param) {
            events.add(GreePlatformListener.getClassType(param) + "," + GreePlatformListener.getEventType(param));
            threads.add(Thread.currentThread());
        }
    }

    @Test
    public void initializeLoadsConfigurationAndOptionsWin() throws Exception {
        Map<String, Object> options = new TreeMap<String, Object>();
        // Options override the same key from the XML configuration; keys absent from the options,
        // such as consumerSecret, keep the configured value.
        options.put("consumerKey", "fromOptions");
        GreePlatform.initialize(RuntimeEnvironment.getApplication(), R.xml.gree_platform_configuration, options);
        Recorder recorder = new Recorder();
        GreePlatform.instance().registerTaskEventListener(recorder);
        // Registered after initialize yet still given event 0,6, which is posted to the main
        // looper and reaches the recorder on that thread once idled.
        ShadowLooper.idleMainLooper();
        assertEquals("15265", Core.getAppId());
        assertEquals("fromOptions", CoreData.get("consumerKey"));
        assertEquals("0f9d383c2f9404749ee24249d58d844f", CoreData.get("consumerSecret"));
        assertEquals("x", CoreData.get("absent", "x"));
        assertTrue(recorder.events.contains("0,6"));
        assertSame(Looper.getMainLooper().getThread(), recorder.threads.get(recorder.events.indexOf("0,6")));
        GreePlatform.instance().unRegisterTaskEventListener(recorder);
    }

    @Test
    public void dashboardAndWalletEventsComeFromThePlatformThread() throws Exception {
        GreePlatform.initialize(RuntimeEnvironment.getApplication(), R.xml.gree_platform_configuration, null);
        // Idling before registering keeps the initialize event out of this recorder, so it sees
        // only the dashboard and wallet events, in that order.
        ShadowLooper.idleMainLooper();
        Recorder recorder = new Recorder();
        GreePlatform.instance().registerTaskEventListener(recorder);
        new GreePlatformDashboard().initialize(RuntimeEnvironment.getApplication());
        new GreePlatformWallet().initialize(RuntimeEnvironment.getApplication());
        Wait.forPlatformThread();
        assertEquals(List.of("0,15", "0,16"), recorder.events);
        assertNotSame(Thread.currentThread(), recorder.threads.get(0));

        GreePlatform.instance().unRegisterTaskEventListener(recorder);
        // After unregistering, a further dashboard initialize adds nothing to the log.
        new GreePlatformDashboard().initialize(RuntimeEnvironment.getApplication());
        Wait.forPlatformThread();
        assertEquals(2, recorder.events.size());
    }
}
