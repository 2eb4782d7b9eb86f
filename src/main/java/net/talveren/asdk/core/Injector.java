package net.talveren.asdk.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the SDK's shared objects by type. Modules bind them; a type that nothing binds gives null.
 */
public class Injector {
    private static final Map<Class<?>, Object> sBindings = new ConcurrentHashMap<Class<?>, Object>();

    /**
     * A set of bindings, added through Injector.addModules.
     */
    public static abstract class Module {
        protected abstract void configure();

        protected <T> void bind(Class<T> type, T instance) {
            sBindings.put(type, instance);
        }
    }

    public static void addModules(Module... modules) {
        for (Module module : modules) {
            module.configure();
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T getInstance(Class<T> type) {
        return (T) sBindings.get(type);
    }
}
