package net.talveren.asdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.talveren.asdk.stub.PlatformServer;

/**
 * Unity's part of the start, run on its own (see the README): starts the server stand-in, launches
 * the activity (-Dactivity, default GreeCustomPlayerActivity) with the intent extras given as JSON
 * (-Dextras; an object value becomes a Bundle), then performs the plug-in calls of a text file
 * (-Dcalls), one a line: class, method, arguments as a JSON array. It prints each return value;
 * the stand-in UnitySendMessage prints what the plug-ins send back. In arguments, "@activity" is
 * the launched activity, "@server" at the start of a text is the stand-in's address and
 * "@response" is the response guid last sent to Unity.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private String mLastResponse;

    @Test
    public void run() throws Exception {
        final PrintStream out = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8") {
            @Override
            public void println(String line) {
                super.println(line);
                rememberResponse(line);
            }
        });
        PlatformServer server = PlatformServer.start(Integer.getInteger("port", 8380));
        try {
            Class<?> type = Class.forName("net.talveren.asdk.unity." + System.getProperty("activity", "GreeCustomPlayerActivity"));
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
            JSONObject extras = new JSONObject(System.getProperty("extras", "{}"));
            for (Iterator<String> it = extras.keys(); it.hasNext();) {
                String key = it.next();
                JSONObject bundle = extras.optJSONObject(key);
                if (bundle == null) {
                    intent.putExtra(key, extras.getString(key));
                } else {
                    Bundle data = new Bundle();
                    for (Iterator<String> names = bundle.keys(); names.hasNext();) {
                        String name = names.next();
                        data.putString(name, bundle.getString(name));
                    }
                    intent.putExtra(key, data);
                }
            }
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<Activity>) type, intent).setup().get();
            settle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                System.out.println("started " + started.getComponent().getClassName() + " " + started.getExtras());
            }
            for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "src/test/resources/calls-example.txt")), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] call = line.split("\\s+", 3);
                Object result = call(call[0], call[1], new JSONArray(call.length > 2 ? call[2] : "[]"), activity, server);
                System.out.println(call[0] + "." + call[1] + " -> " + result);
                settle();
            }
        } finally {
            server.stop();
            System.setOut(out);
        }
    }

    private void rememberResponse(String line) {
        String[] sent = line == null ? new String[0] : line.split(" ", 4);
        if (sent.length == 4 && sent[0].equals("UnitySendMessage")) {
            try {
                mLastResponse = new JSONObject(new JSONObject(sent[3]).getString("result")).getString("guid");
            } catch (Exception notAResponse) {
                // other messages carry no response
            }
        }
    }

    /**
     * Lets the platform thread and then the main thread finish what the call started, round after
     * round (a sign-in goes back and forth many times), until five rounds in a row find the main
     * thread with nothing to do; bounded.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0, quiet = 0; quiet < 5 && i < 500; i++) {
            Wait.forPlatformThread();
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private Object call(String className, String name, JSONArray args, Activity activity, PlatformServer server) throws Exception {
        Class<?> type = Class.forName(className.contains(".") ? className : "net.talveren.asdk.unity." + className);
        for (Method method : type.getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (!method.getName().equals(name) || params.length != args.length()) {
                continue;
            }
            Object[] values = new Object[params.length];
            for (int i = 0; i < params.length; i++) {
                Object arg = args.isNull(i) ? null : args.get(i);
                if (Context.class.isAssignableFrom(params[i])) {
                    values[i] = activity;
                } else if (params[i] == int.class) {
                    values[i] = args.getInt(i);
                } else if (params[i] == boolean.class) {
                    values[i] = args.getBoolean(i);
                } else if ("@response".equals(arg)) {
                    values[i] = mLastResponse;
                } else if (arg instanceof String && ((String) arg).startsWith("@server")) {
                    values[i] = server.getUrl() + ((String) arg).substring(7);
                } else {
                    values[i] = arg == null ? null : String.valueOf(arg);
                }
            }
            Object target = Modifier.isStatic(method.getModifiers()) ? null : type.getMethod("getInstance").invoke(null);
            return method.invoke(target, values);
        }
        throw new NoSuchMethodException(className + "." + name + " with " + args.length() + " arguments");
    }
}
