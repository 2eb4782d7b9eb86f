package net.talveren.asdk.core.fragutil;

/**
 * Makes untitled progress dialogs that show the please-wait message.
 */
public class DefaultProgressDialogFragmentFactory implements ProgressDialogFragmentFactory {
    @Override
    public SimpleProgressDialogFragment newFragment() {
        return SimpleProgressDialogFragment.newInstance(new SimpleProgressDialogFragment.Settings());
    }
}
