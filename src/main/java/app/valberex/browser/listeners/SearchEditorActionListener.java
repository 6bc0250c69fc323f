/*
 * Turns the address bar text into a URL when the keyboard's Go action fires, then opens it through
 * the activity.
 */
package app.valberex.browser.listeners;

import android.util.Patterns;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import app.valberex.browser.MainActivity;
import app.valberex.browser.util.StringHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SearchEditorActionListener implements TextView.OnEditorActionListener {
    private final MainActivity activity;

    public SearchEditorActionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Any other IME action returns false so the default handling still runs.
        if (actionId != EditorInfo.IME_ACTION_GO) {
            return false;
        }
        String url = this.activity.urlBar.getText().toString();
        if (Patterns.WEB_URL.matcher(url).matches()) {
            if (!url.toLowerCase().startsWith("http://")) {
                if (!url.toLowerCase().startsWith("https://")) {
                    url = StringHelper.newBuilderWith("http://").append(url).toString();
                }
            }
        } else {
            // Other text becomes a form-encoded web search query, so "cats & dogs" gives the
            // search URL ending "q=cats+%26+dogs".
            StringBuilder builder = StringHelper.newBuilderWith("https://www.google.com/search?q=");
            try {
                url = URLEncoder.encode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // If encoding throws, the query is left empty and the bare search URL is still
                // opened.
                url = "";
            }
            url = builder.append(url).toString();
        }
        this.activity.openInBrowserService(url, true);
        // Returning true marks the Go action as handled.
        return true;
    }
}
