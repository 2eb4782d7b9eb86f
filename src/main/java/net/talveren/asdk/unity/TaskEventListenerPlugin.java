/*
 * Lets Unity subscribe to platform task events. Each registration wraps a filter in a
 * TaskEventListener, which translates Unity's dialog and event numbers through two static lookup
 * tables and sends one success message per matching event. Listeners are tracked in a static table
 * under a key built from the callback name, dialog type and event type. Unregistering with the
 * same three values therefore removes exactly that listener from the platform. The tables are
 * filled by the constructor of the eagerly created singleton when the class is initialized.
 */
package net.talveren.asdk.unity;

import java.util.Hashtable;
import java.util.Map;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.GreePlatformListener;
import net.talveren.asdk.core.GLog;

public class TaskEventListenerPlugin extends UnityMessageSender {

    private static String TAG = TaskEventListenerPlugin.class.getSimpleName();
    public static GreePlatformListener greePlatformListener;
    private static Hashtable<Integer, Integer> dialogTypeMap = new Hashtable<Integer, Integer>();
    private static Hashtable<Integer, Integer> eventTypeMap = new Hashtable<Integer, Integer>();
    /**
     * Must stay declared after the two maps: static fields initialize in order, and this
     * constructor writes into them.
     */
    private static TaskEventListenerPlugin plugin = new TaskEventListenerPlugin();
    /**
     * Keyed by "callBackMethodName-dialogType-eventType", for example "OnOpen-2-1". Registering
     * the same key again replaces the earlier listener, in the platform as well.
     */
    private static Hashtable<String, GreePlatformListener.TaskEventListener> taskEventListeners = new Hashtable<String, GreePlatformListener.TaskEventListener>();

    private TaskEventListenerPlugin() {
        populateDialogTypeMap();
        populateEventTypeMap();
    }

    public static TaskEventListenerPlugin getInstance() {
        return plugin;
    }

    /**
     * The listener stays registered until it is unregistered or replaced, and it sends one success
     * message per matching event. A dialogType missing from dialogTypeMap never matches.
     */
    public static void registerTaskEventListener(final String gameObjectName, final String guid, final int eventType, final int dialogType, final String callBackMethodName) {
        GLog.d(TAG, "registerTaskEventListener ");
        GreePlatformListener.TaskEventListener listener = new GreePlatformListener.TaskEventListener() {

            @Override
            public void onEvent(Map<String, Object> param) {
                int classType = GreePlatformListener.getClassType(param);
                int responseType = GreePlatformListener.getEventType(param);
                // All three checks must pass. For example, eventType 1 with dialogType 2 matches
                // only an SDK event of type 1 whose class type is 101.
                if (isTheRightEvent(eventType, responseType)
                        && dialogTypeMap.containsKey(dialogType)
                        && classType == dialogTypeMap.get(dialogType)) {
                    GLog.d(TAG,"onEvent - eventType: " + responseType + " - DialogType: "+dialogType);
                    // The success message carries an empty payload; the guid alone tells Unity
                    // which subscription fired.
                    sendSuccessTaskEventMessage(gameObjectName, guid, "");

                }
            }
        };

        String taskEventListenerKey = callBackMethodName + "-" +dialogType + "-" + eventType;

        // put returns the listener being replaced. That listener is unregistered before the new
        // one is registered, so one key never leaves two listeners active.
        GreePlatformListener.TaskEventListener previous = taskEventListeners.put(taskEventListenerKey, listener);
        if (previous != null) {
            GreePlatform.instance().unRegisterTaskEventListener(previous);
        }
        GLog.d(TAG,"registerTaskEventListener");
        GreePlatform.instance().registerTaskEventListener(listener);
    }

    /**
     * The key must come from the same three values used when registering; an unknown key only logs
     * a warning.
     */
    public void unRegisterTaskEventListener(final int eventType, final int dialogType, String callBackMethodName) {

        final String taskEventListenerKey = callBackMethodName + "-" +dialogType + "-" + eventType;
        if(taskEventListeners.containsKey(taskEventListenerKey)){
            GLog.d(TAG,"unRegister TaskEvent Listener  - eventType"+ eventType +" - DialogType: "+dialogType);
            GreePlatformListener.TaskEventListener listenerToErase = taskEventListeners.get(taskEventListenerKey);
            taskEventListeners.remove(taskEventListenerKey);
            GreePlatform.instance().unRegisterTaskEventListener(listenerToErase);
        }else{
            GLog.w(TAG,"unRegisterTaskEventListener fails. NO Listener registered with that key");
        }
    }

    // Maps the Unity dialog type to the SDK class type.
    private void populateDialogTypeMap(){
        dialogTypeMap.put(0, 1);
        dialogTypeMap.put(1, 2);
        dialogTypeMap.put(2, 101);
        dialogTypeMap.put(3, 102);
        dialogTypeMap.put(4, 103);
        dialogTypeMap.put(5, 104);
        dialogTypeMap.put(6, 105);
        // Dialog types 7, 8 and 4096 share class type 0, so listeners for any of them fire on the
        // same events.
        dialogTypeMap.put(7, 0);
        dialogTypeMap.put(8, 0);
        dialogTypeMap.put(4096, 0);
    }

    /**
     * For example, eventType 3 accepts only SDK event 8, and eventType 2 accepts SDK events 2 and
     * 3. An eventType missing from the table, such as 4, matches nothing.
     */
    private static boolean isTheRightEvent(int eventType,int responseType){
        // SDK event type 3 is also accepted for task event type 2.
      return (eventTypeMap.containsKey(eventType) && responseType == eventTypeMap.get(eventType))||
                (responseType == 3 && eventType == 2);
    }

    // Maps the Unity task event type to the SDK event type.
    private void populateEventTypeMap(){
        eventTypeMap.put(1, 1);
        eventTypeMap.put(2, 2);
        eventTypeMap.put(3, 8);
    }

}
