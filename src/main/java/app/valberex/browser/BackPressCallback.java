/*
 * Decides what a back press does, using the result of the script KeyInterceptLayout runs. A result
 * of 1 removes the page overlay that the select-replacement script built. Otherwise the WebView
 * goes back in history, and with no history a maximized browser is minimized.
 */
package app.valberex.browser;

import android.webkit.ValueCallback;

public class BackPressCallback implements ValueCallback<String> {
    public final KeyInterceptLayout layout;

    public BackPressCallback(KeyInterceptLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onReceiveValue(String data) {
        // Non-numeric results, such as the text "null" from a failed script, are ignored.
        if (layout.initializer.browser.isNumeric(data)) {
            if (Integer.parseInt(data) == 1) {
                layout.initializer.browser.webView.loadUrl("javascript:(function() { try { document.getElementById('a447675626778065162394627142897').remove(); } catch(e) { } })();");
            } else if (layout.initializer.browser.webView.canGoBack()) {
                layout.initializer.browser.webView.goBack();
            } else if (!layout.initializer.browser.isMinimized()) {
                layout.initializer.browser.minimize();
            }
        }
    }
}
