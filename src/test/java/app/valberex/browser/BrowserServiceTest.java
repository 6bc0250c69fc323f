/*
 * Drives BrowserService under Robolectric through its start intents, views, web clients and script
 * callbacks, and checks the floating windows, notifications and page scripts that result. start()
 * grants the overlay permission and sends an openWeb command. Each later send() reuses the same
 * controller, so the commands reach the same service instance. After each step the main looper is
 * idled so that posted work runs before the assertions. The service starts a playback timer that
 * keeps asking the page for its state, so every test ends by cancelling it.
 */
package app.valberex.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BrowserServiceTest {
    /**
     * Serves as the openWeb url and as the address of the fake resource requests below.
     */
    private static final String URL = "http://example.org/";

    private ServiceController<BrowserService> controller;
    private BrowserService service;

    /**
     * Cancels the polling timer so it does not outlive the test; service is null in tests that
     * never built one, and the timer is null when the service stopped before creating it.
     */
    @After
    public void stopPolling() {
        if (service != null && service.playbackTimer != null) {
            service.playbackTimer.cancel();
        }
    }

    private static Intent intent(String action) {
        return new Intent(RuntimeEnvironment.getApplication(), BrowserService.class).putExtra("action", action);
    }

    /**
     * The permission must be granted before the first command; otherwise the service stops itself,
     * as the permission test shows.
     */
    private BrowserService start() {
        ShadowSettings.setCanDrawOverlays(true);
        controller = Robolectric.buildService(BrowserService.class, intent("openWeb").putExtra("url", URL)).create().startCommand(0, 1);
        service = controller.get();
        idle();
        return service;
    }

    /**
     * withIntent swaps the intent the controller delivers, so a second startCommand hands a new
     * action to the already-running service.
     */
    private void send(String action) {
        controller.withIntent(intent(action)).startCommand(0, 2);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * After start the expected windows are the browser view and the ball; dragging the ball adds a
     * close target as a third.
     */
    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews();
    }

    private ShadowWebView web() {
        return shadowOf(service.webView);
    }

    // The web engine's answer to the script the app evaluated last.
    @SuppressWarnings("unchecked")
    private <T extends ValueCallback<String>> T answer(Class<T> type, String value) {
        ValueCallback<String> callback = web().getLastEvaluatedJavascriptCallback();
        // Checking the callback's class confirms which script the service evaluated last before
        // its answer is fed back.
        assertTrue(type.isInstance(callback));
        callback.onReceiveValue(value);
        return (T) callback;
    }

    private boolean minimized() {
        return service.isMinimized();
    }

    /**
     * Down then up at the same point counts as a tap; a move in between drags the ball to the
     * move's raw coordinates.
     */
    private void touchBall(int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        service.ballView.dispatchTouchEvent(event);
        event.recycle();
    }

    private Notification notification() {
        // Looks the notification up by the service's own id, so it sees updates to it and not just
        // the first foreground post.
        return shadowOf(service.notificationManager).getNotification(service.notificationId);
    }

    @Test
    public void openWebAddsWindowsAndLoadsPage() {
        // One openWeb command is expected to do all of this: two overlay windows, the page loaded,
        // a foreground notification, an ad WebView with the bridge registered and mixed content
        // blocked, the playback timer running, and a hint toast.
        start();
        assertEquals(2, windows().size());
        assertTrue(windows().contains(service.browserView));
        assertTrue(windows().contains(service.ballView));
        assertEquals(URL, web().getLastLoadedUrl());
        assertFalse(minimized());

        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals("Hopa Browser", foreground.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tap here to open a browser", foreground.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shadowOf(service.adWebView).getJavascriptInterface("android_interface") instanceof BrowserService.JsBridge);
        assertTrue(shadowOf(service.adWebView).getLastLoadedUrl().startsWith("https://ads-site.example/?page=banner_ads"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, service.adWebView.getSettings().getMixedContentMode());
        assertNotNull(service.playbackTimer);
        assertEquals("Long press home to copy URL", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutOverlayPermissionServiceStops() {
        // The overlay permission is never granted here, so the service is expected to stop itself
        // before it creates browserView.
        controller = Robolectric.buildService(BrowserService.class, intent("openWeb").putExtra("url", URL)).create().startCommand(0, 1);
        service = controller.get();
        idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(service.browserView);
    }

    @Test
    public void minimizeAndMaximizeByIntentBallTapAndHomeKey() {
        start();
        send("minimize");
        assertTrue(minimized());
        // A width of 0 hides the browser window; -1 after maximize is MATCH_PARENT.
        assertEquals(0, service.browserParams.width);
        send("maximize");
        assertFalse(minimized());
        assertEquals(-1, service.browserParams.width);

        touchBall(MotionEvent.ACTION_DOWN, 5, 5);
        touchBall(MotionEvent.ACTION_UP, 5, 5);
        assertTrue(minimized());
        touchBall(MotionEvent.ACTION_DOWN, 5, 5);
        touchBall(MotionEvent.ACTION_UP, 5, 5);
        assertFalse(minimized());

        // A close-system-dialogs broadcast with reason "homekey" stands in for the home button,
        // which is expected to minimize.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle();
        assertTrue(minimized());
    }

    @Test
    public void backKeyGoesBackWithHistoryElseMinimizes() {
        start();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        web().setCanGoBack(true);
        assertTrue(service.rootLayout.dispatchKeyEvent(back));
        answer(BackPressCallback.class, "0");
        assertEquals(1, web().getGoBackInvocations());
        assertFalse(minimized());

        web().setCanGoBack(false);
        service.rootLayout.dispatchKeyEvent(back);
        answer(BackPressCallback.class, "1");
        assertTrue(web().getLastLoadedUrl().contains(".remove()"));
        assertFalse(minimized());

        service.rootLayout.dispatchKeyEvent(back);
        answer(BackPressCallback.class, "0");
        assertTrue(minimized());
    }

    @Test
    public void draggedBallSnapsToNearestEdge() {
        start();
        touchBall(MotionEvent.ACTION_DOWN, 0, 0);
        touchBall(MotionEvent.ACTION_MOVE, 250, 100);
        assertEquals(250, service.ballParams.x);
        assertNotNull(service.closeView);
        assertEquals(3, windows().size());
        touchBall(MotionEvent.ACTION_UP, 250, 100);
        assertNull(service.closeView);
        idleFor(300);
        assertEquals(service.shortSide - service.dpToPx(service.ballWidth), service.ballParams.x);

        touchBall(MotionEvent.ACTION_DOWN, 0, 0);
        touchBall(MotionEvent.ACTION_MOVE, -200, 50);
        touchBall(MotionEvent.ACTION_UP, -200, 50);
        idleFor(300);
        assertEquals(0, service.ballParams.x);
        assertFalse(shadowOf(service).isStoppedBySelf());

        // In landscape the screen's width is longSide, so the right edge is measured from it.
        RuntimeEnvironment.setQualifiers("+land");
        touchBall(MotionEvent.ACTION_DOWN, 0, 0);
        touchBall(MotionEvent.ACTION_MOVE, 300, 20);
        touchBall(MotionEvent.ACTION_UP, 300, 20);
        idleFor(300);
        assertEquals(service.longSide - service.dpToPx(service.ballWidth), service.ballParams.x);
    }

    @Test
    public void ballDroppedOnCloseTargetStopsService() {
        start();
        // The close target sits at half the short side and three quarters down the long side; with
        // shortSide 320 and longSide 470 this is (160, 117 * 3 = 351), because the integer
        // division happens first.
        int x = service.shortSide / 2;
        int y = service.longSide / 4 * 3;
        touchBall(MotionEvent.ACTION_DOWN, 0, 0);
        touchBall(MotionEvent.ACTION_MOVE, x, y);
        touchBall(MotionEvent.ACTION_UP, x, y);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void menuButtonReturnsToLauncherAndLongPressCopiesUrl() {
        start();
        assertTrue(service.menuBtn.performLongClick());
        ClipboardManager clipboard = (ClipboardManager) service.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(URL, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(shadowOf(service).isStoppedBySelf());

        service.menuBtn.performClick();
        Intent launcher = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        assertTrue((launcher.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /**
     * Only isForMainFrame varies; the service is expected to treat errors differently by this flag
     * alone.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(URL); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    private static final WebResourceError ERROR = new WebResourceError() {
        public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    };

    @Test
    public void pageStatesFollowLoadErrorsAndRetry() {
        start();
        WebViewClient client = web().getWebViewClient();
        client.onPageStarted(service.webView, URL, null);
        assertEquals(View.VISIBLE, service.webProgressBar.getVisibility());
        assertEquals(View.GONE, service.progressLayout.getVisibility());

        client.onReceivedError(service.webView, request(false), ERROR);
        client.onPageFinished(service.webView, URL);
        idle();
        assertEquals(View.GONE, service.webProgressBar.getVisibility());
        assertEquals(View.VISIBLE, service.webLayout.getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        client.onPageStarted(service.webView, URL, null);
        client.onReceivedError(service.webView, request(true), ERROR);
        client.onPageFinished(service.webView, URL);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Try Again", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, service.progressLayout.getVisibility());
        assertEquals(View.GONE, service.webLayout.getVisibility());
        idleFor(500);
        assertEquals(1, web().getReloadInvocations());
    }

    @Test
    public void titleGoesToNotificationAndFaviconToBall() {
        start();
        WebChromeClient chrome = web().getWebChromeClient();
        chrome.onReceivedTitle(service.webView, "Example Domain");
        assertEquals("Example Domain", notification().extras.getString(Notification.EXTRA_TITLE));

        Bitmap icon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        chrome.onReceivedIcon(service.webView, icon);
        assertSame(icon, ((BitmapDrawable) service.ballIcon.getDrawable()).getBitmap());
        chrome.onProgressChanged(service.webView, 40);
        assertEquals(40, service.webProgressBar.getProgress());
    }

    @Test
    public void pullToRefreshReloadsAndStopsSpinner() throws Exception {
        start();
        // The refresh listener is reached through the widget's private field by reflection, so it
        // can be invoked directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        service.swipeRefresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(service.swipeRefresh)).onRefresh();
        assertEquals(View.VISIBLE, service.progressLayout.getVisibility());

        idleFor(500);
        assertEquals(1, web().getReloadInvocations());
        assertFalse(service.swipeRefresh.isRefreshing());
    }

    private void pollPlayback(String answer) throws InterruptedException {
        // The timer fires on its own schedule, so this waits up to 100 rounds of 20 ms, about 2 s,
        // idling the looper each time; if no poll arrives, the type check in answer fails.
        for (int i = 0; i < 100 && !(web().getLastEvaluatedJavascriptCallback() instanceof PlaybackStateCallback); i++) {
            Thread.sleep(20);
            idle();
        }
        answer(PlaybackStateCallback.class, answer);
    }

    @Test
    public void playbackPollSetsMediaControls() throws Exception {
        start();
        pollPlayback("1");
        Notification playing = notification();
        assertEquals(2, playing.actions.length);
        assertEquals("Next", playing.actions[1].title.toString());
        assertEquals(Notification.MediaStyle.class.getName(), playing.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(PlaybackState.STATE_PLAYING, service.playbackStateBuilder.build().getState());
        assertEquals(View.VISIBLE, service.fullscreenBtn.getVisibility());

        web().getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals(1, service.playbackState);

        web().getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertEquals(PlaybackState.STATE_STOPPED, service.playbackStateBuilder.build().getState());
        assertEquals(View.GONE, service.fullscreenBtn.getVisibility());

        web().getLastEvaluatedJavascriptCallback().onReceiveValue("-1");
        assertNull(notification().extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(View.GONE, service.fullscreenBtn.getVisibility());
    }

    @Test
    public void mediaControlsSendScriptsToPage() {
        start();
        send("playPause");
        assertTrue(web().getLastLoadedUrl().contains(".play()"));
        service.playbackState = 1;
        send("playPause");
        assertTrue(web().getLastLoadedUrl().contains(".pause()"));
        send("next");
        assertTrue(web().getLastLoadedUrl().contains("currentTime = window.hopa_lastPlayedVideo.duration"));

        service.mediaCallback.onPlay();
        assertTrue(web().getLastLoadedUrl().contains(".play()"));
        service.mediaCallback.onStop();
        assertTrue(web().getLastLoadedUrl().contains(".pause()"));
        service.mediaCallback.onSkipToNext();
        assertTrue(web().getLastLoadedUrl().contains("currentTime"));
    }

    @Test
    public void fullscreenButtonMinimizesOneSecondAfterSuccess() {
        start();
        service.fullscreenBtn.performClick();
        answer(FullscreenResultCallback.class, "-1");
        idleFor(2000);
        assertFalse(minimized());

        service.fullscreenBtn.performClick();
        answer(FullscreenResultCallback.class, "1");
        idleFor(999);
        assertFalse(minimized());
        idleFor(1);
        assertTrue(minimized());
        idle();
        assertEquals("Click home button to minimize video", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void customViewMovesWithBallAndHidesOnBack() {
        start();
        WebChromeClient chrome = web().getWebChromeClient();
        View video = new View(service);
        boolean[] hidden = {false};
        chrome.onShowCustomView(video, () -> {
            hidden[0] = true;
            chrome.onHideCustomView();
        });
        assertSame(service.fullscreenLayout, video.getParent());
        assertEquals(View.GONE, service.webView.getVisibility());

        send("minimize");
        assertSame(service.ballFullscreenLayout, video.getParent());
        assertEquals(View.VISIBLE, service.ballFullscreenParent.getVisibility());
        send("maximize");
        assertSame(service.fullscreenLayout, video.getParent());
        assertEquals(View.GONE, service.ballFullscreenParent.getVisibility());

        service.rootLayout.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(hidden[0]);
        assertNull(service.customView);
        assertEquals(View.VISIBLE, service.webView.getVisibility());
        assertEquals(View.GONE, service.fullscreenLayout.getVisibility());
    }

    @Test
    public void orientationChangeMovesBarToTheSide() {
        start();
        Configuration landscape = new Configuration(service.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        service.onConfigurationChanged(landscape);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) service.maximizedLayout.getLayoutParams();
        assertEquals(service.dpToPx(56), params.leftMargin);
        assertEquals(0, params.topMargin);
        assertTrue(((RelativeLayout.LayoutParams) service.menuBtn.getLayoutParams()).getRules()[RelativeLayout.CENTER_VERTICAL] != 0);

        landscape.orientation = Configuration.ORIENTATION_PORTRAIT;
        service.onConfigurationChanged(landscape);
        assertEquals(service.dpToPx(56), params.topMargin);
        assertEquals(0, params.leftMargin);
    }

    @Test
    public void jsBridgeSizesBannerAndControlsService() {
        start();
        BrowserService.JsBridge bridge = (BrowserService.JsBridge) shadowOf(service.adWebView).getJavascriptInterface("android_interface");
        bridge.updateBanner(50);
        idle();
        assertEquals(View.VISIBLE, service.adWebView.getVisibility());
        assertEquals(service.dpToPx(50), service.adWebView.getLayoutParams().height);
        bridge.updateBanner(0);
        idle();
        assertEquals(View.GONE, service.adWebView.getVisibility());

        assertTrue(bridge.isAppInstalled(service.getPackageName()));
        assertFalse(bridge.isAppInstalled("no.such.app"));
        bridge.makeToast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        bridge.widgetMinimize_();
        idle();
        assertTrue(minimized());
        bridge.finishApp();
        idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void bannerLinksStayInBannerUnlessMarkedForBrowser() {
        start();
        WebViewClient client = shadowOf(service.adWebView).getWebViewClient();
        client.shouldOverrideUrlLoading(service.adWebView, "http://ads-site.example/next");
        assertEquals("http://ads-site.example/next", shadowOf(service.adWebView).getLastLoadedUrl());

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://ads-site.example/offer?openBrowser=1"));
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.example.viewer";
        viewer.activityInfo.name = "com.example.viewer.Viewer";
        shadowOf(service.getPackageManager()).addResolveInfoForIntent(view, viewer);
        assertTrue(client.shouldOverrideUrlLoading(service.adWebView, view.getDataString()));
        assertEquals(view.getData(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
    }

    @Test
    public void destroyRemovesWindowsAndReleasesSession() {
        start();
        controller.destroy();
        assertTrue(windows().isEmpty());
        assertNull(service.webView);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }
}
