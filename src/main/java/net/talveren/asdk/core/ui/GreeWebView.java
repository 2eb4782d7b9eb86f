package net.talveren.asdk.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The SDK's WebView. setUp enables JavaScript and installs the command transport (the page's
 * "GreeCommand" object) that passes the page's commands to the listeners added here.
 */
public class GreeWebView extends WebView {
    private final CommandInterface mCommandInterface = new CommandInterface(this);

    public GreeWebView(Context context) {
        super(context);
    }

    public GreeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GreeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setUp() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(mCommandInterface, "GreeCommand");
    }

    public void addNewListener(CommandInterface.OnCommandListener listener) {
        mCommandInterface.addNewListener(listener);
    }
}
