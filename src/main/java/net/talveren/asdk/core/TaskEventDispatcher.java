/*
 * Builds one event map per dispatch from the caller's parameters plus the class type, event type
 * and target. It then hands that same map to each registered listener in turn. The listener list
 * is copy-on-write, so listeners may register or unregister during a dispatch without disturbing
 * the loop.
 */
package net.talveren.asdk.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.talveren.asdk.api.GreePlatformListener;

/**
 * Delivers task events to the registered listeners, on the thread that dispatches them.
 */
public class TaskEventDispatcher {
    private final List<GreePlatformListener.TaskEventListener> mListeners =
            new CopyOnWriteArrayList<GreePlatformListener.TaskEventListener>();

    public void registerListener(GreePlatformListener.TaskEventListener listener) {
        mListeners.add(listener);
    }

    public void unRegisterListener(GreePlatformListener.TaskEventListener listener) {
        mListeners.remove(listener);
    }

    public void dispatchEvent(int classType, int eventType, Object target, Map<String, Object> params) {
        // A new map for each dispatch leaves the caller's params map unchanged.
        Map<String, Object> event = new HashMap<String, Object>();
        if (params != null) {
            event.putAll(params);
        }
        // These three entries are put after the params, so they replace any params entries under
        // the same keys.
        event.put(GreePlatformListener.CLASS_TYPE, classType);
        event.put(GreePlatformListener.EVENT_TYPE, eventType);
        event.put(GreePlatformListener.TARGET, target);
        // The loop walks a snapshot of the list, so a listener added during dispatch gets only
        // later events. All listeners share one map, so a change one listener makes is seen by the
        // next.
        for (GreePlatformListener.TaskEventListener listener : mListeners) {
            listener.onEvent(event);
        }
    }
}
