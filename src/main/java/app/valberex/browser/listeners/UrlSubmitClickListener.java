package app.valberex.browser.listeners;

import android.util.Patterns;
import android.view.View;

import app.valberex.browser.MainActivity;
import app.valberex.browser.util.StringHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds a URL from the address bar when the button is clicked, using the same rules as the
 * keyboard Go handler, and opens it through the activity.
 */
public class UrlSubmitClickListener implements View.OnClickListener {
    private final MainActivity activity;

    public UrlSubmitClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onClick(View view) {
        String url = this.activity.urlBar.getText().toString();
        if (Patterns.WEB_URL.matcher(url).matches()) {
            if (!url.toLowerCase().startsWith("http://")) {
                if (!url.toLowerCase().startsWith("https://")) {
                    url = StringHelper.newBuilderWith("http://").append(url).toString();
                }
            }
        } else {
            // Anything else is URL-encoded as UTF-8 and appended as the search query. For example,
            // "a b" becomes "...search?q=a+b".
            StringBuilder builder = StringHelper.newBuilderWith("https://www.google.com/search?q=");
            try {
                url = URLEncoder.encode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // If encoding fails, the query is empty and only the search base is opened.
                url = "";
            }
            url = builder.append(url).toString();
        }
        this.activity.openInBrowserService(url, true);
    }
}
