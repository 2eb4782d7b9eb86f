/*
 * Resolves resource ids at run time through reflection: each typed method names a nested class of
 * net.talveren.asdk.R, and get reads the static int field called name.
 */
package net.talveren.asdk.core;

/**
 * Resource ids looked up by name; 0 for a name that has no resource.
 */
public class RR {
    private static final String TAG = RR.class.getSimpleName();

    public static int string(String name) {
        return get("string", name);
    }

    public static int drawable(String name) {
        return get("drawable", name);
    }

    public static int id(String name) {
        return get("id", name);
    }

    public static int layout(String name) {
        return get("layout", name);
    }

    public static int xml(String name) {
        return get("xml", name);
    }

    private static int get(String type, String name) {
        try {
            // For layout("main") this loads net.talveren.asdk.R$layout and reads its field main; a
            // missing class or field lands in the catch and is logged.
            return Class.forName("net.talveren.asdk.R$" + type).getField(name).getInt(null);
        } catch (Exception e) {
            GLog.e(TAG, "resource not found: " + type + "/" + name);
            return 0;
        }
    }
}
