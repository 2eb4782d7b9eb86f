/*
 * Holds one object inside a fragment with setRetainInstance(true), so the object outlives activity
 * recreation while the fragment stays in its FragmentManager.
 */
package net.talveren.asdk.core.fragutil;

import android.support.v4.app.Fragment;

public class RetainedObjectFragment extends Fragment {
    private String uniqueTag;
    private Object retainedObject;
    
    private static int idCounter = 0;
    
    public static synchronized RetainedObjectFragment newInstance(Object object) {
        RetainedObjectFragment rof = new RetainedObjectFragment();
        rof.setRetainInstance(true);
        // The synchronized counter gives each instance a distinct tag: the class name plus -0, -1
        // and so on.
        rof.uniqueTag = RetainedObjectFragment.class.getName() + "-" + idCounter++;
        rof.retainedObject = object;
        return rof;
    }

    public String getUniqueTag() {
        return uniqueTag;
    }

    public Object getRetainedObject() {
        return retainedObject;
    }    
}
