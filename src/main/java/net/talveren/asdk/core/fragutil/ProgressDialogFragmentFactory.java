package net.talveren.asdk.core.fragutil;

/**
 * Makes the progress dialog fragments that {@link LoadWaitRetainManager} shows while it loads.
 */
public interface ProgressDialogFragmentFactory {
    SimpleProgressDialogFragment newFragment();
}
