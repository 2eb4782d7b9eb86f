package net.talveren.asdk.core.auth;

/**
 * The outcome of a logout: exactly one of these is called.
 */
public interface LogoutListener {
    void onLogout();

    void onError();

    void onCancel();
}
