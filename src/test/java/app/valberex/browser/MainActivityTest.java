/*
 * Checks the launcher screen under Robolectric: the gate that keeps the speed dial hidden until
 * the page and the ad have both answered, handing addresses to BrowserService, the
 * overlay-permission detour and the URL bar's buttons. Page loads are simulated by calling the
 * WebView's client directly. Ad outcomes come either from letting the looper run or from calling
 * InterstitialAdHandler.onError. The overlay permission is granted only in the tests that expect
 * the service to start.
 */
package app.valberex.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.PopupWindow;

import app.valberex.browser.listeners.InterstitialAdHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity launch() {
        // setup drives the activity through create, start and resume, so onCreate has loaded the
        // speed dial and started the ad.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void finishSpeedDial(MainActivity activity) {
        ShadowWebView web = shadowOf(activity.webView);
        // Plays the web engine's part by finishing whatever URL the WebView was last asked to
        // load.
        web.getWebViewClient().onPageFinished(activity.webView, web.getLastLoadedUrl());
    }

    private View progress(MainActivity activity) {
        return activity.findViewById(R.id.progressView);
    }

    private Intent startedService() {
        // Takes the next queued service intent off the list, so consecutive calls see consecutive
        // starts, and null means none.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void startScreenWaitsForPageAndLoadedAd() {
        MainActivity activity = launch();
        assertEquals(MainActivity.SPEED_DIAL_URL, shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.urlBar.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clearButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menuButton).getVisibility());
        assertEquals(View.VISIBLE, progress(activity).getVisibility());

        finishSpeedDial(activity);
        assertTrue(activity.speedDialLoaded);
        assertEquals(2, activity.viewState);
        assertEquals(0, activity.interstitialState);
        assertEquals(View.VISIBLE, progress(activity).getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(1, activity.interstitialState);
        assertEquals(View.GONE, progress(activity).getVisibility());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
    }

    @Test
    public void failedAdShowsPageAtOnce() {
        MainActivity activity = launch();
        finishSpeedDial(activity);

        new InterstitialAdHandler(activity).onError(activity.interstitialAd, null);
        assertEquals(-1, activity.interstitialState);
        assertEquals(View.GONE, progress(activity).getVisibility());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
    }

    @Test
    public void goButtonOpensAddressInBrowserService() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = launch();
        activity.urlBar.setText("example.org");
        activity.goButton.performClick();

        Intent service = startedService();
        assertEquals(BrowserService.class.getName(), service.getComponent().getClassName());
        assertEquals("openWeb", service.getStringExtra("action"));
        assertEquals("http://example.org", service.getStringExtra("url"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keyboardGoSearchesOtherTextAndKeepsSchemes() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = launch();
        activity.urlBar.setText("a b&c");
        activity.urlBar.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertNull(startedService());
        activity.urlBar.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("https://www.google.com/search?q=a+b%26c", startedService().getStringExtra("url"));

        activity.urlBar.setText("https://example.org/x");
        activity.urlBar.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("https://example.org/x", startedService().getStringExtra("url"));
    }

    @Test
    public void withoutOverlayPermissionAsksForIt() {
        MainActivity activity = launch();
        activity.urlBar.setText("example.org");
        activity.goButton.performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, next.getAction());
        assertEquals("package:app.valberex.browser", next.getDataString());
        assertNull(startedService());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void goButtonFollowsText() {
        MainActivity activity = launch();
        assertEquals(View.GONE, activity.goButton.getVisibility());
        activity.urlBar.setText("x");
        assertEquals(View.VISIBLE, activity.goButton.getVisibility());
        activity.urlBar.setText("");
        assertEquals(View.GONE, activity.goButton.getVisibility());
    }

    @Test
    public void clearEmptiesBarAndReloadsOnlyLoadedSpeedDial() {
        MainActivity activity = launch();
        View clear = activity.findViewById(R.id.clearButton);
        activity.urlBar.setText("abc");
        clear.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("", activity.urlBar.getText().toString());
        assertEquals(0, shadowOf(activity.webView).getReloadInvocations());

        finishSpeedDial(activity);
        new InterstitialAdHandler(activity).onError(activity.interstitialAd, null);
        clear.performClick();
        assertEquals(1, activity.viewState);
        assertEquals(View.VISIBLE, progress(activity).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(0, shadowOf(activity.webView).getReloadInvocations());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
    }

    @Test
    public void menuButtonShowsPopup() {
        MainActivity activity = launch();
        activity.findViewById(R.id.menuButton).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        assertTrue(popup.isShowing());
    }
}
