/*
 * Runs every second on the Timer's thread. WebView calls belong on the view's thread, so it only
 * posts a PlaybackCheckRunnable to the view.
 */
package app.valberex.browser;

import java.util.TimerTask;

public class PlaybackPollTask extends TimerTask {
    public final ServiceInitializer initializer;

    public PlaybackPollTask(ServiceInitializer initializer) {
        this.initializer = initializer;
    }

    @Override
    public void run() {
        if (initializer.browser.webView != null) {
            initializer.browser.webView.post(new PlaybackCheckRunnable(this));
        }
    }
}
