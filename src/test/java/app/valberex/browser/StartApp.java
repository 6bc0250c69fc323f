/*
 * Runs the whole launch path once and reports it, rather than checking it: the launcher screen, a
 * Go press, the overlay permission and the floating browser that the started intent creates. Each
 * page load is played by calling its WebView's client. Progress goes to standard output, and two
 * screenshots are written under target. Native graphics mode makes view.draw produce real pixels
 * for those pictures.
 */
package app.valberex.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as a user would, with Robolectric as the Android device doing the host's part:
 * mvn -q test -Dtest=StartApp -Durl=example.org
 * The web engine's part, a page that loads, is its WebViewClient's page callbacks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The address to type comes from the url system property, with example.org when it is
        // unset.
        String text = System.getProperty("url", "example.org");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The page is finished before the 1.5 s wait, so the speed dial is shown by the time the
        // screen is reported and pictured.
        pageLoaded(activity.webView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        activity.urlBar.setText(text);
        System.out.println("Launcher screen: URL bar \"" + activity.urlBar.getText() + "\", Go button "
                + (activity.goButton.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + ", speed dial " + shadowOf(activity.webView).getLastLoadedUrl()
                + (activity.webView.getVisibility() == View.VISIBLE ? " shown" : " behind the progress view")
                + ", interstitial ad state " + activity.interstitialState);
        picture(activity.getWindow().getDecorView(), "launcher-screen.png");

        // The first press may only open the permission settings; granting the permission and
        // pressing again then starts the service and closes the launcher.
        activity.goButton.performClick();
        Intent asked = shadowOf(activity).getNextStartedActivity();
        if (asked != null && Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(asked.getAction())) {
            System.out.println("The app asks for the overlay permission (" + asked.getDataString() + "): granted, Go pressed again");
            ShadowSettings.setCanDrawOverlays(true);
            activity.goButton.performClick();
        }
        System.out.println("Launcher screen " + (activity.isFinishing() ? "closed" : "still open"));

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The service is built from the very intent the launcher sent, so it receives the same
        // action and url extras.
        BrowserService browser = Robolectric.buildService(BrowserService.class, started).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Floating browser loaded " + shadowOf(browser.webView).getLastLoadedUrl());
        pageLoaded(browser.webView);
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf(browser).getLastForegroundNotification();
        System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        // Only overlay-type windows are reported; the browser and the ball are the expected ones.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(browser.windowManager)).getViews()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            if (params.type != WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                continue;
            }
            System.out.println("Overlay window: " + (window == browser.ballView ? "ball" : "browser") + " at " + params.x + "," + params.y
                    + ", " + window.getWidth() + "x" + window.getHeight() + " px");
        }
        picture(browser.browserView, "floating-browser.png");
        // Stops the service's polling timer, as the tests do, so nothing keeps running after the
        // demonstration.
        browser.playbackTimer.cancel();
    }

    private static void pageLoaded(WebView view) {
        // Reuses the URL the WebView was last asked to load, then reports a start and a finish for
        // it.
        String url = shadowOf(view).getLastLoadedUrl();
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
    }

    private static void picture(View view, String name) throws Exception {
        // The short idle lets pending layout and posted work run, so the view has its final size
        // and content before it is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The bitmap matches the view's size, so a view never laid out (width or height 0) makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target", name);
        // The target directory must already exist, as it does after a Maven build, or opening the
        // stream fails; PNG is lossless, so the quality value of 100 is ignored.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }
}
