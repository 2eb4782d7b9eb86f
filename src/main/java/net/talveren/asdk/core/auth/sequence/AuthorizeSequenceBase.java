package net.talveren.asdk.core.auth.sequence;

import android.content.Context;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.auth.SetupActivity;
import net.talveren.asdk.core.util.DeviceInfo;

/**
 * A sign-in sequence: start(listener) runs it, and it ends in exactly one of the listener's calls.
 */
public abstract class AuthorizeSequenceBase {
    protected final Context mContext;
    protected final String mServiceCode;
    protected IAuthorizer mAuthorizer = Injector.getInstance(IAuthorizer.class);
    protected SetupActivity.SetupListener mListener;
    /** Whether the install has its uuid already. */
    protected boolean mHasUuid;

    public AuthorizeSequenceBase(Context context, String serviceCode) {
        mContext = context;
        mServiceCode = serviceCode;
    }

    public void start(SetupActivity.SetupListener listener) {
        mListener = listener;
        mHasUuid = DeviceInfo.getUuid() != null;
        run();
    }

    protected abstract void run();
}
