package net.talveren.asdk.core.ui;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's command transport, installed by GreeWebView as the JavaScript object "GreeCommand".
 * The page sends GreeCommand.send(command, paramsJson); each listener hears onCommand and then the
 * callback named by the command, on the main thread. executeCallback runs a page function with a
 * JSON argument.
 */
public class CommandInterface {
    private static final String TAG = "CommandInterface";

    private final WebView mWebView;
    private final ArrayList<OnCommandListener> mListeners = new ArrayList<OnCommandListener>();

    public CommandInterface(WebView webView) {
        mWebView = webView;
    }

    public void addNewListener(OnCommandListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    /**
     * Called by the page.
     *
     * @param command command name, such as "control_sound" or "logout"
     * @param params the command's parameters as JSON text
     */
    @JavascriptInterface
    public void send(final String command, String params) {
        final JSONObject json;
        try {
            json = (params == null || params.length() == 0) ? new JSONObject() : new JSONObject(params);
        } catch (JSONException e) {
            GLog.e(TAG, "invalid parameters for " + command + " : " + params);
            return;
        }
        Core.runOnUiThread(new Runnable() {
            public void run() {
                ArrayList<OnCommandListener> listeners;
                synchronized (mListeners) {
                    listeners = new ArrayList<OnCommandListener>(mListeners);
                }
                for (OnCommandListener listener : listeners) {
                    dispatch(listener, command, json);
                }
            }
        });
    }

    /** The one place where a command name chooses the listener's callback. */
    private void dispatch(OnCommandListener listener, String command, JSONObject params) {
        listener.onCommand(this, command, params);
        if (command.equals("show_deposit_product_dialog")) {
            listener.onShowDepositProductDialog(this, params);
        } else if (command.equals("logout")) {
            listener.onLogout(this, params);
        } else if (command.equals("need_upgrade")) {
            listener.onNeedUpgrade(this, params);
        } else if (command.equals("confirm_deposit_order_sending")) {
            listener.onConfirmDepositOrderSending(this, params);
        }
    }

    /**
     * Runs the page's function named callback with json as its argument, on the main thread.
     */
    public void executeCallback(final String callback, final JSONObject json) {
        Core.runOnUiThread(new Runnable() {
            public void run() {
                mWebView.loadUrl("javascript:" + callback + "(" + json.toString() + ");");
            }
        });
    }

    public interface OnCommandListener {
        /** Every command, before the named callback. */
        void onCommand(CommandInterface cmdIf, String cmd, JSONObject params);
        void onShowDepositProductDialog(CommandInterface cmdIf, JSONObject params);
        void onLogout(CommandInterface cmdIf, JSONObject params);
        void onNeedUpgrade(CommandInterface cmdIf, JSONObject params);
        void onConfirmDepositOrderSending(CommandInterface cmdIf, JSONObject params);
    }

    /** Does nothing for each command; subclasses override what they handle. */
    public static class OnCommandListenerAdapter implements OnCommandListener {
        public void onCommand(CommandInterface cmdIf, String cmd, JSONObject params) {
        }

        public void onShowDepositProductDialog(CommandInterface cmdIf, JSONObject params) {
        }

        public void onLogout(CommandInterface cmdIf, JSONObject params) {
        }

        public void onNeedUpgrade(CommandInterface cmdIf, JSONObject params) {
        }

        public void onConfirmDepositOrderSending(CommandInterface cmdIf, JSONObject params) {
        }
    }
}
