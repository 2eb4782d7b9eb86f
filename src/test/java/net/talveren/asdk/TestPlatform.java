package net.talveren.asdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.TreeMap;

import org.robolectric.RuntimeEnvironment;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.stub.PlatformServer;

/** The set-up the tests share: the server stand-in, the user's token, and the messages sent to Unity. */
public class TestPlatform {
    private static final String[] TOKEN_KEYS = {"oauthAccessToken", "oauthAccessTokenSecret", "oauthUserId"};

    /** Starts the server stand-in and initializes the platform against it. */
    public static PlatformServer start() throws Exception {
        return start(new TreeMap<String, Object>());
    }

    /** Starts the server stand-in and initializes the platform against it, with these options besides serverUrl. */
    public static PlatformServer start(Map<String, Object> options) throws Exception {
        PlatformServer server = PlatformServer.start(0);
        options.put("serverUrl", server.getUrl());
        GreePlatform.initialize(RuntimeEnvironment.getApplication(), R.xml.gree_platform_configuration, options);
        return server;
    }

    /** Puts a token the server issued for the user in CoreData, without the user id. */
    public static void putToken(PlatformServer server, String userId) {
        String[] token = server.issueToken(userId);
        CoreData.put("oauthAccessToken", token[0]);
        CoreData.put("oauthAccessTokenSecret", token[1]);
    }

    /** Signs the user in: a token the server issued, and the user id, in CoreData. */
    public static void signIn(PlatformServer server, String userId) {
        putToken(server, userId);
        CoreData.put("oauthUserId", userId);
    }

    /** Takes the token and the user id out of CoreData; the local user stays. */
    public static void clearToken() {
        for (String key : TOKEN_KEYS) {
            CoreData.put(key, null);
        }
    }

    /** Signs out: no token, no user id, no local user. */
    public static void signOut() {
        clearToken();
        GreePlatform.setLocalUser(null);
    }

    /** Captures what the stand-in UnitySendMessage prints to System.out, until restore. */
    public static class Unity {
        private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
        private final PrintStream mStdout;

        public Unity() throws Exception {
            mStdout = System.out;
            System.setOut(new PrintStream(mOut, true, "UTF-8"));
        }

        public void restore() {
            System.setOut(mStdout);
        }

        /** The messages sent to Unity, one a line, once there are count of them (bounded wait). */
        public String await(int count) throws Exception {
            String out = "";
            for (int i = 0; i < 300; i++) {
                Wait.forPlatformThread();
                shadowOf(Looper.getMainLooper()).idle();
                out = mOut.toString("UTF-8");
                if (out.split("UnitySendMessage ", -1).length > count) {
                    break;
                }
                Thread.sleep(10);
            }
            mOut.reset();
            return messages(out);
        }

        /** The messages sent to Unity since the last call, one a line (after three turns of the platform thread and main looper). */
        public String sent() throws Exception {
            for (int i = 0; i < 3; i++) {
                Wait.forPlatformThread();
                shadowOf(Looper.getMainLooper()).idle();
            }
            String out = mOut.toString("UTF-8");
            mOut.reset();
            return messages(out);
        }

        private static String messages(String out) {
            StringBuilder lines = new StringBuilder();
            for (String line : out.split("\n")) {
                if (line.startsWith("UnitySendMessage ")) {
                    lines.append(line.substring(17)).append('\n');
                }
            }
            return lines.toString();
        }
    }
}
