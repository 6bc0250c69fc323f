/*
 * Root view of the browser window that turns a released back key into browser actions. With a
 * fullscreen video it ends fullscreen, except on the tutorial pages, where the browser is
 * minimized instead. Otherwise it asks the page whether the select overlay is open and lets
 * BackPressCallback decide. Without a WebView the browser is minimized unless it already is. Other
 * keys keep their normal dispatch.
 */
package app.valberex.browser;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.LinearLayout;

// Root of the browser overlay window; handles the back key.
public class KeyInterceptLayout extends LinearLayout {
    public final ServiceInitializer initializer;

    public KeyInterceptLayout(ServiceInitializer initializer, Context context) {
        super(context);
        this.initializer = initializer;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key release is handled, so one press acts once; the down event goes through
        // normal dispatch.
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if(initializer.browser.customView != null) {
                boolean webEnabled = true;

                if(initializer.browser.webView != null) {
                    if(initializer.browser.webView.getUrl().startsWith("http://browser-site.example/tutorial") || initializer.browser.webView.getUrl().startsWith("https://browser-site.example/tutorial")) {
                        webEnabled = false;
                    }
                }

                if(webEnabled) {
                    initializer.browser.customViewCallback.onCustomViewHidden();
                    return true;
                }
            }
            else {
                if (initializer.browser.webView != null) {
                    initializer.browser.webView.evaluateJavascript(
                            "(function() { return document.getElementById('a447675626778065162394627142897') ? 1:0; })();", new BackPressCallback(this)
                    );

                    return true;
                }
                else {
                    if (initializer.browser.isMinimized()) {
                        return true;
                    }
                }
            }

            initializer.browser.minimize();
            return true;
        }

        return super.dispatchKeyEvent(event);
    }
}
