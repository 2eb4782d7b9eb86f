package net.talveren.asdk.core.auth;

/**
 * The outcome of raising the user's grade: exactly one of these is called.
 */
public interface UpgradeListener {
    void onUpgrade();

    void onError();

    void onCancel();
}
