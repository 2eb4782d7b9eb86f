package net.talveren.asdk.core.request;

public class Constants {
    /** How a GreeRequest is signed: not at all, 2-legged or 3-legged OAuth. */
    public enum OAUTH_TYPE {
        _NONE(BaseClient.SIGN_NONE), _2LEGGED(BaseClient.SIGN_CONSUMER), _3LEGGED(BaseClient.SIGN_USER);

        final int signing;

        OAUTH_TYPE(int signing) {
            this.signing = signing;
        }
    }
}
