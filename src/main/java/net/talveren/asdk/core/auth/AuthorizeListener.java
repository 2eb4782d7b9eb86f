package net.talveren.asdk.core.auth;

/**
 * The outcome of a sign-in: exactly one of these is called.
 */
public interface AuthorizeListener {
    void onAuthorized();

    void onError();

    void onCancel();
}
