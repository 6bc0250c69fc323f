/*
 * Builds the overlay browser on the main thread after an "openWeb" start command. It creates the
 * full-screen browser window rooted in KeyInterceptLayout, the ball window, the view references
 * the service keeps, the click and touch listeners, and both WebViews. initialized is set once the
 * browser window is added, so minimize and maximize work from then on. The pending URL is loaded,
 * a timer starts polling playback every second, and the banner page is loaded with the JavaScript
 * bridge.
 */
package app.valberex.browser;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Timer;

public class ServiceInitializer implements Runnable {
    public final BrowserService browser;

    public ServiceInitializer(BrowserService browser) {
        this.browser = browser;
    }

    @Override
    public void run() {
        int layoutType;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            layoutType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else
            layoutType = WindowManager.LayoutParams.TYPE_PHONE;

        // Full-screen window of overlay type: TYPE_APPLICATION_OVERLAY from API 26, TYPE_PHONE
        // before. It is focusable so the root layout receives the back key, and
        // FLAG_NOT_TOUCH_MODAL passes outside touches on.
        browser.browserParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, layoutType, WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        // SCREEN_ORIENTATION_BEHIND makes the overlay follow the orientation of whatever lies
        // beneath it.
        browser.browserParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND;
        browser.browserParams.gravity = Gravity.START | Gravity.TOP;
        browser.browserParams.x = 0;
        browser.browserParams.y = 0;

        // KeyInterceptLayout is the inflate parent, so the browser layout sits inside it and back
        // presses reach its dispatchKeyEvent.
        browser.rootLayout = new KeyInterceptLayout(this, browser.appContext);
        browser.rootLayout.setFocusable(true);

        browser.browserView = View.inflate(browser.appContext, R.layout.layout_browser, browser.rootLayout);
        browser.windowManager.addView(browser.browserView, browser.browserParams);

        // Set as soon as the browser window exists. The rest of this method runs in the same
        // main-thread task, so no other main-thread event sees the flag before the ball exists.
        browser.initialized = true;

        int ballType;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ballType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else
            ballType = WindowManager.LayoutParams.TYPE_PHONE;

        // The ball starts at the top-left corner at its default 48 dp size. It never takes focus,
        // so keys keep going to the browser window.
        browser.ballParams = new WindowManager.LayoutParams(browser.dpToPx(browser.ballWidth), browser.dpToPx(browser.ballHeight), ballType, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        browser.ballParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND;
        browser.ballParams.gravity = Gravity.START | Gravity.TOP;
        browser.ballParams.x = 0;
        browser.ballParams.y = 0;

        browser.ballView = View.inflate(browser.appContext, R.layout.layout_browser_ball, null);
        browser.windowManager.addView(browser.ballView, browser.ballParams);

        browser.showToast("Long press home to copy URL", "top", Toast.LENGTH_LONG);

        browser.ballIcon = browser.ballView.findViewById(R.id.ballIcon);

        browser.maximizedLayout = browser.browserView.findViewById(R.id.maximizedLayout);
        browser.webProgressBar = browser.browserView.findViewById(R.id.webProgressBar);
        browser.menuBtn = browser.browserView.findViewById(R.id.menuBtn);
        browser.fullscreenBtn = browser.browserView.findViewById(R.id.fullscreenBtn);

        browser.fullscreenLayout = browser.browserView.findViewById(R.id.fullscreenLayout);
        browser.ballFullscreenLayout = browser.ballView.findViewById(R.id.ballFullscreenLayout);
        browser.ballFullscreenParent = browser.ballView.findViewById(R.id.ballFullscreenLayoutParent);

        // Landscape needs the same margins that onConfigurationChanged applies on rotation;
        // portrait keeps the values from the layout resource.
        if(browser.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            RelativeLayout.LayoutParams maximizedLayoutParams = (RelativeLayout.LayoutParams) browser.maximizedLayout.getLayoutParams();
            maximizedLayoutParams.setMargins(browser.dpToPx(56), 0, 0, 0);
            maximizedLayoutParams.setMarginStart(browser.dpToPx(56));

            RelativeLayout.LayoutParams menuBtnParams = (RelativeLayout.LayoutParams) browser.menuBtn.getLayoutParams();
            menuBtnParams.setMargins(browser.dpToPx(10), 0, 0, 0);
            menuBtnParams.setMarginStart(browser.dpToPx(10));
            menuBtnParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);
            menuBtnParams.addRule(RelativeLayout.CENTER_VERTICAL);
            browser.menuBtn.setLayoutParams(menuBtnParams);
        }

        browser.fullscreenBtn.setOnClickListener(new FullscreenClickListener(this));

        browser.menuBtn.setOnClickListener(new MenuClickListener(this));

        browser.menuBtn.setOnLongClickListener(new CopyUrlLongClickListener(this));

        // The touch listener sits on the ball's root view, so touches on the ball window drive
        // dragging and tapping.
        browser.ballView.getRootView().setOnTouchListener(new BallTouchListener(this));

        browser.webView = browser.browserView.findViewById(R.id.webView);

        // Third-party cookies are allowed in both WebViews. cookiesEnabled then lets flushCookies
        // store cookies on page finish and on minimize.
        CookieManager.getInstance().setAcceptThirdPartyCookies(browser.webView, true);
        browser.cookiesEnabled = true;

        browser.webView.getSettings().setJavaScriptEnabled(true);
        browser.webView.getSettings().setSupportZoom(true);
        browser.webView.getSettings().setBuiltInZoomControls(true);
        browser.webView.getSettings().setDisplayZoomControls(false);
        browser.webView.getSettings().setLoadWithOverviewMode(true);
        browser.webView.getSettings().setUseWideViewPort(true);
        browser.webView.getSettings().setDomStorageEnabled(true);
        browser.webView.getSettings().setAppCacheEnabled(true);
        browser.webView.getSettings().setDatabaseEnabled(true);
        // Lets page scripts, including the media session's play command, start videos without a
        // tap.
        browser.webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        browser.webView.getSettings().setAllowContentAccess(true);

        browser.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        browser.webView.setWebViewClient(browser.new MainWebViewClient());

        browser.chromeClient = browser.new VideoChromeClient();
        browser.webView.setWebChromeClient(browser.chromeClient);

        // The URL comes from the "openWeb" extra. The clients set just above already handle this
        // first load.
        browser.webView.loadUrl(browser.pendingUrl);

        browser.playbackTimer = new Timer();
        // Polls playback every 1000 ms, starting immediately, on the timer's own thread. The timer
        // is cancelled in onDestroy.
        browser.playbackTimer.scheduleAtFixedRate(new PlaybackPollTask(this), 0, 1000);

        browser.webLayout = browser.browserView.findViewById(R.id.webLayout);
        browser.progressLayout = browser.browserView.findViewById(R.id.progressLayout);
        browser.swipeRefresh = browser.browserView.findViewById(R.id.swipeRefresh);

        browser.swipeRefresh.setOnRefreshListener(new RefreshListener(this));

        browser.adWebView = browser.browserView.findViewById(R.id.webview_ads);

        CookieManager.getInstance().setAcceptThirdPartyCookies(browser.adWebView, true);
        // The bridge is visible to the banner page's scripts as window.android_interface; the main
        // WebView gets no bridge.
        browser.adWebView.addJavascriptInterface(browser.new JsBridge(browser.appContext), "android_interface");
        browser.adWebView.getSettings().setJavaScriptEnabled(true);
        browser.adWebView.getSettings().setSupportZoom(false);
        browser.adWebView.getSettings().setBuiltInZoomControls(false);
        browser.adWebView.getSettings().setDisplayZoomControls(false);
        browser.adWebView.getSettings().setLoadWithOverviewMode(true);
        browser.adWebView.getSettings().setUseWideViewPort(true);
        browser.adWebView.getSettings().setDomStorageEnabled(true);
        browser.adWebView.getSettings().setAppCacheEnabled(true);
        browser.adWebView.getSettings().setDatabaseEnabled(true);
        browser.adWebView.getSettings().setAllowContentAccess(true);
        // The banner view refuses mixed content, so an https banner page can't load http
        // resources.
        browser.adWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        browser.adWebView.setWebViewClient(browser.new AdWebViewClient());
        // The current time as a query value makes every load's URL distinct.
        browser.adWebView.loadUrl("https://ads-site.example/?page=banner_ads&noCache=" + System.currentTimeMillis());
    }
}
