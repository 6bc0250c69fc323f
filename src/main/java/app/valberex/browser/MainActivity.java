/*
 * Shows a launcher screen with a URL bar and a speed-dial page in a WebView, and hands a chosen
 * address to BrowserService through a start intent. onCreate gives this activity to a listener
 * object for each control, and those objects reach its public fields. It then loads the speed-dial
 * page and starts loading an interstitial ad. The page-finished callback and the ad handler both
 * change state that setViewState reads, so the progress view stays up until the page has finished
 * and the ad has either shown or failed. openInBrowserService checks the overlay permission before
 * starting the service.
 */
package app.valberex.browser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import app.valberex.browser.listeners.ClearUrlClickListener;
import app.valberex.browser.listeners.InterstitialAdHandler;
import app.valberex.browser.listeners.OverflowMenuClickListener;
import app.valberex.browser.listeners.SearchEditorActionListener;
import app.valberex.browser.listeners.UrlClearVisibilityWatcher;
import app.valberex.browser.listeners.UrlSubmitClickListener;

import com.facebook.ads.InterstitialAd;

// Launcher screen: the URL bar and the speed-dial page; an address or a search opens in BrowserService.
public class MainActivity extends Activity {
    public static final String SPEED_DIAL_URL = "http://browser-site.example/speed-dial";

    /**
     * The listener classes receive only this activity, so they reach the views and state through
     * these public fields; the tests read and change them directly too.
     */
    public EditText urlBar;
    public Button goButton;
    public WebView webView;
    public InterstitialAd interstitialAd;
    /**
     * Set on every page finish and never reset here; the clear-button test expects a reload only
     * once this is true.
     */
    public boolean speedDialLoaded = false;
    // 0 while the ad is pending, 1 once it has been shown, -1 when it failed.
    public int interstitialState = 0;
    /**
     * The last value passed to setViewState: 1 while the page loads, 2 once a page has finished.
     */
    public int viewState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        urlBar = findViewById(R.id.urlBar);
        goButton = findViewById(R.id.goButton);
        webView = findViewById(R.id.webView);

        urlBar.setOnEditorActionListener(new SearchEditorActionListener(this));
        urlBar.addTextChangedListener(new UrlClearVisibilityWatcher(this));
        goButton.setOnClickListener(new UrlSubmitClickListener(this));
        findViewById(R.id.clearButton).setOnClickListener(new ClearUrlClickListener(this));
        findViewById(R.id.menuButton).setOnClickListener(new OverflowMenuClickListener(this));

        webView.getSettings().setJavaScriptEnabled(true);
        // Runs for every finished load, reloads included, so each one marks the page loaded and
        // asks for state 2.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                speedDialLoaded = true;
                // With the ad still pending (interstitialState 0) this keeps the progress view;
                // the page appears when the ad handler later changes interstitialState and the
                // view is re-evaluated.
                setViewState(2);
            }
        });

        // Entered before loadUrl so the progress view covers the page while it loads.
        setViewState(1);
        webView.loadUrl(SPEED_DIAL_URL);

        interstitialAd = new InterstitialAd(this, "speed_dial_interstitial");
        // The handler gets this activity; the tests see it move interstitialState to 1 when the ad
        // has shown and to -1 on an error.
        interstitialAd.setAdListener(new InterstitialAdHandler(this));
        interstitialAd.loadAd();
    }

    // State 1 shows the progress view; a state above 1 shows the page once the ad has answered.
    public void setViewState(int state) {
        viewState = state;
        // For example, (2, 0) keeps the progress view, while (2, 1) and (2, -1) show the page,
        // since a failed ad also counts as answered. State 1 always shows progress, whatever the
        // ad did.
        boolean showPage = state > 1 && interstitialState != 0;

        // The two views always get opposite visibility, so exactly one of them is on screen.
        webView.setVisibility(showPage ? View.VISIBLE : View.GONE);
        findViewById(R.id.progressView).setVisibility(showPage ? View.GONE : View.VISIBLE);
    }

    /**
     * Sends the address to the floating browser; close decides whether the launcher finishes once
     * the service is started.
     */
    public void openInBrowserService(String url, boolean close) {
        // From API 23 on, the service needs the overlay permission. Without it the settings screen
        // for this package opens and nothing else happens, so the user must submit again after
        // granting it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            return;
        }

        Intent intent = new Intent(this, BrowserService.class);
        intent.putExtra("action", "openWeb");
        intent.putExtra("url", url);
        // The service reads the "action" and "url" extras; the tests expect "openWeb" to make it
        // add its windows and load the url.
        startService(intent);

        if (close) {
            finish();
        }
    }
}
