/*
 * On a result of 1 from the fullscreen script, waits 1000 ms on the current looper and then runs
 * BrowserServiceInnerTask. Any other result, including -1 or "null", does nothing.
 */
package app.valberex.browser;

import android.os.Handler;
import android.webkit.ValueCallback;

import app.valberex.browser.listeners.BrowserServiceInnerTask;

public class FullscreenResultCallback implements ValueCallback<String> {
    public final FullscreenClickListener listener;

    public FullscreenResultCallback(FullscreenClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceiveValue(String data) {
        if (listener.initializer.browser.isNumeric(data) && Integer.parseInt(data) == 1) {
            new Handler().postDelayed(new BrowserServiceInnerTask(this), 1000);
        }
    }
}
