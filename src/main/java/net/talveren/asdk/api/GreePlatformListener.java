package net.talveren.asdk.api;

import java.util.Map;

/**
 * Task events: each carries its class type (what sent it) and event type (what happened).
 */
public class GreePlatformListener {
    public static final String CLASS_TYPE = "classType";
    public static final String EVENT_TYPE = "eventType";
    public static final String TARGET = "target";

    public interface TaskEventListener {
        void onEvent(Map<String, Object> param);
    }

    public static int getClassType(Map<String, Object> param) {
        return (Integer) param.get(CLASS_TYPE);
    }

    public static int getEventType(Map<String, Object> param) {
        return (Integer) param.get(EVENT_TYPE);
    }
}
