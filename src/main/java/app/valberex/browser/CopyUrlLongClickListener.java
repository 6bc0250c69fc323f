/*
 * Copies the main WebView's current URL to the clipboard on a long press of the menu button and
 * confirms with a toast at the top. If no clipboard service is returned nothing is copied. The
 * press is consumed either way, so no normal click follows.
 */
package app.valberex.browser;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

public class CopyUrlLongClickListener implements View.OnLongClickListener {
    public final ServiceInitializer initializer;

    public CopyUrlLongClickListener(ServiceInitializer initializer) {
        this.initializer = initializer;
    }

    @Override
    public boolean onLongClick(View v) {
        ClipboardManager clipboardManager = (ClipboardManager) initializer.browser.getSystemService(Context.CLIPBOARD_SERVICE);

        if (clipboardManager != null) {
            ClipData clipData = ClipData.newPlainText("url", initializer.browser.webView.getUrl());
            clipboardManager.setPrimaryClip(clipData);

            initializer.browser.showToast("URL copied",  "top", Toast.LENGTH_SHORT);
        }

        return true;
    }
}
