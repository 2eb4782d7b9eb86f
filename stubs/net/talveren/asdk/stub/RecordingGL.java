package net.talveren.asdk.stub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

/**
 * STAND-IN for the device's OpenGL ES 1.x under Robolectric, which has no GL: one object that is a
 * GL10, GL11 and GL11ExtensionPack, records each call as "name(arg, ...)" and hands out fresh
 * names (1, 2, ...) from the glGen* calls. Every other call returns 0, false or null.
 */
public class RecordingGL implements InvocationHandler {
    private final List<String> mCalls = Collections.synchronizedList(new ArrayList<String>());
    private int mNextName = 1;

    /** A new GL that records into the returned stand-in's calls(). */
    public static GL10 create(RecordingGL recorder) {
        return (GL10) Proxy.newProxyInstance(RecordingGL.class.getClassLoader(),
                new Class<?>[] { GL10.class, GL11.class, GL11ExtensionPack.class }, recorder);
    }

    /** The calls so far, in order. */
    public List<String> calls() {
        synchronized (mCalls) {
            return new ArrayList<String>(mCalls);
        }
    }

    public Object invoke(Object proxy, Method method, Object[] args) {
        if (method.getDeclaringClass() == Object.class) {
            return method.getName().equals("equals") ? Boolean.valueOf(proxy == args[0])
                    : method.getName().equals("hashCode") ? Integer.valueOf(System.identityHashCode(proxy)) : "RecordingGL";
        }
        if (method.getName().startsWith("glGen") && args.length == 3 && args[1] instanceof int[]) {
            int[] names = (int[]) args[1];
            for (int i = 0; i < (Integer) args[0]; i++) {
                names[(Integer) args[2] + i] = mNextName++;
            }
        }
        StringBuilder call = new StringBuilder(method.getName()).append('(');
        for (int i = 0; args != null && i < args.length; i++) {
            call.append(i == 0 ? "" : ", ").append(text(args[i]));
        }
        mCalls.add(call.append(')').toString());
        Class<?> type = method.getReturnType();
        if (type == int.class) {
            return 0;
        } else if (type == boolean.class) {
            return false;
        }
        return null;
    }

    private static String text(Object arg) {
        if (arg instanceof int[]) {
            return Arrays.toString((int[]) arg);
        } else if (arg instanceof float[]) {
            return Arrays.toString((float[]) arg);
        } else if (arg instanceof java.nio.Buffer) {
            return arg.getClass().getSimpleName();
        }
        return String.valueOf(arg);
    }
}
